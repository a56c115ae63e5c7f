/*
 * Supplies video thumbnails to the shared image loader by asking the media store for the mini
 * thumbnail of a gallery video entry, with caching turned on so each thumbnail is fetched once
 * while cached.
 */
package com.zalrebex.zangi.screens.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.MediaStore;

import com.zalrebex.zangi.screens.sms.gallery.model.VideoEntry;

public class VideoThumbnailLoader extends ImageLoader {
    public VideoThumbnailLoader(Context context) {
        super(context, true, false);
        setCacheEnabled(true);
    }

    @Override
    protected Bitmap loadBitmap(Object data) {
        // Any other data type fails here with a ClassCastException.
        VideoEntry entry = (VideoEntry) data;
        // The media store looks the thumbnail up by the entry's videoId; default decode options
        // are used.
        return MediaStore.Video.Thumbnails.getThumbnail(
                context.getContentResolver(),
                entry.videoId,
                MediaStore.Video.Thumbnails.MINI_KIND,
                (BitmapFactory.Options) null);
    }
}
