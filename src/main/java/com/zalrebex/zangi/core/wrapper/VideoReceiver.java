package com.zalrebex.zangi.core.wrapper;

/** The native library's incoming video: frames arrive at the handler set here (VideoConsumer). */
public class VideoReceiver extends NativeHandle {

    public VideoReceiver() {
    }

    public int setHandler(ProxyVideoConsumerCallback handler) {
        return ZangiWrapper.setVideoHandler(handler);
    }
}
