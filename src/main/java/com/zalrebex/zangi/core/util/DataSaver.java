package com.zalrebex.zangi.core.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.ZangiEngine;

/** Low data usage: whether the setting for the network in use (Wi-Fi or mobile) asks not to download media. */
public final class DataSaver {

    private DataSaver() {
    }

    public static boolean isEnabled() {
        Context context = ZangiApplication.getContext();
        ConnectivityManager cm = context == null ? null
                : (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        boolean wifi = info != null && info.getType() == ConnectivityManager.TYPE_WIFI;
        return ZangiEngine.getInstance().getStorageService()
                .getBoolean(wifi ? Constants.lowBandwidthModeWifiUri : Constants.lowBandwidthModeCellularUri, false);
    }
}
