package com.zalrebex.zangi.screens;

import android.content.Context;
import android.widget.Toast;

/** Short toasts from places that are not screens. */
public final class ToastHelper {
    private ToastHelper() {
    }

    public static void showCustomToastRes(Context context, int resId) {
        if (context != null) Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
    }
}
