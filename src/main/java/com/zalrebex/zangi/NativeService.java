package com.zalrebex.zangi;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/** The app's background service: InviteReceiver puts it in the foreground (with the call notification) while a call lasts. */
public class NativeService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
