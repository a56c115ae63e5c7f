package com.zalrebex.zangi.core.media.engine;

/** What CallService2 hands out for its part of the call audio set-up (MediaRouteController returns its headset/SCO state controller). */
public interface VideoCodec {
}
