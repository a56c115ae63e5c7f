// Stand-in for Firebase Cloud Messaging (not served by any registry here): the service that receives pushes.
// No push server reaches this host; the host calls onMessageReceived itself to deliver one.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
    public void onMessageReceived(RemoteMessage message) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
