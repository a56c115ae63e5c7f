package com.zalrebex.zangi.core.media.audio;

/** Hears the bluetooth SCO audio link open and close (StateControllerImpl tells it), and the call screen's session. */
public interface AudioSessionListener {
    default void onScoAudioConnected() {
    }

    default void onScoAudioDisconnected() {
    }

    default void clearRouteFlag() {
    }

    default void setRouteFlag() {
    }

    default void onCreateContactRequested() {
    }

    default void onClose() {
    }

    default void onSessionIdle() {
    }

    default void onSessionClosed() {
    }
}
