package com.zalrebex.zangi.core.media.audio;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.concurrent.CopyOnWriteArrayList;

/** Tells its listeners when a bluetooth headset connects or disconnects, from the system's headset broadcasts. */
public class RingtoneControllerImpl implements RingtoneController {
    private static final String ACTION_HEADSET_STATE = "android.bluetooth.headset.profile.action.CONNECTION_STATE_CHANGED";

    private final Context context;
    private final CopyOnWriteArrayList<AudioRouteListener> listeners = new CopyOnWriteArrayList<>();
    private boolean started;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            int state = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_DISCONNECTED);
            for (AudioRouteListener l : listeners) {
                if (state == BluetoothProfile.STATE_CONNECTED) {
                    l.onHeadsetConnected();
                } else if (state == BluetoothProfile.STATE_DISCONNECTED) {
                    l.onHeadsetDisconnected();
                }
            }
        }
    };

    public RingtoneControllerImpl(Context context) {
        this.context = context;
    }

    @Override
    public void register(AudioRouteListener listener) {
        listeners.addIfAbsent(listener);
    }

    @Override
    public void unregister(AudioRouteListener listener) {
        listeners.remove(listener);
    }

    @Override
    public synchronized void start() {
        if (!started) {
            context.registerReceiver(receiver, new IntentFilter(ACTION_HEADSET_STATE));
            started = true;
        }
    }

    @Override
    public synchronized void stop() {
        if (started) {
            context.unregisterReceiver(receiver);
            started = false;
        }
    }

    @Override
    public boolean isBluetoothAvailable() {
        try {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            return adapter != null && adapter.isEnabled()
                    && adapter.getProfileConnectionState(BluetoothProfile.HEADSET) == BluetoothProfile.STATE_CONNECTED;
        } catch (RuntimeException e) {
            return false;
        }
    }
}
