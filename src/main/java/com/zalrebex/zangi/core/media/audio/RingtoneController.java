package com.zalrebex.zangi.core.media.audio;

import com.zalrebex.zangi.core.media.engine.AudioCodec;

/** Watches bluetooth headsets for the call audio router. */
public interface RingtoneController extends AudioCodec {
    void register(AudioRouteListener listener);

    void unregister(AudioRouteListener listener);

    void start();

    void stop();

    boolean isBluetoothAvailable();
}
