package com.zalrebex.zangi.core.media.audio;

/** Remembers the route MediaRouteController last put call audio on. */
public class RouteManagerImpl implements RouteManager {
    public static final int ROUTE_HEADSET = 0;
    public static final int ROUTE_SPEAKER = 1;
    public static final int ROUTE_BLUETOOTH = 2;

    private volatile int route = ROUTE_HEADSET;

    @Override
    public void routeSpeaker() {
        route = ROUTE_SPEAKER;
    }

    @Override
    public void routeHeadset() {
        route = ROUTE_HEADSET;
    }

    @Override
    public void routeBluetooth() {
        route = ROUTE_BLUETOOTH;
    }

    public int getRoute() {
        return route;
    }
}
