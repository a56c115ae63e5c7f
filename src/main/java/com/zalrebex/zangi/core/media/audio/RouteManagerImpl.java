/*
 * Each route method stores its route constant in a volatile field, so getRoute sees it from any
 * thread, and then calls the matching callback on each registered listener. There is no register
 * method: callers add and remove listeners through the live list that getListeners returns.
 */
package com.zalrebex.zangi.core.media.audio;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Remembers the route MediaRouteController last put call audio on, and tells its listeners (the live call). */
public class RouteManagerImpl implements RouteManager {
    /**
     * A copy-on-write list lets listeners be added or removed while a callback loop runs, without
     * a ConcurrentModificationException; each loop walks a snapshot.
     */
    private final List<AudioDeviceListener> listeners = new CopyOnWriteArrayList<>();

    public static final int ROUTE_HEADSET = 0;
    public static final int ROUTE_SPEAKER = 1;
    public static final int ROUTE_BLUETOOTH = 2;

    /**
     * Headset until the first route call.
     */
    private volatile int route = ROUTE_HEADSET;

    @Override
    public void routeSpeaker() {
        route = ROUTE_SPEAKER;
        for (AudioDeviceListener l : listeners) {
            l.onSpeakerRouted();
        }
    }

    @Override
    public void routeHeadset() {
        route = ROUTE_HEADSET;
        for (AudioDeviceListener l : listeners) {
            l.onHeadsetRouted();
        }
    }

    @Override
    public void routeBluetooth() {
        route = ROUTE_BLUETOOTH;
        for (AudioDeviceListener l : listeners) {
            l.onBluetoothRouted();
        }
    }

    public int getRoute() {
        return route;
    }

    public List<AudioDeviceListener> getListeners() {
        return listeners;
    }
}
