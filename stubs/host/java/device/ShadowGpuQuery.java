// Stand-in for the device's GPU driver: Robolectric has no EGL, so the app's query of the largest texture the GPU
// takes answers as on a device whose EGL display lists no configurations (the app then uses its own 2048 default).
package device;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.zalrebex.zangi.core.util.ImageUtils", isInAndroidSdk = false)
public class ShadowGpuQuery {

    @Implementation
    protected static int queryMaxTextureSize() {
        return Math.max(0, 2048);
    }
}
