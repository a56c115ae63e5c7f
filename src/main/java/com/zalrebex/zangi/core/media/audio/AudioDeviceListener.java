/*
 * Every callback has an empty default body, so an implementer overrides only the events it needs.
 * RouteManagerImpl calls onSpeakerRouted, onHeadsetRouted and onBluetoothRouted right after it
 * stores a new route.
 */
package com.zalrebex.zangi.core.media.audio;

/** Hears where call audio goes: speaker, wired headset or bluetooth. */
public interface AudioDeviceListener {
    default void onSpeakerRouted() {
    }

    default void onHeadsetRouted() {
    }

    default void onBluetoothRouted() {
    }

    default void onHeadsetConnected2() {
    }

    default void onHeadsetDisconnected2() {
    }

    default void onSpeakerOn() {
    }

    default void onSpeakerOff() {
    }

    default void onHeadsetPlugged() {
    }

    default void onHeadsetUnplugged() {
    }

    default void onBluetoothConnected() {
    }

    default void onBluetoothDisconnected() {
    }

    default void onAudioDevicesReset() {
    }

    default void onBluetoothSelected() {
    }

    default void onSpeakerSelected() {
    }
}
