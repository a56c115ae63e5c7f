/*
 * Produces rounded-corner message image thumbnails by message id. It prefers a JPEG stored in the
 * temp directory and otherwise asks the stored message for its thumbnail. Both paths crop with the
 * same sizes, fixed at construction from the screen's shorter side.
 */
package com.zalrebex.zangi.screens.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.services.impl.ZangiServiceImpl;
import com.zalrebex.zangi.core.util.ImageUtils;
import com.zalrebex.zangi.utils.DimenUtils;

import java.io.File;

public class MessageThumbnailLoader extends ImageLoader {

    private int cornerRadius;
    private final int smallWidth;
    private final int smallHeight;
    private final int thumbWidth;
    private final int thumbHeight;

    public MessageThumbnailLoader(Context context) {
        super(context, true, true);
        int[] size = DimenUtils.getScreenSize(context);
        // Width is 75% of the shorter screen side, and height is 11/16 of it with division first:
        // 1080 gives 810, then 810/16 = 50, so 550.
        this.thumbWidth = Math.min(size[0], size[1]) * 75 / 100;
        this.thumbHeight = this.thumbWidth / 16 * 11;
        // Width is 56% of the shorter side, and height is 16/12 of it with division first: 1080
        // gives 604, then 604/12 = 50, so 800.
        this.smallWidth = Math.min(size[0], size[1]) * 56 / 100;
        this.smallHeight = this.smallWidth / 12 * 16;
        this.cornerRadius = DimenUtils.dpToPx(12);
    }

    @Override
    protected Bitmap loadThumbnail(Object argument) {
        String messageId = (String) argument;
        File f = new File(ZangiServiceImpl.TEMP_DIR + messageId + ".jpg");
        if (f.exists()) {
            Bitmap bitmap = BitmapFactory.decodeFile(f.getAbsolutePath());
            return ImageUtils.cropRoundedRect(bitmap, thumbWidth, thumbHeight, smallWidth, smallHeight, cornerRadius);
        }
        ZangiMessage message = ZangiEngine.getInstance().getStorageService().getMessageById(messageId);
        if (message != null)
            return ImageUtils.cropRoundedRect(message.getThumbnail(context), thumbWidth, thumbHeight, smallWidth, smallHeight, cornerRadius);
        // Null when there is neither a temp file nor a stored message for the id.
        return null;
    }
}
