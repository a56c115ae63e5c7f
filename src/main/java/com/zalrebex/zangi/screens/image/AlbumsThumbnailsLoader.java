/*
 * Produces gallery thumbnails for photo entries. loadThumbnail first asks the media store for the
 * entry's mini thumbnail and, when there is none, decodes the image file itself at a scaled size.
 * It then rotates the result when the entry reports a non-zero orientation. applyExifRotation
 * finds the file path for the image id, reads the EXIF orientation from it and redraws the bitmap
 * through a rotation matrix. All loads on one instance run one at a time under a private lock.
 */
package com.zalrebex.zangi.screens.image;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.provider.MediaStore;

import com.zalrebex.zangi.core.util.ImageUtils;
import com.zalrebex.zangi.core.util.Logger;
import com.zalrebex.zangi.screens.sms.gallery.model.PhotoEntry;

import java.io.File;
import java.io.IOException;

public class AlbumsThumbnailsLoader extends ImageLoader {

    /**
     * Size handed to ImageUtils.loadScaledBitmap for the file fallback; the one-argument
     * constructor sets ImageUtils.maxFileSizeUnused.
     */
    private int thumbnailSize;
    /**
     * Held for the whole of loadThumbnail, so loads on the same instance never overlap.
     */
    final private Object lock = new Object();

    public AlbumsThumbnailsLoader(Context context) {
        super(context,true,false);
        thumbnailSize = ImageUtils.maxFileSizeUnused;
        setImageFadeIn(true);
    }

    public AlbumsThumbnailsLoader(Context context, int thumbnailSize) {
        super(context,true,false);
        this.thumbnailSize = thumbnailSize;
        setImageFadeIn(true);
    }


    @Override
    protected Bitmap loadThumbnail(Object argument) {
        synchronized (lock) {
            PhotoEntry entry = (PhotoEntry) argument;
            // Media store thumbnail by image id; this is null when no thumbnail exists for the id.
            Bitmap result = MediaStore.Images.Thumbnails.getThumbnail(context.getContentResolver(), entry.imageId, MediaStore.Images.Thumbnails.MINI_KIND, null);
            // The original file is decoded only if it still exists on disk; an IOException is
            // logged and leaves the result null.
            if (result == null) {
                File f = new File(entry.path);
                if (f.exists()) {
                    try {
                        result = ImageUtils.loadScaledBitmap(entry.path, thumbnailSize);
                    } catch (IOException ex) {
                        Logger.error("AlbumsThumbnailsLoader", "Ex = " + ex.toString());
                    }
                }
            }
            // entry.orientation only decides whether to rotate; the angle itself is read again
            // from the image's EXIF data by image id.
            if (result != null && entry.orientation != 0) {
                try {
                    result = AlbumsThumbnailsLoader.applyExifRotation(context, result, entry.imageId);
                } catch (IOException ex) {
                    Logger.error("AlbumsThumbnailsLoader", "Ex = " + ex.toString());
                }
            }
            return result;
        }
    }

    /**
     * Looks up the DATA path for the image id and reads its EXIF orientation. It maps 90, 180 and
     * 270 to a rotation; any other value, or no matching row, leaves the matrix as identity.
     * Throws IOException when the EXIF data cannot be read.
     */
    public static Bitmap applyExifRotation(Context context, Bitmap thumbOriginal, int imageId) throws IOException {
        Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Images.Media.DATA},
                MediaStore.Images.Media._ID + "=?",
                new String[]{imageId + ""}, null);
        String imagePath = "";
        int orientation = 0;
        if (cursor != null && cursor.getCount() > 0) {
            if (cursor.moveToFirst()) {
                imagePath = cursor.getString(0);
            }
            // The cursor is closed before EXIF is read because only the path is needed from it.
            cursor.close();
            ExifInterface exif = new ExifInterface(imagePath);
            orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        } else if (cursor != null) {
            cursor.close();
        }
        Matrix m = new Matrix();
        if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
            m.postRotate(90);
        } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
            m.postRotate(180);
        } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
            m.postRotate(270);
        }
        // Draws the full source through the matrix with filtering; for 90 and 270 the result's
        // width and height are swapped.
        Bitmap thumbBitmap = Bitmap.createBitmap(thumbOriginal, 0, 0, thumbOriginal.getWidth(), thumbOriginal.getHeight(), m, true);
        return thumbBitmap;
    }
}
