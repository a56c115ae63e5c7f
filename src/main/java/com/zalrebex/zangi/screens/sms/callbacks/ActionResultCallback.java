package com.zalrebex.zangi.screens.sms.callbacks;

/** Told whether an action (e.g. blocking a number) succeeded. */
public interface ActionResultCallback {
    void onResult(boolean success);
}
