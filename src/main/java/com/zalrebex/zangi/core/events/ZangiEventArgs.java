package com.zalrebex.zangi.core.events;

import android.os.Parcelable;

/** Base of the event arguments the engine sends in broadcasts; the intent extra that carries them is EXTRA_ARGS. */
public abstract class ZangiEventArgs implements Parcelable {
    public static final String EXTRA_ARGS = "com.simusamobi.voip.EXTRA_ARGS";
    public static final String EXTRA_KEY = EXTRA_ARGS;

    @Override
    public int describeContents() {
        return 0;
    }
}
