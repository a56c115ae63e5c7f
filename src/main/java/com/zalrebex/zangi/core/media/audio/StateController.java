package com.zalrebex.zangi.core.media.audio;

import com.zalrebex.zangi.core.media.engine.VideoCodec;

/** Watches the bluetooth SCO audio link and the wired headset for the call audio router. */
public interface StateController extends VideoCodec {
    void register(AudioSessionListener listener);

    void unregister(AudioSessionListener listener);

    void start();

    void stop();

    boolean isHardwareHeadsetConnected();
}
