// Stand-in for the device's thumbnail service (MediaStore.Images.Thumbnails): a photo's thumbnail is its own file,
// decoded. Robolectric's asks an ImageDecoder that it can't make for the file (a NullPointerException), so a gallery
// showed no photo.
package device;

import android.content.ContentResolver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.MediaStore;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(MediaStore.Images.Thumbnails.class)
public class ShadowThumbnails {

    @Implementation
    protected static Bitmap getThumbnail(ContentResolver resolver, long imageId, int kind, BitmapFactory.Options options) {
        try (Cursor c = resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[] {MediaStore.Images.Media.DATA},
                MediaStore.Images.Media._ID + "=?", new String[] {String.valueOf(imageId)}, null)) {
            return c != null && c.moveToFirst() ? BitmapFactory.decodeFile(c.getString(0), options) : null;
        }
    }
}
