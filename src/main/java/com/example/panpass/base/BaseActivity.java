/*
 * Base class for the app's screens: onCreate calls the initView hook, and the class offers a title
 * setter, a lazily built loading dialog and short toasts.
 */
package com.example.panpass.base;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.widget.Toast;

public class BaseActivity extends Activity {

    private ProgressDialog pd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initView runs inside super.onCreate, so in subclasses that call setContentView after
        // super it runs before their layout is set.
        initView();
    }

    protected void initView() {
    }

    /**
     * Only headText is used; a null headText leaves the current title unchanged.
     */
    public void initTitle(String leftText, String headText, String rightText) {
        if (headText != null) {
            setTitle(headText);
        }
    }

    public void showPd() {
        // Built on the first call and reused by later ones.
        if (pd == null) {
            pd = new ProgressDialog(this);
            pd.setMessage("正在加载...");
        }
        pd.show();
    }

    public void dissmissPd() {
        // Does nothing when the dialog was never built or is already hidden.
        if (pd != null && pd.isShowing()) {
            pd.dismiss();
        }
    }

    public void showToast(String text) {
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
    }
}
