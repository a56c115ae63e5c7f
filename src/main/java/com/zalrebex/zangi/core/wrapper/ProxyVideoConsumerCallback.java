/*
 * Video consumer object of the type ZangiWrapper.setVideoHandler accepts. Every method here does
 * nothing, and those returning int return 0.
 */
package com.zalrebex.zangi.core.wrapper;

public class ProxyVideoConsumerCallback {
    public  int prepare(int width, int height, int pixelformat) {
        return 0;
    }

    public  int start() {
        return 0;
    }

    public  int stop() {
        return 0;
    }

    public  int pause() {
        return 0;
    }

    public  int consume() {
        return 0;
    }

    public  void videoHandler(byte[] data, int width, int height) { }

    public  void videoHandler() {

    }
}
