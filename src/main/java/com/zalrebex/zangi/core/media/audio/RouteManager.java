package com.zalrebex.zangi.core.media.audio;

import com.zalrebex.zangi.core.media.engine.CallStats;

/** Keeps which way call audio is routed. */
public interface RouteManager extends CallStats {
    void routeSpeaker();

    void routeHeadset();

    void routeBluetooth();
}
