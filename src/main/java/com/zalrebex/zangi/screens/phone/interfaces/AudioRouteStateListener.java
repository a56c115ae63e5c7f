package com.zalrebex.zangi.screens.phone.interfaces;

import com.zalrebex.zangi.screens.phone.callbacks.VideoCallProcessor;

/** The video call screen: audio device changes, keyboard/screen shown and hidden, and the video phrases. */
public interface AudioRouteStateListener extends VideoCallProcessor {
    default void onDeviceConnected() {
    }

    default void onDeviceDisconnected() {
    }

    default void onDeviceChanged() {
    }

    default void onScreenShown() {
    }

    default void onScreenHidden() {
    }
}
