/*
 * Static native entry points for an OpenGL renderer: set-up, surface resize, drawing, clearing and
 * teardown.
 */
package com.zalrebex.zangi.core.wrapper;

public class GLRendererWrapper {
    public static native void initOpenGl();
    public static native void clearFrame();
    public static native void onSurfaceChanged(int width, int height);
    public static native void onDrawFrame();
    public static native void destroy();
}
