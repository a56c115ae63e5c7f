package com.zalrebex.zangi.core.media.audio;

/** Hears a bluetooth headset come and go (RingtoneControllerImpl tells it). */
public interface AudioRouteListener {
    default void onHeadsetConnected() {
    }

    default void onHeadsetDisconnected() {
    }
}
