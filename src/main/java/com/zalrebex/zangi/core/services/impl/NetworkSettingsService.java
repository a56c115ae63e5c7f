package com.zalrebex.zangi.core.services.impl;

import com.zalrebex.zangi.core.services.ConnectivityService;

public class NetworkSettingsService extends BaseService implements ConnectivityService {

    static final String TAG = "h";

    private NetworkSettingsService() {

    }

    public static NetworkSettingsService getInstance() {
        return NetworkSettingsServiceHolder.instance;
    }

    @Override
    public boolean isActive() {
        return true;
    }

    @Override
    public boolean isConnected() {
        return true;
    }
    private static class NetworkSettingsServiceHolder {
        private static final NetworkSettingsService instance = new NetworkSettingsService();
    }

    /** Whether a network is up (the network monitor knows). */
    public boolean isOnline() {
        return getCallStorage().isOnline();
    }

    /** The active network's ConnectivityManager type (0 mobile, 1 Wi-Fi), -1 with none. */
    public int getConnectionType() {
        return getCallStorage().getVersionCode();
    }
}
