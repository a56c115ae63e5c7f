/*
 * Forwards network-change broadcasts to NotificationEngine.onNetworkChanged, but only when the
 * intent holds ZangiNetworkChangeEventArgs under EXTRA_ARGS. The args are null-checked but not
 * passed on.
 */
package com.zalrebex.zangi.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zalrebex.zangi.NotificationEngine;
import com.zalrebex.zangi.core.events.ZangiEventArgs;
import com.zalrebex.zangi.core.events.ZangiNetworkChangeEventArgs;
import com.zalrebex.zangi.core.util.Logger;

public class NetworkReceiver extends BroadcastReceiver {

    private static final String TAG = MissedPushNotificationReceiver.class.getCanonicalName();

    @Override
    public void onReceive(Context context, Intent intent) {
        ZangiNetworkChangeEventArgs args = intent.getParcelableExtra(ZangiEventArgs.EXTRA_ARGS);

        // A missing extra is logged and the change is dropped.
        if (args == null) {
            Logger.error(TAG, "Invalid event args");
            return;
        }
        ((NotificationEngine) NotificationEngine.getInstance()).onNetworkChanged();
    }
}
