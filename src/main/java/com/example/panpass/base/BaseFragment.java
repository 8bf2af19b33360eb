/*
 * Fragment base whose onClick does nothing until a subclass overrides it.
 */
package com.example.panpass.base;

import android.app.Fragment;
import android.view.View;

public class BaseFragment extends Fragment implements View.OnClickListener {

    @Override
    public void onClick(View v) {
    }
}
