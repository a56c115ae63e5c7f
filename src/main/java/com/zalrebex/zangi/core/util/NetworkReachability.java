/*
 * Classifies the current connection into a ReachabilityState and demotes Wi-Fi or cellular to the
 * 2G state when the low-bandwidth flag for that network is set. Both public methods first check a
 * pending low-bandwidth flag in the engine's storage service. When it is set, they write both
 * per-network flags as true and clear the pending flag, so the first call that sees it consumes
 * it. The connection type then comes from the engine's connectivity service.
 */
package com.zalrebex.zangi.core.util;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.zalrebex.zangi.ZangiApplication;

public class NetworkReachability {

    /**
     * Each state carries a numeric code returned by getCode, from 0 for not reachable to 4 for 3G.
     */
    public enum ReachabilityState {
        TBINotReachable(0),
        TBIReachableViaWWAN(1),
        TBIReachableViaWiFi(2),
        TBIReachableVia2G(3),
        TBIReachableVia3G(4);

        private int code;

        ReachabilityState(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }

    public static ReachabilityState getReachability() {
        ReachabilityState result = ReachabilityState.TBINotReachable;

        // A pending low-bandwidth switch turns the mode on for both Wi-Fi and cellular
        boolean exchangeConnection = com.zalrebex.zangi.ZangiEngine.getInstance().getStorageService().getBoolean(Constants.lowBandwidthModeUri, false);
        boolean wifiState;
        boolean cellularState;

        // Order matters here: both per-network flags are written before the pending flag is
        // cleared. The local flags are set directly rather than read back from storage.
        if (exchangeConnection) {
            com.zalrebex.zangi.ZangiEngine.getInstance().getStorageService().putString(Constants.lowBandwidthModeWifiUri, String.valueOf(true));
            com.zalrebex.zangi.ZangiEngine.getInstance().getStorageService().putString(Constants.lowBandwidthModeCellularUri, String.valueOf(true));
            com.zalrebex.zangi.ZangiEngine.getInstance().getStorageService().putString(Constants.lowBandwidthModeUri, String.valueOf(false));
            wifiState = true;
            cellularState = true;
        } else {
            wifiState = com.zalrebex.zangi.ZangiEngine.getInstance().getStorageService().getBoolean(Constants.lowBandwidthModeWifiUri, false);
            cellularState = com.zalrebex.zangi.ZangiEngine.getInstance().getStorageService().getBoolean(Constants.lowBandwidthModeCellularUri, false);
        }

        int state = com.zalrebex.zangi.ZangiEngine.getInstance().getConnectivityService().getConnectionType();
        // For example, with the pending and cellular flags off, type 0 on an EDGE network gives
        // TBIReachableVia2G and on any other network type gives TBIReachableVia3G. Type 1 with the
        // Wi-Fi flag on gives TBIReachableVia2G.
        switch (state) {
            case 0:
                if (cellularState) {
                    result = ReachabilityState.TBIReachableVia2G;
                } else {
                    // 查看是否是edge模式
                    TelephonyManager tm = (TelephonyManager) ZangiApplication.getContext().getSystemService(Context.TELEPHONY_SERVICE);
                    int type = tm.getNetworkType();
                    if (type == TelephonyManager.NETWORK_TYPE_EDGE || type == TelephonyManager.NETWORK_TYPE_GPRS) {
                        result = ReachabilityState.TBIReachableVia2G;
                    } else {
                        result = ReachabilityState.TBIReachableVia3G;
                    }
                }
                break;
            // Types 1 and 9 share this branch.
            case 1:
            case 9:
                if (wifiState) {
                    result = ReachabilityState.TBIReachableVia2G;
                } else {
                    result = ReachabilityState.TBIReachableViaWiFi;
                }
                break;
            // Any other connection type counts as not reachable.
            default:
                result = ReachabilityState.TBINotReachable;
        }
        return result;
    }

    /**
     * Returns true for connection types 0, 1 and 9 whatever the low-bandwidth flags say, and false
     * for any other type. It still consumes the pending flag in the same way as getReachability.
     */
    public static boolean isReachable() {
        boolean exchangeConnection = com.zalrebex.zangi.ZangiEngine.getInstance().getStorageService().getBoolean(Constants.lowBandwidthModeUri, false);
        boolean wifiState;
        boolean cellularState;

        if (exchangeConnection) {
            com.zalrebex.zangi.ZangiEngine.getInstance().getStorageService().putString(Constants.lowBandwidthModeWifiUri, String.valueOf(true));
            com.zalrebex.zangi.ZangiEngine.getInstance().getStorageService().putString(Constants.lowBandwidthModeCellularUri, String.valueOf(true));
            com.zalrebex.zangi.ZangiEngine.getInstance().getStorageService().putString(Constants.lowBandwidthModeUri, String.valueOf(false));
            wifiState = true;
            cellularState = true;
        } else {
            wifiState = com.zalrebex.zangi.ZangiEngine.getInstance().getStorageService().getBoolean(Constants.lowBandwidthModeWifiUri, false);
            cellularState = com.zalrebex.zangi.ZangiEngine.getInstance().getStorageService().getBoolean(Constants.lowBandwidthModeCellularUri, false);
        }

        int state = com.zalrebex.zangi.ZangiEngine.getInstance().getConnectivityService().getConnectionType();
        switch (state) {
            case 0:
                if (cellularState) {
                    return true;
                } else {
                    return true;
                }
            case 1:
            case 9:
                if (wifiState) {
                    return true;
                } else {
                    return true;
                }
            default:
                return false;
        }
    }
}
