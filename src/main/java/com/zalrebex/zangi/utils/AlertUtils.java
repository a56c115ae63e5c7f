package com.zalrebex.zangi.utils;

import android.app.Activity;
import android.app.AlertDialog;

import com.simusamobi.voip.R;
import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.core.events.AppEventType;
import com.zalrebex.zangi.core.events.ZangiRegistrationEventArgs;

/**
 * The "not connected" alert shown when a call needs the signalling and it is not logged in. While it is up,
 * getInstance() hands it out so the registration events can close it once the signalling logs in.
 */
public final class AlertUtils {
    private static AlertUtils instance;
    private final AlertDialog dialog;

    private AlertUtils(AlertDialog dialog) {
        this.dialog = dialog;
    }

    public static AlertUtils getInstance() {
        return instance;
    }

    public static void showConnectionAlert(boolean cancelable) {
        Activity activity = ZangiEngine.getInstance().getCurrentActivity();
        if (activity == null || activity.isFinishing()) {
            return;
        }
        if (instance != null) {
            if (instance.dialog.isShowing()) {
                return;
            }
            instance = null;
        }
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(R.string.titel_zangi)
                .setMessage(R.string.not_connected)
                .setCancelable(cancelable)
                .setPositiveButton(R.string.ok, null)
                .create();
        final AlertUtils alert = new AlertUtils(dialog);
        dialog.setOnDismissListener(d -> {
            if (instance == alert) {
                instance = null;
            }
        });
        instance = alert;
        dialog.show();
    }

    public void onRegistrationEvent(ZangiRegistrationEventArgs args) {
        if (args != null && args.getEventType() == AppEventType.REGISTRATION_OK && dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
