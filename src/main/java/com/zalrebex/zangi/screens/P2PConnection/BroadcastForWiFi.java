/*
 * Turns each connectivity broadcast into a Wi-Fi on/off signal for the transfer service's
 * listener. It reports true only when an active network exists and is Wi-Fi. Otherwise it reports
 * false, including when the connectivity manager or the active network is null.
 */
package com.zalrebex.zangi.screens.P2PConnection;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class BroadcastForWiFi extends BroadcastReceiver {

    private P2PTransferService p2PConnectionService;

    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(
                Context.CONNECTIVITY_SERVICE);
        // Looked up on every broadcast. If the service has no listener registered, the event is
        // dropped.
        p2PConnectionService = P2PTransferService.getInstance();

            NetworkInfo netInfo = manager != null ? manager.getActiveNetworkInfo() : null;
            if (netInfo != null && netInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                if (p2PConnectionService.serviceListener != null){
                    p2PConnectionService.serviceListener.onStateChanged(true);
                }
            } else {
                if (p2PConnectionService.serviceListener != null){
                    p2PConnectionService.serviceListener.onStateChanged(false);
                }
            }
    }
}
