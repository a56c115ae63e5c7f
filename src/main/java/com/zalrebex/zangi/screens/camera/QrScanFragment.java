/*
 * Scans QR codes from the camera preview and uses the decoded text to request a QR login. The
 * camera is opened and a CameraPreview is added in onStart, and both are released in onStop.
 * Preview frames are copied into a queue that holds one frame. A one-second Timer takes a frame
 * from the queue and decodes it with ZXing. The first non-empty result stops the timer, is sent to
 * ZangiHttpService.qrCodeLogin on the timer thread, and then leads back to the previous screen on
 * the main thread, after an error dialog if the request fails. An overlay dims the screen outside
 * a square scan window.
 */
package com.zalrebex.zangi.screens.camera;

import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ImageFormat;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.model.http.ServiceResult;
import com.zalrebex.zangi.core.services.impl.ZangiHttpService;
import com.zalrebex.zangi.core.util.Logger;
import com.zalrebex.zangi.core.util.PreferenceKeys;
import com.zalrebex.zangi.core.util.StringUtils;
import com.zalrebex.zangi.screens.BaseScreenFragment;
import com.zalrebex.zangi.utils.AlertDialogHelper;
import com.zalrebex.zangi.utils.DimenUtils;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.LuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.simusamobi.voip.R;

