/*
 * Shows one upload fragment at a time in fl_upload, chosen by the checked radio tab. Every tab
 * change builds a new fragment and replaces the one before it.
 */
package com.example.panpass.upload;

import android.app.Fragment;
import android.os.Bundle;
import android.widget.RadioGroup;

import com.example.panpass.base.BaseActivity;
import com.example.panpass.feiheapp.R;

/** The upload screen: a tab for each kind of saved codes, each shown by its fragment. */
public class UploadMainActivity extends BaseActivity implements RadioGroup.OnCheckedChangeListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upload_main);
        RadioGroup tabs = (RadioGroup) findViewById(R.id.rg_upload_tabs);
        // The listener is set before check, so the initial check fires onCheckedChanged and the
        // stock-in fragment appears on open; reversing the two lines would leave the frame empty.
        tabs.setOnCheckedChangeListener(this);
        tabs.check(R.id.tab_in);
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        Fragment fragment;
        // tab_in and any id not listed fall to StoreInFragment.
        switch (checkedId) {
            case R.id.tab_return:
                fragment = new StroeReFragment();
                break;
            case R.id.tab_sale:
                fragment = new StoreSalFragment();
                break;
            case R.id.tab_check:
                fragment = new StoreStoFragment();
                break;
            case R.id.tab_sale_return:
                fragment = new StoreSalRenFragment();
                break;
            default:
                fragment = new StoreInFragment();
                break;
        }
        // replace drops the previous tab's fragment, so no tab keeps state across switches, and
        // with no back stack entry Back leaves the screen instead of the tab.
        getFragmentManager().beginTransaction().replace(R.id.fl_upload, fragment).commit();
    }
}
