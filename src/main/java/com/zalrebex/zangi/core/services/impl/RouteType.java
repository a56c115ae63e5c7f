/*
 * Names the call audio routes, each with an int value, and derives one from route flags in a fixed
 * order: bluetooth, then speaker, then headset, split by the hardware-headset flag.
 */
package com.zalrebex.zangi.core.services.impl;

public enum RouteType {
    ROUTING_UNKNOWN(-1),
    ROUTING_BLUETOOTH(1),
    ROUTING_SPEAKER(0),
    ROUTING_HEADSET(3),
    ROUTING_HEADSET_HARDWARE_CONNECTED(2);

    private int value;

    private RouteType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * Earlier flags win: bluetooth and speaker both true gives ROUTING_BLUETOOTH (1); all false
     * gives ROUTING_UNKNOWN (-1).
     */
    public static RouteType routeFor(boolean isBluetooth, boolean isSpeaker, boolean isHeadset, boolean isHardwareConnected) {
        if (isBluetooth) return ROUTING_BLUETOOTH;
        if (isSpeaker) return ROUTING_SPEAKER;

        if (isHeadset) {
            return headsetRoute(isHardwareConnected);
        }

        return ROUTING_UNKNOWN;
    }

    private static RouteType headsetRoute(boolean hardwareHeadsetConnected) {
        return hardwareHeadsetConnected ? ROUTING_HEADSET_HARDWARE_CONNECTED : ROUTING_HEADSET;
    }
}
