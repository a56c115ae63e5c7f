// Stand-in for the device's image decoder (BitmapFactory): Robolectric's decodeFile leaves the image's type
// (outMimeType) unset, which a device's sets as its decodeStream does; the type is read from the file's own bytes.
package device;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBitmapFactory;

@Implements(BitmapFactory.class)
public class ShadowImageDecoder extends ShadowBitmapFactory {

    @Implementation
    protected static Bitmap decodeFile(String pathName, BitmapFactory.Options options) {
        Bitmap bitmap = ShadowBitmapFactory.decodeFile(pathName, options);
        if (options != null && options.outMimeType == null) {
            try (InputStream in = new FileInputStream(pathName)) {
                BitmapFactory.Options bounds = new BitmapFactory.Options();
                bounds.inJustDecodeBounds = true;
                BitmapFactory.decodeStream(in, null, bounds);
                options.outMimeType = bounds.outMimeType;
            } catch (IOException e) {
                // no such file: a device leaves the type unset too
            }
        }
        return bitmap;
    }
}
