/*
 * Binds sticker messages into image views. Each bind first sizes the view to the fallback
 * resource's height and shows that resource, then reads the sticker file info from the message's
 * info string. A missing sticker file triggers a download request instead of a load. A present
 * file is shown from the cache or decoded on the app's main executor, and the view's height then
 * switches to the file's decoded height. loadBitmap receives the resolved file name as its key and
 * decodes that file from the sticker folder.
 */
package com.zalrebex.zangi.screens.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.services.impl.StickerServiceImpl;
import com.zalrebex.zangi.core.util.ImageUtils;

import java.io.File;

public class MessageImageLoader extends ImageLoader {

    public MessageImageLoader(Context context) {
        // Caching is switched on so a sticker already decoded for one row is reused when another
        // row shows it.
        super(context, true, false);
        setCacheEnabled(true);
    }

    /**
     * The progress bar is made visible before any early return and is hidden only on the path that
     * reaches the cache or load step.
     */
    @Override
    public void bindWithProgress(ProgressBar progressBar, Object data, ImageView imageView, int resId) {
        // Without a message, the placeholder bitmap wins over the resource; layout height is left
        // unchanged.
        if (data == null) {
            if (placeholderBitmap != null) {
                imageView.setImageBitmap(placeholderBitmap);
            } else {
                imageView.setImageResource(resId);
            }
            return;
        }
        progressBar.setVisibility(View.VISIBLE);
        ViewGroup.LayoutParams layoutParams = imageView.getLayoutParams();
        // The resource height is decoded from bounds only, so the row gets a stable size before
        // the real sticker is known.
        layoutParams.height = getResourceHeight(resId);
        imageView.setImageResource(resId);
        ZangiMessage msg = (ZangiMessage) data;
        String msgInfo = msg.getMsgInfo();
        StickerServiceImpl.StickerFileInfo stickerFileInfo = getStickerService().getDownloadState(msgInfo);
        File stickerFile = getStickerService().getStickerFile(stickerFileInfo.resolveFileName(true), context);
        // A zero-length file counts as missing, so a partly written download is requested again
        // instead of being decoded.
        boolean needDownload = !stickerFile.exists() || stickerFile.length() == 0L;

        // When this check is true the method returns with the resource image still shown and the
        // progress bar still visible.
        if (getStickerService().isStickerPackDownloaded(stickerFileInfo.resolveFileName(true))) {
            return;
        }

        if (needDownload) {
            // The first argument joins the pack id with the device density folder, so the request
            // targets the density-specific asset set.
            getStickerService().sendSticker(stickerFileInfo.getPackageId() + ImageUtils.getDensityFolder(context), stickerFileInfo.resolveFileName(true), msg.getMsgId());
            return;
        }

        Bitmap bitmap = null;
        if (imageCache != null) {
            // The cache key is the same resolved file name later passed to the load task.
            bitmap = imageCache.getBitmapFromCache(stickerFileInfo.resolveFileName(true));
        }
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
        } else if (shouldStartLoad(stickerFileInfo.resolveFileName(true), imageView, resId)) {
            final ImageLoadTask task = new ImageLoadTask(imageView, resId);
            AsyncDrawable drawable = new AsyncDrawable(resources, placeholderBitmap, task);
            imageView.setImageDrawable(drawable);
            task.executeOnExecutor(ZangiApplication.getMainExecutorService(), stickerFileInfo.resolveFileName(true));
        }
        progressBar.setVisibility(View.GONE);
        // Final height comes from the file's bounds, so a large sticker is not clipped to the
        // fallback resource's size.
        layoutParams.height = getFileHeight(stickerFile);
    }

    @Override
    public void bindImage(Object data, ImageView imageView, int resId) {
        if(data == null){
            if (placeholderBitmap != null) {
                imageView.setImageBitmap(placeholderBitmap);
            } else {
                imageView.setImageResource(resId);
            }
            return;
        }
        ViewGroup.LayoutParams layoutParams = imageView.getLayoutParams();
        layoutParams.height = getResourceHeight(resId);
        imageView.setImageResource(resId);
        ZangiMessage msg = (ZangiMessage) data;
        String msgInfo = msg.getMsgInfo();
        StickerServiceImpl.StickerFileInfo stickerFileInfo = getStickerService().getDownloadState(msgInfo);
        File stickerFile = getStickerService().getStickerFile(stickerFileInfo.resolveFileName(true), context);

        if (getStickerService().isStickerPackDownloaded(stickerFileInfo.resolveFileName(true))) {
            return;
        }

        if (!stickerFile.exists()) {
            getStickerService().sendSticker(stickerFileInfo.getPackageId() + ImageUtils.getDensityFolder(context), stickerFileInfo.resolveFileName(true), msg.getMsgId());
            return;
        }

        Bitmap bitmap = null;
        if (imageCache != null) {
            bitmap = imageCache.getBitmapFromCache(stickerFileInfo.resolveFileName(true));
        }
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
        } else if (shouldStartLoad(stickerFileInfo.resolveFileName(true), imageView, resId)) {
            final ImageLoadTask task = new ImageLoadTask(imageView, resId);
            AsyncDrawable drawable = new AsyncDrawable(resources, placeholderBitmap, task);
            imageView.setImageDrawable(drawable);
            task.executeOnExecutor(ZangiApplication.getMainExecutorService(), stickerFileInfo.resolveFileName(true));
        }

        layoutParams.height = getFileHeight(stickerFile);
    }

    @Override
    protected Bitmap loadBitmap(Object data) {
        // The data here is the resolved file name that the bind methods passed to the task, not
        // the message.
        File imageFile = getStickerService().getStickerFile(data.toString(), context);
        if (imageFile == null) {
            return null;
        }
        return BitmapFactory.decodeFile(imageFile.getAbsolutePath());
    }

    /**
     * Decodes bounds only, so no pixel memory is used; outHeight is -1 when the resource can't be
     * decoded.
     */
    public int getResourceHeight(int res) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(context.getResources(), res, options);
        return options.outHeight;
    }

    /**
     * Same bounds-only decode as getResourceHeight, applied to a file path.
     */
    public int getFileHeight(File file) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), options);
        return options.outHeight;
    }
}
