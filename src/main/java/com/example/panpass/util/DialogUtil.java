/*
 * Sets a ProgressDialog's title and message and returns that same dialog without showing it.
 */
package com.example.panpass.util;

import android.app.Dialog;
import android.app.ProgressDialog;

public class DialogUtil {

    public static Dialog buidDialog(ProgressDialog dialog, String title, String message) {
        dialog.setTitle(title);
        dialog.setMessage(message);
        return dialog;
    }
}
