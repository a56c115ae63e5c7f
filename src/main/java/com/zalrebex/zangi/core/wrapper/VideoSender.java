/*
 * NativeHandle subclass that sends a frame's bytes, dimensions and orientation to ZangiWrapper,
 * narrowing the long size to int.
 */
package com.zalrebex.zangi.core.wrapper;

public class VideoSender extends NativeHandle {

    public VideoSender() {
    }

    public void setFrameSink(VideoFrame frame) {
    }

    public final int sendVideo(byte[] data, long size, int width, int height, int orintation) {
        return ZangiWrapper.sendVideo(data, (int) size, width, height, orintation);
    }

}
