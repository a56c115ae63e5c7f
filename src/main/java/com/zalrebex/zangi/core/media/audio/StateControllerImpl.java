/*
 * While started, a broadcast receiver for the SCO audio state intent turns each update into
 * onScoAudioConnected or onScoAudioDisconnected on each registered listener. Any other state
 * reaches no listener. start and stop register and unregister that receiver at most once each,
 * guarded by the started flag under the object's lock. isHardwareHeadsetConnected asks the
 * AudioManager for its current outputs on every call and keeps no state of its own.
 */
package com.zalrebex.zangi.core.media.audio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;

import java.util.concurrent.CopyOnWriteArrayList;

/** Tells its listeners when the bluetooth SCO audio link opens or closes; knows whether a wired headset is in. */
public class StateControllerImpl implements StateController {
    private final Context context;
    private final AudioManager audioManager;
    private final CopyOnWriteArrayList<AudioSessionListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Keeps the receiver from being registered twice, and from being unregistered when it is not
     * registered; Context.unregisterReceiver throws IllegalArgumentException for a receiver that
     * is not registered.
     */
    private boolean started;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            // With the error state as the default, an intent without the extra matches neither
            // branch below.
            int state = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, AudioManager.SCO_AUDIO_STATE_ERROR);
            for (AudioSessionListener l : listeners) {
                if (state == AudioManager.SCO_AUDIO_STATE_CONNECTED) {
                    l.onScoAudioConnected();
                } else if (state == AudioManager.SCO_AUDIO_STATE_DISCONNECTED) {
                    l.onScoAudioDisconnected();
                }
            }
        }
    };

    public StateControllerImpl(Context context) {
        this.context = context;
        this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    @Override
    public void register(AudioSessionListener listener) {
        // addIfAbsent stops a listener that registers twice from hearing each event twice.
        listeners.addIfAbsent(listener);
    }

    @Override
    public void unregister(AudioSessionListener listener) {
        listeners.remove(listener);
    }

    @Override
    public synchronized void start() {
        if (!started) {
            context.registerReceiver(receiver, new IntentFilter(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED));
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
    public boolean isHardwareHeadsetConnected() {
        // The system service can be null; then no headset is reported.
        if (audioManager == null) {
            return false;
        }
        // Only output devices are checked. A wired headset, wired headphones or a USB headset
        // counts; bluetooth devices and the built-in speaker do not.
        for (AudioDeviceInfo device : audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
            int type = device.getType();
            if (type == AudioDeviceInfo.TYPE_WIRED_HEADSET || type == AudioDeviceInfo.TYPE_WIRED_HEADPHONES
                    || type == AudioDeviceInfo.TYPE_USB_HEADSET) {
                return true;
            }
        }
        return false;
    }
}
