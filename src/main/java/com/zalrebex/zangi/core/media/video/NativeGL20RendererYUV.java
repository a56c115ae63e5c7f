/*
 * setFrame runs on the decoder's thread. It converts an I420 buffer to ARGB ints outside any lock,
 * copies them under the view's monitor into a bitmap that is reused while the size stays the same,
 * and then posts an invalidate. onDraw takes the same monitor, so it never draws a bitmap that is
 * only partly filled.
 */
package com.zalrebex.zangi.core.media.video;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

/** The far side's video in the call screen: shows the last I420 frame the VideoConsumer handed it, scaled to fit. */
public class NativeGL20RendererYUV extends View {
    private Bitmap frame;
    private final Rect dst = new Rect();

    public NativeGL20RendererYUV(Context context) {
        super(context);
    }

    public NativeGL20RendererYUV(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Takes a frame from the decoder's thread (Y plane, then U and V at quarter size) and redraws. */
    public void setFrame(byte[] yuv, int width, int height) {
        // A frame of 4x2 needs 4*2*3/2 = 12 bytes: 8 of Y, then 2 of U and 2 of V. A shorter
        // buffer, or a size of zero or less, is dropped and the old frame stays on screen.
        if (yuv == null || width <= 0 || height <= 0 || yuv.length < width * height * 3 / 2) {
            return;
        }
        int[] argb = new int[width * height];
        int uStart = width * height;
        int vStart = uStart + (width / 2) * (height / 2);
        for (int j = 0; j < height; j++) {
            for (int i = 0; i < width; i++) {
                int y = (yuv[j * width + i] & 0xff) - 16;
                // Each 2x2 block of pixels shares one U and one V sample. For width 4, pixel (i=3,
                // j=1) reads c = 0*2 + 3/2 = 1, so U is at 9 and V at 11.
                int c = (j / 2) * (width / 2) + i / 2;
                int u = (yuv[uStart + c] & 0xff) - 128;
                int v = (yuv[vStart + c] & 0xff) - 128;
                // The coefficients are fixed-point, and the shift by 10 divides by 1024. Y below
                // its offset counts as 0, and clamp keeps each channel within 0..255.
                int y1 = 1192 * Math.max(y, 0);
                int r = clamp((y1 + 1634 * v) >> 10);
                int g = clamp((y1 - 833 * v - 400 * u) >> 10);
                int b = clamp((y1 + 2066 * u) >> 10);
                argb[j * width + i] = 0xff000000 | (r << 16) | (g << 8) | b;
            }
        }
        synchronized (this) {
            // A new bitmap is made only on the first frame or on a size change.
            if (frame == null || frame.getWidth() != width || frame.getHeight() != height) {
                frame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            }
            frame.setPixels(argb, 0, width, 0, 0, width, height);
        }
        postInvalidate();
    }

    private static int clamp(int x) {
        return x < 0 ? 0 : (x > 255 ? 255 : x);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        synchronized (this) {
            if (frame == null) {
                return;
            }
            // The frame keeps its aspect ratio and is centered. For a 1080x1920 view and a 352x288
            // frame, scale = min(3.068, 6.667) = 3.068, so w = 1080, h = 883, left = 0 and top =
            // 518.
            float scale = Math.min(getWidth() / (float) frame.getWidth(), getHeight() / (float) frame.getHeight());
            int w = (int) (frame.getWidth() * scale);
            int h = (int) (frame.getHeight() * scale);
            int left = (getWidth() - w) / 2;
            int top = (getHeight() - h) / 2;
            dst.set(left, top, left + w, top + h);
            canvas.drawBitmap(frame, null, dst, null);
        }
    }
}