import java.io.IOException;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class QrScanFragment extends BaseScreenFragment implements CameraPreview.SurfaceCallback  {


    RelativeLayout scanningLayout;
    RelativeLayout gotoTextLayout;

    private Camera camera;

    // holds at most one pending preview frame
    private BlockingQueue<byte[]> frameQueue = new LinkedBlockingQueue<byte[]>(1);
    private CameraPreview cameraPreview;
    private FrameLayout previewContainer;

    private Timer timer;
    boolean timerRunning = false;
    /**
     * Guards timer and timerRunning, which are used from both the main thread and the timer
     * thread.
     */
    private final Object lock2 = new Object();
    private int previewFormat;

    private static String TAG = QrScanFragment.class.getCanonicalName();

    private Camera.PreviewCallback previewCallback = new Camera.PreviewCallback() {

        @Override
        public void onPreviewFrame(byte[] data, Camera camera) {

            Logger.debug(TAG, "onPreviewFrame");

            // The copy gives the queue its own array, independent of the buffer the camera passed
            // in.
            if(frameQueue.remainingCapacity() > 0) {
                byte[] tmpData = Arrays.copyOf(data, data.length);
                frameQueue.offer(tmpData);
            }
        }
    };

    private Camera.PictureCallback pictureCallback = new Camera.PictureCallback() {

        public void onPictureTaken(final byte[] data, Camera camera) {

            if(data == null || data.length == 0) {
                return;
            }

            Logger.debug(TAG, "PICTURE TAKEN" + data.length);

            (new Thread(new Runnable() {
                @Override
                public void run() {

                }
            })).start();

        }

    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.capture_camera_fragment, container, false);
        this.previewContainer = (FrameLayout) rootView.findViewById(R.id.camera_preview);
        final RelativeLayout mainView = (RelativeLayout) rootView.findViewById(R.id.main_view);
        scanningLayout = (RelativeLayout) rootView.findViewById(R.id.scanning_layout);
        gotoTextLayout = (RelativeLayout) rootView.findViewById(R.id.goto_text);

        // NV21 frames are read directly as luminance in decodeFrame. Any other format is decoded
        // as a compressed image.
        previewFormat = ImageFormat.NV21;

        // Because camera is opened in onStart, this tap-to-focus listener is attached only if a
        // camera is already held when the view is built. Returning false leaves the touch
        // unconsumed.
        if(camera != null) {
            previewContainer.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    camera.autoFocus(null);
                    return false;
                }
            });
        }

        // Posted so that it runs after layout, when the measured height of the text box is
        // available. The overlay is inserted at index 1, above the first child of mainView.
        gotoTextLayout.post(new Runnable() {
            @Override
            public void run() {

                int goToTextBoxHeight = gotoTextLayout.getMeasuredHeight();
                ScanOverlayView scanOverlayView = new ScanOverlayView(getContext(), rootView, goToTextBoxHeight);
                mainView.addView(scanOverlayView, 1);
                mainView.invalidate();
            }
        });

        return rootView;
    }

    private void showScanningLayout() {
        // Posted to the main handler because the callers run on the timer thread.
        ZangiApplication.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                if(scanningLayout == null) {
                    return;
                }
                if(scanningLayout.getVisibility() == View.GONE) {
                    scanningLayout.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    private void hideScanningLayout() {
        ZangiApplication.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                if(scanningLayout == null) {
                    return;
                }
                if(scanningLayout.getVisibility() == View.VISIBLE) {
                    scanningLayout.setVisibility(View.GONE);
                }
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        startCamera();
    }

    @Override
    public void onStop() {
        super.onStop();
        stopCamera();
    }

    /**
     * Gives up with a toast when the device reports no camera or opening it fails. Otherwise it
     * adds the preview and starts polling for frames.
     */
    @SuppressWarnings("deprecation")
    private void startCamera() {

        if(!hasCamera(getActivity())) {
            showToast("can't detect camera");
            return;
        }

        camera = getCount2();
        if(camera == null) {
            showToast("can't open camera");
            return;
        }
        cameraPreview = new CameraPreview(getActivity(), camera, previewCallback, previewFormat, this);
        previewContainer.addView(cameraPreview);

        startTimer();
    }

    private boolean hasCamera(Context context) {
        if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
            return true;
        }
        return false;
    }

    /**
     * The preview callback is cleared and the holder callback removed before release, so that
     * neither frames nor surfaceDestroyed reach a released camera. If startCamera returned early,
     * camera is null, and the resulting exception is swallowed below.
     */
    private void stopCamera() {

        try {
            camera.setPreviewCallback(null);

            cameraPreview.getHolder().removeCallback(cameraPreview);
            previewContainer.removeAllViews();
            stopTimer();
            camera.release();
            camera = null;

            Logger.debug(TAG, "cameraReleased");
        } catch (Exception e) {
        }

    }

    private boolean isTimerRunning() {
        synchronized (lock2) {
            return timerRunning;
        }
    }

    private void stopTimer(){
        synchronized (lock2) {
            // Safe to call when the timer is not running, and also from inside a timer task; the
            // running task simply finishes.
            if(timerRunning) {

                timer.cancel();
                timer.purge();
                timer = null;
                timerRunning = false;
                Logger.debug(TAG, "Timer stopped");
            }
        }
    }

    private void startTimer(){
        synchronized (lock2) {
            // The first poll happens one second after start, and then once every second. Each tick
            // handles at most one frame.
            if(!timerRunning) {
                timer = new Timer();
                // polls the frame queue once per second and tries to decode a QR code
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {

                        try {
                            byte[] frameData = frameQueue.poll();
                            // The isTimerRunning check skips decoding for a frame taken just after
                            // stopTimer was called.
                            if(frameData != null && isTimerRunning()) {
                                Logger.debug(TAG, "DATA FROM QUEUE AVAILABLE");
                                decodeFrame(frameData, previewFormat);
                            }
                        } catch (RuntimeException e) {
                            ThrowableExtension.printStackTrace(e);
                            Logger.debug(TAG, e.toString());
                        }

                    }
                }, 1000L, 1000L);
                timerRunning = true;
                Logger.debug(TAG, "Timer started");
            }
        }
    }


    /**
     * Runs on the timer thread. For NV21 the whole preview-size frame is used as the luminance
     * plane. Otherwise the image is scaled to a height of 512 with its aspect ratio kept: for
     * example, 1600x1200 gives a ratio of 1.333 and a width of 682. The result is binarized and
     * decoded. A frame with no code is only logged, and the next tick tries again.
     */
    private void decodeFrame(byte[] frameData, int previewFormat) {

        if(camera == null) {
            return;
        }

        LuminanceSource lums = null;

        if(previewFormat == ImageFormat.NV21) {

            // The frame's dimensions come from the camera's current preview size, which
            // CameraPreview set in surfaceChanged.
            int width = camera.getParameters().getPreviewSize().width;
            int height = camera.getParameters().getPreviewSize().height;

            lums = new PlanarYUVLuminanceSource(frameData, width, height, 0, 0, width, height, false);

        } else {

            Bitmap bmp = BitmapFactory.decodeByteArray(frameData, 0, frameData.length);

            try{

                float ratio = ((float)bmp.getWidth())/bmp.getHeight();
                int height = 512;
                int width = (int)(height*ratio);
                Bitmap bmpnew = Bitmap.createScaledBitmap(bmp, width, height, false);

                if(bmpnew == null) {
                    return;
                }

                width = bmpnew.getWidth();
                height = bmpnew.getHeight();
                int[] pixels = new int[width*height];
                bmpnew.getPixels(pixels, 0, width, 0, 0, width, height);
                lums = new RGBLuminanceSource(width, height, pixels);

            } catch (IllegalArgumentException e) {
                ThrowableExtension.printStackTrace(e);
            }
        }

        if(lums == null) {
            Logger.error(TAG, "Couldnt decode LuminanceSource");
            return;
        }

        HybridBinarizer hybBinar = new HybridBinarizer(lums);
        BinaryBitmap binBitmap = new BinaryBitmap(hybBinar);
        MultiFormatReader qrReader = new MultiFormatReader();

        try {
            com.google.zxing.Result mResult = qrReader.decode(binBitmap);
            String resultStr = mResult.getText();

            // handleQrResult blocks on the network request, so the posted show runs during the
            // request, and the hide is queued after it.
            showScanningLayout();
            handleQrResult(resultStr);
            hideScanningLayout();

            Logger.debug(TAG, "QR code handled");
        } catch (NotFoundException e) {
            ThrowableExtension.printStackTrace(e);
            Logger.error(TAG, e.toString());
        }
    }


    /**
     * Stops polling as soon as a non-empty text arrives, so each scan leads to at most one login
     * request. The stored username and password are read from preferences and sent with the code
     * on the calling thread. An IOException leaves result null, which is treated like a failed
     * response.
     */
    private void handleQrResult(String res) {

        if(StringUtils.isNullOrEmpty(res)) {
            return;
        }

        stopTimer();
        String mUsername = getPreferences().getString("IDENTITY_USERNAME.com.beint.zangi.core.c.b", "");
        String password = getPreferences().getString("IDENTITY_PASSWORD.com.beint.zangi.core.c.b", PreferenceKeys.EMPTY_KEY);
        ServiceResult result = null;
        try {
            result = ZangiHttpService.getInstance().qrCodeLogin(res, mUsername, password, false);
        } catch (IOException e) {

            ThrowableExtension.printStackTrace(e);
        }

        final ServiceResult finalResult = result;
        ZangiApplication.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                // The fragment may be detached by the time this runs. In that case no dialog is
                // shown and no navigation happens.
                if(getActivity() == null) {
                    return;
                }

                if(finalResult == null || !finalResult.isOk()) {
                    // The dialog is not cancelable, and pressing OK navigates back. On success the
                    // fragment navigates back at once.
                    AlertDialogHelper.showPositiveDialog(getActivity(), R.string.web_desk_qr_scan_err_title, R.string.web_desk_qr_scan_err_text, R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            goBack();
                        }
                    }, false);
                } else {
                    goBack();
                }
            }
        });
    }

    /**
     * Opens the default camera with Camera.open and returns null if that throws.
     */
    public static Camera getCount2() {
        Camera cam = null;
        try {
            cam = Camera.open();
            Logger.debug(TAG, "cameraOpened");
        } catch (Exception e) {
            Logger.error(TAG, e.toString());
        }
        return cam;
    }

    // dims the screen around a rounded square scan window
    private class ScanOverlayView extends View {

        RectF holeRect;

        int viewHeight;
        int viewWidth;

        PorterDuffXfermode xFerMode = new PorterDuffXfermode(PorterDuff.Mode.CLEAR);

        Paint holePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        Bitmap bitmap;
        Canvas canvas;
        int goToTextBoxHeight;

        public ScanOverlayView(Context context, View rootView, int goToTextBoxHeight) {
            super(context);
            this.goToTextBoxHeight = goToTextBoxHeight;
        }

        @Override
        protected void onSizeChanged(int w, int h, int old_w, int old_h) {
            super.onSizeChanged(w, h, old_w, old_h);

            viewHeight = h;
            viewWidth = w;

            bitmap = Bitmap.createBitmap(viewWidth, viewHeight, Bitmap.Config.ARGB_8888);
            canvas = new Canvas(bitmap);
            // For a 1080x1920 view with a 200 px text box, the side is 720 and the centre is at
            // y=860, giving a rectangle from (180, 500) to (900, 1220).
            int smallSq = viewWidth * 2 / 3;
            // The window is centred in the height above the text box, not in the full view height.
            int offsetY = (viewHeight - goToTextBoxHeight)/2;
            holeRect = new RectF( viewWidth/2-smallSq/2, offsetY-smallSq/2,
                    viewWidth/2-smallSq/2+smallSq, offsetY-smallSq/2+smallSq);
        }

        @Override
        public void onDraw(Canvas mainCanvas) {
            float borderRadius = DimenUtils.dpToPx(5);
            holePaint.setColor(0x77000000);
            holePaint.setStyle(Paint.Style.FILL);
            // Fills the whole bitmap with translucent black, and then clears the rounded window
            // out of it.
            canvas.drawPaint(holePaint);

            holePaint.setXfermode(xFerMode);
            canvas.drawRoundRect(holeRect, borderRadius, borderRadius, holePaint);
            holePaint.setXfermode(null);

            // A translucent white 2 dp outline is then drawn on the same rectangle.
            holePaint.setColor(0x88ffffff);
            holePaint.setStyle(Paint.Style.STROKE);
            holePaint.setStrokeWidth(DimenUtils.dpToPx(2));
            canvas.drawRoundRect(holeRect, borderRadius, borderRadius, holePaint);

            mainCanvas.drawBitmap(bitmap, 0, 0, holePaint);
        }

        @Override
        protected void onDetachedFromWindow() {
            super.onDetachedFromWindow();
            requestLayout();
        }
    }

    @Override
    public void onCreateContactRequested() {

    }

    @Override
    public void onClose() {

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

}
