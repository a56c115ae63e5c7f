/*
 * Shows the live camera preview inside a SurfaceView and configures the camera for it. The
 * constructor applies focus, frame rate and preview format and rotates the display. The surface
 * callbacks then drive the camera: surfaceChanged stops any running preview, reapplies the
 * parameters with a preview size that fits the surface, attaches the holder and the frame
 * callback, and starts the preview. surfaceDestroyed stops the preview. The SurfaceCallback is
 * notified when the surface is created and again once the preview has been set up.
 */
package com.zalrebex.zangi.screens.camera;

import android.content.Context;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.zalrebex.zangi.core.util.Logger;

import java.util.List;

public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {


    private SurfaceHolder mHolder;
    private Camera mCamera;
    private int prevFormat;
    /**
     * Frame callback that surfaceChanged attaches to the camera each time it sets up the preview.
     */
    private Camera.PreviewCallback prevCb;
    private SurfaceCallback currSurfCb;

    private static String TAG = QrScanFragment.class.getCanonicalName();


    public interface SurfaceCallback {
        public void onCreateContactRequested();
        public void onClose();
    }

    public CameraPreview(Context context, Camera camera, Camera.PreviewCallback cb, int prevForm, SurfaceCallback surfCb) {
        super(context);

        prevCb = cb;
        mCamera = camera;
        prevFormat = prevForm;
        currSurfCb = surfCb;

        // Parameters are applied here and again in surfaceChanged, which also sets the preview
        // size.
        setCameraParams(prevFormat);

        // Rotates the preview by 90 degrees so that it appears upright in portrait.
        mCamera.setDisplayOrientation(90);

        mHolder = getHolder();
        mHolder.addCallback(this);

        mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }

    public void surfaceCreated(SurfaceHolder holder) {

        currSurfCb.onCreateContactRequested();
    }

    public void surfaceDestroyed(SurfaceHolder holder) {

        // Any exception from stopping the preview is ignored.
        try {
            mCamera.stopPreview();
        } catch (Exception e){
        }

    }

    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {

        // Without a surface there is nothing to draw into, so the camera is left untouched.
        if (mHolder.getSurface() == null){
            return;
        }

        // The preview is stopped first so that the preview size can be changed.
        try {
            mCamera.stopPreview();
        } catch (Exception e){
        }

        try {
            Camera.Parameters parameters = setCameraParams(prevFormat);

            // With a 1080x1920 surface, for example, a 1920x1080 size is chosen over 1280x720
            // because its height is closer to 1920.
            Camera.Size size = getOptimalPreviewSize(parameters.getSupportedPreviewSizes(), w, h);
            parameters.setPreviewSize(size.width, size.height);

            mCamera.setParameters(parameters);
            mCamera.setPreviewDisplay(mHolder);

            // startPreview is posted to the view's message queue, so it runs after this method has
            // attached the frame callback and notified onClose.
            CameraPreview.this.post(new Runnable(){
                @Override
                public void run(){
                    mCamera.startPreview();
                }
            });

            mCamera.setPreviewCallback(prevCb);

            currSurfCb.onClose();

        } catch (Exception e){
            Log.d(TAG, "Error starting camera preview: " + e.getMessage());
        }
    }

    /**
     * Picks continuous-picture focus if the camera supports it, otherwise auto focus, otherwise
     * keeps the current mode. Then it adds a 30 fps range and the given preview format, applies
     * everything to the camera, and returns the same object so the caller can add to it.
     */
    private Camera.Parameters setCameraParams(int prevFormat){

        Camera.Parameters pm = mCamera.getParameters();

        List<String> typesFocus = pm.getSupportedFocusModes();
        if(typesFocus.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            pm.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        } else if (typesFocus.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
            pm.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
        }

        int[] range = get30FpsIfAvailable(pm);
        if (range != null) {
            pm.setPreviewFpsRange(range[0], range[1]);
        }

        pm.setPreviewFormat(prevFormat);

        mCamera.setParameters(pm);

        return pm;
    }

    /**
     * Frame-rate ranges are in frames per second times 1000. Returns the first range whose lower
     * or upper bound is 30 fps, for example {15000, 30000}, or null if there is none.
     */
    private int[] get30FpsIfAvailable(Camera.Parameters pm) {

        for (int[] r : pm.getSupportedPreviewFpsRange()) {
            if (r[0] == 30000 || r[1] == 30000) {
                return r;
            }
        }
        return null;
    }

    /**
     * Keeps the sizes whose width-to-height ratio is within 0.1 of the surface's long-to-short
     * ratio, and picks the one whose height is closest to h. Returns null when sizes is null.
     */
    private Camera.Size getOptimalPreviewSize(List<Camera.Size> sizes, int w, int h) {

        final double ASPECT_TOLERANCE = 0.1;
        double targetRatio = w > h ? ((double)w)/h : ((double)h)/w;

        if (sizes == null) {
            return null;
        }

        Camera.Size optimalSize = null;
        double minDiff = Double.MAX_VALUE;

        int targetHeight = h;

        double minDiffh = Double.MAX_VALUE;

        for (Camera.Size size : sizes) {

            Logger.info("Camera", "Checking size " + size.width + "w " + size.height + "h");

            double ratio = (double) size.width / size.height;

            if (Math.abs(ratio - targetRatio) > ASPECT_TOLERANCE) {
                continue;
            }
            // Square sizes are never chosen, whether or not they match the aspect ratio.
            if(size.width==size.height){
                continue;
            }

            if (Math.abs(size.height - targetHeight) < minDiffh) {
                optimalSize = size;
                minDiffh = Math.abs(size.height - targetHeight);
            }

        }

        // no size matches the aspect ratio, fall back to the closest height
        if (optimalSize == null) {

            // This fallback ignores the aspect ratio but still skips square sizes.
            for (Camera.Size size : sizes) {
                if (Math.abs(size.height - targetHeight) < minDiff && size.width!=size.height) {
                    optimalSize = size;
                    minDiff = Math.abs(size.height - targetHeight);
                }
            }

        }

        return optimalSize;
    }

}
