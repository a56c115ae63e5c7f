package com.zalrebex.zangi.core.media;

import android.content.Context;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;

import com.zalrebex.zangi.core.util.Logger;
import com.zalrebex.zangi.core.wrapper.VideoSender;
import com.zalrebex.zangi.core.wrapper.ZangiWrapper;

/**
 * The camera side of a video call: the preview view (MyProxyVideoProducerPreview) opens the camera on its surface,
 * and each preview frame goes to the native library (VideoSender) while the call's video runs.
 */
public class VideoProducer extends MediaComponent {
    private static final String TAG = VideoProducer.class.getCanonicalName();
    private static final long STOP_DELAY_MS = 1000;

    private final VideoSender sender;
    private MyProxyVideoProducerPreview preview;
    private Camera camera;
    private boolean onHold;

    int previewFps = 15;
    int previewWidth = 352;
    int previewHeight = 288;
    StopTask pendingStop;

    final Camera.PreviewCallback previewCallback = new Camera.PreviewCallback() {
        @Override
        public void onPreviewFrame(byte[] data, Camera cam) {
            if (data != null && isProducing()) {
                sender.sendVideo(data, data.length, previewWidth, previewHeight, CameraHelper.isUsingFrontCamera() ? 270 : 90);
            }
            if (data != null && cam != null && CameraHelper.supportsCallbackBuffer()) {
                CameraHelper.addCallbackBuffer(cam, data);
            }
        }
    };

    /** A camera stop put off after the preview surface went away; dropped (release) if a new surface comes. */
    static class StopTask implements Runnable {
        private final VideoProducer producer;
        private final Handler handler = new Handler(Looper.getMainLooper());

        StopTask(VideoProducer producer) {
            this.producer = producer;
            handler.postDelayed(this, STOP_DELAY_MS);
        }

        void release() {
            handler.removeCallbacks(this);
        }

        @Override
        public void run() {
            if (producer.pendingStop == this) {
                producer.pendingStop = null;
            }
            producer.releaseCamera();
        }
    }

    public VideoProducer(VideoSender sender) {
        super(sender);
        this.sender = sender;
    }

    public void setPreview(MyProxyVideoProducerPreview preview, Context ctx) {
        this.preview = preview;
        if (preview != null) {
            preview.setMyProducer(this);
        }
    }

    /** Opens the camera on the preview's surface if it is there already; else the preview does it once it is. */
    public void startPreview() {
        if (preview != null && preview.isAvailable() && preview.getSurfaceTexture() != null) {
            attachCamera(CameraHelper.openCameraOnThread(previewFps, previewWidth, previewHeight, preview.getSurfaceTexture(), previewCallback));
        }
    }

    void attachCamera(Camera cam) {
        if (cam == null) {
            return;
        }
        camera = cam;
        try {
            CameraHelper.setDisplayOrientation(cam, 90);
            if (CameraHelper.supportsCallbackBuffer()) {
                CameraHelper.addCallbackBuffer(cam, new byte[previewWidth * previewHeight * 3 / 2]);
            }
            CameraHelper.initializeCallbacks(previewCallback);
            cam.startPreview();
            prepared = true;
        } catch (RuntimeException e) {
            Logger.e(TAG, "camera preview failed: " + e.getMessage());
        }
    }

    private void releaseCamera() {
        camera = null;
        prepared = false;
        CameraHelper.releaseCamera();
    }

    public void start() {
        running = true;
        ZangiWrapper.startVideo();
    }

    public void stop() {
        if (pendingStop != null) {
            pendingStop.release();
            pendingStop = null;
        }
        boolean wasRunning = running;
        running = false;
        releaseCamera();
        if (wasRunning) {
            ZangiWrapper.stopVideo();
        }
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
        CameraHelper.setPaused(paused);
    }

    /** Held (by either side): no frames go out. */
    public void setOnPause(boolean onHold) {
        this.onHold = onHold;
    }

    public boolean isProducing() {
        return running && camera != null && !paused && !onHold;
    }

    /** Switches to the front (1) or back (0) camera when signalCapture is set; answers how many cameras there are. */
    public int queryCamera(boolean signalCapture, int cameraId) {
        if (signalCapture && camera != null) {
            attachCamera(CameraHelper.switchCamera(cameraId == 1));
        }
        return CameraHelper.getNumberOfCameras();
    }

    public int getWidth() {
        return previewWidth;
    }

    public int getHeight() {
        return previewHeight;
    }

    /** The camera preview turns by the given degrees from portrait; with apply false the camera is left as it is. */
    public void setPreviewRotation(boolean apply, int degrees) {
        if (apply && camera != null) {
            CameraHelper.setDisplayOrientation(camera, (90 + degrees) % 360);
        }
    }
}
