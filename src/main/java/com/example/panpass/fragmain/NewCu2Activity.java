package com.example.panpass.fragmain;

import com.example.panpass.base.BaseActivity;

/** The existing member's screen; only checkNewMember() starts it, and nothing calls that. */
public class NewCu2Activity extends BaseActivity {
}
