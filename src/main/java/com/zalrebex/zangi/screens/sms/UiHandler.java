package com.zalrebex.zangi.screens.sms;

import android.os.Handler;
import android.os.Looper;

/** The chat screen's handler for work posted to its thread. */
public class UiHandler extends Handler {
    public UiHandler(Looper looper) {
        super(looper);
    }
}
