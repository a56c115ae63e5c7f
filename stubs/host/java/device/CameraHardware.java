// Stand-in for the device's camera and display, which Robolectric lacks: a SurfaceView gets a surface when it is
// attached to a window, and its callbacks hear that it was made and sized (to the screen), as a display does, so a
// camera preview starts on it; a TextureView gets its SurfaceTexture the same way; the camera the app opened hands
// what it sees to the preview callback, as NV21 frames.
package device;

import android.graphics.PixelFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.util.DisplayMetrics;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;
import com.google.zxing.common.BitMatrix;
import java.util.ArrayList;
import java.util.Arrays;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowView;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

public final class CameraHardware {
    private static volatile Camera opened;

    private CameraHardware() { }

    /** The preview's width and height, or null while no camera is open. */
    public static int[] previewSize() {
        if (opened == null) return null;
        Camera.Size size = opened.getParameters().getPreviewSize();
        return new int[]{size.width, size.height};
    }

    /**
     * The open camera sees a black-and-white picture the size of its preview (set bits dark): its preview callback
     * gets the frame, luminance first and neutral colour after. False when no preview is running.
     */
    public static boolean see(BitMatrix picture) {
        if (opened == null) return false;
        int w = picture.getWidth(), h = picture.getHeight();
        byte[] nv21 = new byte[w * h * 3 / 2];
        Arrays.fill(nv21, w * h, nv21.length, (byte) 128);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) nv21[y * w + x] = (byte) (picture.get(x, y) ? 0 : 255);
        }
        ShadowCamera camera = Shadow.extract(opened);
        if (!camera.isPreviewing()) return false;
        camera.invokePreviewCallback(nv21);
        return true;
    }

    @Implements(Camera.class)
    public static class Lens extends ShadowCamera {
        @Implementation
        protected static Camera open() {
            return opened = ShadowCamera.open();
        }

        /** The device has two cameras: the back one (0) and the front one (1). */
        @Implementation
        protected static int getNumberOfCameras() {
            return 2;
        }

        @Implementation
        protected static void getCameraInfo(int id, Camera.CameraInfo info) {
            info.facing = id;
        }

        @Implementation
        protected static Camera open(int id) {
            return opened = ShadowCamera.open(id);
        }

        @Implementation
        protected void release() {
            super.release();
            opened = null;
        }
    }

    @Implements(SurfaceView.class)
    public static class Display extends ShadowSurfaceView {
        @RealObject
        private SurfaceView view;
        private final Holder holder = new Holder();

        @Implementation
        protected SurfaceHolder getHolder() {
            return holder;
        }

        @Implementation
        protected void onAttachedToWindow() {
            DisplayMetrics screen = view.getResources().getDisplayMetrics();
            for (SurfaceHolder.Callback c : new ArrayList<>(holder.getCallbacks())) {
                c.surfaceCreated(holder);
                c.surfaceChanged(holder, PixelFormat.OPAQUE, screen.widthPixels, screen.heightPixels);
            }
        }
    }

    /** A VideoView is a SurfaceView: it gets its surface the same way. */
    @Implements(android.widget.VideoView.class)
    public static class Video extends Display {
    }

    /** A TextureView gets its SurfaceTexture when it is attached, as a hardware-drawn window gives it, and its listener hears so. */
    @Implements(TextureView.class)
    public static class Texture extends ShadowView {
        @RealObject
        private TextureView view;
        private SurfaceTexture surface;

        @Implementation
        protected void onAttachedToWindow() {
            org.robolectric.util.reflector.Reflector.reflector(Attached.class, view).onAttachedToWindow();
            surface = new SurfaceTexture(0);
            DisplayMetrics screen = view.getResources().getDisplayMetrics();
            if (view.getSurfaceTextureListener() != null) {
                view.getSurfaceTextureListener().onSurfaceTextureAvailable(surface, screen.widthPixels, screen.heightPixels);
            }
        }

        @Implementation
        protected SurfaceTexture getSurfaceTexture() {
            return surface;
        }

        @Implementation
        protected boolean isAvailable() {
            return surface != null;
        }
    }

    @ForType(TextureView.class)
    interface Attached {
        @Direct
        void onAttachedToWindow();
    }

    public static class Holder extends ShadowSurfaceView.FakeSurfaceHolder {
        private final Surface surface = ReflectionHelpers.callConstructor(Surface.class);

        @Override
        public Surface getSurface() {
            return surface;
        }
    }
}
