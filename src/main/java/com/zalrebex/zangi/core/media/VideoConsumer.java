/*
 * Connects the native VideoReceiver to a renderer view. startRendering installs the callback on
 * the receiver, and its videoHandler passes each decoded frame to the renderer while rendering is
 * on. stopRendering takes the callback off the receiver. setRenderer stores the view and also
 * starts rendering, so a caller needs to call it only once per view. release stops rendering
 * before it drops the view and releases the receiver.
 */
package com.zalrebex.zangi.core.media;

import android.content.Context;

import com.zalrebex.zangi.core.media.video.NativeGL20RendererYUV;
import com.zalrebex.zangi.core.wrapper.ProxyVideoConsumerCallback;
import com.zalrebex.zangi.core.wrapper.VideoReceiver;

/** The far side's video: the native library hands decoded frames to the handler, which the renderer view shows. */
public class VideoConsumer extends MediaComponent {
    private final VideoReceiver receiver;
    private NativeGL20RendererYUV renderer;
    private boolean rendering;

    /**
     * start and stop only flip the inherited running flag; frames reach the renderer according to
     * rendering, not running.
     */
    private final ProxyVideoConsumerCallback handler = new ProxyVideoConsumerCallback() {
        @Override
        public int start() {
            running = true;
            return 0;
        }

        @Override
        public int stop() {
            running = false;
            return 0;
        }

        @Override
        public void videoHandler(byte[] data, int width, int height) {
            // The renderer field is read once into a local, so a release on another thread that
            // clears the field between the check and the call cannot cause a null dereference.
            NativeGL20RendererYUV r = renderer;
            if (rendering && r != null) {
                r.setFrame(data, width, height);
            }
        }
    };

    public VideoConsumer(VideoReceiver receiver) {
        super(receiver);
        this.receiver = receiver;
    }

    public void setRenderer(Context ctx, NativeGL20RendererYUV renderer) {
        this.renderer = renderer;
        startRendering();
    }

    /** Whether the far side's video is shown: rendering, to a renderer view (a video call's screen). */
    public boolean isRendering() {
        return rendering && renderer != null;
    }

    public void startRendering() {
        // The guard keeps repeated calls, such as setRenderer after an earlier startRendering,
        // from setting the handler again.
        if (!rendering) {
            rendering = true;
            receiver.setHandler(handler);
        }
    }

    public void stopRendering() {
        if (rendering) {
            rendering = false;
            receiver.setHandler(null);
        }
    }

    public void release() {
        stopRendering();
        renderer = null;
        receiver.release();
    }
}
