/*
 * Keeps at most one progress dialog in a static field, so showing a new one first dismisses the
 * one before it.
 */
package com.zalrebex.zangi.utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

public class ProgressHelper {

    private static ProgressDialog progressDialog;

    public static void showProgress(Context context, CharSequence title, CharSequence message, boolean indeterminate) {
        showProgressCancelable(context, title, message, indeterminate, false, null);
    }

    /**
     * Does nothing for a null context. Otherwise the old dialog is closed and the new one from
     * ProgressDialog.show replaces the stored reference.
     */
    public static void showProgressCancelable(Context context, CharSequence title, CharSequence message, boolean indeterminate, boolean cancelable, DialogInterface.OnCancelListener onCancelListener) {

        if (context == null) return;

        dismissProgress();

        progressDialog = ProgressDialog.show(context, title, message, indeterminate, cancelable, onCancelListener);
        setProgressDialog(progressDialog);
    }

    private static void setProgressDialog(ProgressDialog progressDialog) {
        ProgressHelper.progressDialog = progressDialog;
    }

    /**
     * The reference is kept after dismissal, so later calls find it not showing and do nothing.
     */
    public static void dismissProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }
}
