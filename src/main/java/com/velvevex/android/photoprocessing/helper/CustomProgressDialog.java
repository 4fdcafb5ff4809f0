/*
 * Wraps one non-cancelable ProgressDialog, and both showDialog and cancelDialog check isShowing
 * first, so calling either one twice is harmless.
 */
package com.velvevex.android.photoprocessing.helper;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * The "Please wait..." dialog shown while the app talks to its server.
 */
public class CustomProgressDialog {

    private final ProgressDialog dialog;

    public CustomProgressDialog(Context context) {
        dialog = new ProgressDialog(context);
        dialog.setMessage("Please wait...");
        // The back button cannot close it; only cancelDialog can.
        dialog.setCancelable(false);
    }

    public void showDialog() {
        if (!dialog.isShowing()) {
            dialog.show();
        }
    }

    public void cancelDialog() {
        if (dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
