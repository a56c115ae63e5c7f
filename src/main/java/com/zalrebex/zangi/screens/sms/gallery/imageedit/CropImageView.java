/*
 * Shows a bitmap fitted to the view and, while crop mode is on, a frame held in view coordinates
 * that the finger moves or resizes inside the picture's on-screen bounds. getImageBounds() turns
 * the stored bitmap's shown size into those bounds. setCropEnabled() starts the frame from them,
 * touch handling keeps the frame within them, and getCroppedBitmap() uses them to scale the frame
 * back to bitmap pixels.
 */
package com.zalrebex.zangi.screens.sms.gallery.imageedit;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * Shows the picture being edited (turned by the editor's rotation) and, in crop mode, a frame whose
 * edges and corners follow the finger; getCroppedBitmap() cuts the framed part out of the picture.
 */
public class CropImageView extends ImageView {
    private Bitmap bitmap;
    private boolean cropping;
    /**
     * The frame is in view pixels, and getCroppedBitmap converts it to bitmap pixels.
     */
    private final RectF frame = new RectF();
    private final Paint framePaint = new Paint();
    private final Paint shadePaint = new Paint();
    private float lastX, lastY;
    // which frame edges the finger drags: left, top, right, bottom
    private boolean dragL, dragT, dragR, dragB;

    public CropImageView(Context context) {
        this(context, null);
    }

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.FIT_CENTER);
        framePaint.setColor(Color.WHITE);
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setStrokeWidth(4);
        shadePaint.setColor(0x88000000);
    }

    /** Shows the bitmap turned clockwise by the angle (a multiple of 90 degrees). */
    public void setRotatedBitmap(Bitmap source, int angle) {
        if (source == null) return;
        // Only a turn that is not a whole circle makes a new bitmap: 90 swaps width and height,
        // while 0 or 360 keeps the source object.
        if (angle % 360 != 0) {
            Matrix m = new Matrix();
            m.postRotate(angle);
            source = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), m, true);
        }
        bitmap = source;
        setImageBitmap(source);
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    /** The part of the view the picture covers. */
    public RectF getImageBounds() {
        RectF r = new RectF();
        if (getDrawable() != null) {
            r.set(0, 0, getDrawable().getIntrinsicWidth(), getDrawable().getIntrinsicHeight());
            // Applies the scale and centring of FIT_CENTER, then the padding, which gives view
            // coordinates; with no drawable the rect stays empty.
            getImageMatrix().mapRect(r);
            r.offset(getPaddingLeft(), getPaddingTop());
        }
        return r;
    }

    public void setCropEnabled(boolean enabled) {
        cropping = enabled;
        // Each enabling restarts the frame as the whole visible picture.
        if (enabled) frame.set(getImageBounds());
        invalidate();
    }

    public boolean isCropEnabled() {
        return cropping;
    }

    /** The framed part of the picture, or the whole picture when not cropping. */
    public Bitmap getCroppedBitmap() {
        if (bitmap == null || !cropping) return bitmap;
        RectF image = getImageBounds();
        if (image.width() <= 0 || image.height() <= 0) return bitmap;
        // These are bitmap pixels per view pixel. For example, a 1000x500 bitmap shown at 400x200
        // from (0,100) and framed from (40,150) at 200x100 has a scale of 2.5, giving x=100,
        // y=125, w=500, h=250.
        float sx = bitmap.getWidth() / image.width(), sy = bitmap.getHeight() / image.height();
        int x = clamp((int) ((frame.left - image.left) * sx), 0, bitmap.getWidth() - 1);
        int y = clamp((int) ((frame.top - image.top) * sy), 0, bitmap.getHeight() - 1);
        // Width and height are at least 1 pixel and never run past the bitmap edge from x or y, so
        // createBitmap gets a valid region.
        int w = clamp((int) (frame.width() * sx), 1, bitmap.getWidth() - x);
        int h = clamp((int) (frame.height() * sy), 1, bitmap.getHeight() - y);
        return Bitmap.createBitmap(bitmap, x, y, w, h);
    }

    private static int clamp(int v, int min, int max) {
        return Math.max(min, Math.min(max, v));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!cropping) return;
        // The top and bottom strips span the full width, and the left and right strips only the
        // frame's height, so the shade never overlaps.
        canvas.drawRect(0, 0, getWidth(), frame.top, shadePaint);
        canvas.drawRect(0, frame.bottom, getWidth(), getHeight(), shadePaint);
        canvas.drawRect(0, frame.top, frame.left, frame.bottom, shadePaint);
        canvas.drawRect(frame.right, frame.top, getWidth(), frame.bottom, shadePaint);
        canvas.drawRect(frame, framePaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!cropping) return super.onTouchEvent(event);
        float x = event.getX(), y = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // An edge is grabbed within a quarter of the frame's larger side, which is 100 px
                // for a 400x200 frame. Left beats right and top beats bottom when both are near,
                // and a corner grabs two edges.
                float near = Math.max(frame.width(), frame.height()) / 4;
                dragL = Math.abs(x - frame.left) < near;
                dragR = !dragL && Math.abs(x - frame.right) < near;
                dragT = Math.abs(y - frame.top) < near;
                dragB = !dragT && Math.abs(y - frame.bottom) < near;
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = x - lastX, dy = y - lastY;
                RectF image = getImageBounds();
                float min = 48;
                if (!dragL && !dragR && !dragT && !dragB) {
                    // move the whole frame, kept inside the picture
                    dx = Math.max(image.left - frame.left, Math.min(image.right - frame.right, dx));
                    dy = Math.max(image.top - frame.top, Math.min(image.bottom - frame.bottom, dy));
                    frame.offset(dx, dy);
                } else {
                    // Each dragged edge stays inside the picture and at least min pixels from its
                    // opposite edge.
                    if (dragL) frame.left = Math.max(image.left, Math.min(frame.right - min, frame.left + dx));
                    if (dragR) frame.right = Math.min(image.right, Math.max(frame.left + min, frame.right + dx));
                    if (dragT) frame.top = Math.max(image.top, Math.min(frame.bottom - min, frame.top + dy));
                    if (dragB) frame.bottom = Math.min(image.bottom, Math.max(frame.top + min, frame.bottom + dy));
                }
                invalidate();
                break;
        }
        // The position is stored on every event, DOWN included, so the first move's delta starts
        // at the press.
        lastX = x;
        lastY = y;
        // Consuming every event while cropping keeps MOVE events coming to this view.
        return true;
    }
}
