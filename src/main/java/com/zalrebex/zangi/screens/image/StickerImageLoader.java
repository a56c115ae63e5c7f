/*
 * Loads built-in stickers from the app's assets by name and keeps a fixed lookup from sticker
 * keywords to asset ids. The asset path is built from the stickers folder, the data's string form
 * and a png extension, both for full decoding and for reading only the image height.
 */
package com.zalrebex.zangi.screens.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.util.ImageUtils;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import java.io.IOException;
import java.io.InputStream;
import java.util.TreeMap;

public class StickerImageLoader extends ImageLoader {

    private TreeMap<String, String> stickerIds = null;

    public StickerImageLoader(Context context) {
        super(context, true, false);
        setCacheEnabled(true);
    }

    // Maps sticker keywords to their asset ids
    public TreeMap<String, String> getStickerIds() {
        if (stickerIds == null) {
            stickerIds = new TreeMap<String, String>();
            stickerIds.put("yes","1000_1002" );
            stickerIds.put("zangi","1000_1004" );
            stickerIds.put("no","1000_1003" );
            stickerIds.put("sheep","1000_1036" );
            stickerIds.put("worm_apple","1000_1011" );
            stickerIds.put("scul","1000_1013" );
            stickerIds.put("cat","1000_1042" );
            stickerIds.put("cactoos","1000_1005" );
            stickerIds.put("iceman","1000_1037" );
            stickerIds.put("ok","1000_1000" );
            stickerIds.put("hahaha","1000_1030" );
            stickerIds.put("wtf","1000_1024" );
            stickerIds.put("wow","1000_1001" );
            stickerIds.put("great","1000_1023" );
            stickerIds.put("of","1000_1010" );
            stickerIds.put("crash","1000_1031" );
            stickerIds.put("hello","1000_1014" );
            stickerIds.put("bye","1000_1015" );
            stickerIds.put("thanku","1000_1007" );
            stickerIds.put("callme","1000_1012" );
            stickerIds.put("callMe","1000_1012" );
            stickerIds.put("beer","1000_1039" );
            stickerIds.put("lips","1000_1018" );
            stickerIds.put("hearts","1000_1008" );
            stickerIds.put("box","1000_1026" );
            stickerIds.put("flower_stik","1000_1044" );
            stickerIds.put("clock","1000_1029" );
            stickerIds.put("cup","1000_1028" );
        }

        return stickerIds;
    }

    @Override
    protected Bitmap loadBitmap(Object data) {
        // The data's string form becomes the asset file name, so callers pass an asset id from the
        // map above.
        String pathD = ImageUtils.getStickersFolder(context) + "/" + data.toString() + ".png";
        InputStream  open = null;
        try {
            open = ZangiApplication.getInstance().getAssets().open(pathD);
        } catch (IOException e1) {
            // On a failed open the stack trace is printed and the decoder receives a null stream
            // instead of an exception reaching the caller.
            ThrowableExtension.printStackTrace(e1);
        }
        Bitmap bitmap = BitmapFactory.decodeStream(open);
        return bitmap;
    }

    /**
     * Reads only the image bounds from the same asset path as loadBitmap, so a row can be sized
     * before the full bitmap is decoded.
     */
    public int getImageHeight(Object data) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        String pathD = ImageUtils.getStickersFolder(context) + "/" + data.toString() + ".png";
        InputStream in = null;
        try {
            in = ZangiApplication.getInstance().getAssets().open(pathD);
        } catch (IOException e1) {
            ThrowableExtension.printStackTrace(e1);
        }
        BitmapFactory.decodeStream(in, null, options);
        return options.outHeight;
    }
}
