/*
 * NativeHandle subclass for consuming video, with a callback setter.
 */
package com.zalrebex.zangi.core.wrapper;

public class VideoConsumer extends NativeHandle {

    public VideoConsumer() {
    }

    public void setCallback(ProxyVideoConsumerCallback callback) {
    }

}
