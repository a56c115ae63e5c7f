/*
 * Provides an overlay view that shows either one freehand stroke or one line of text. Touch
 * handling calls touch_start, touch_move and touch_up in that order to build a smoothed path, and
 * touch_up hands back the view's own path object. drawByPath replays a saved path at a given
 * scale, and the static drawByCanvasOnBitmap draws a list of DrawingAction strokes onto a bitmap.
 */
package com.zalrebex.zangi.screens.sms.gallery.imageedit;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Build;
import android.text.TextPaint;
import android.view.View;
import android.view.ViewGroup;

import com.zalrebex.zangi.utils.DimenUtils;
import com.simusamobi.voip.R;

import java.util.List;

public class DrawingImageView extends View {
    private static final String TAG = "myLogs";
    private static final float TOUCH_TOLERANCE = 4;
    private PathParcelable mPath;
    private Paint mPaint;
    private float mX, mY;
    private TextPaint textPaint = null;
    private String text;

    public DrawingImageView(Context c, int color, float width, ViewGroup.LayoutParams params) {
        super(c);
        mPath = new PathParcelable();
        mPaint = getPaint(c);
        mPaint.setColor(color);
        mPaint.setStrokeWidth(width);
        this.setLayoutParams(params);
    }

    /**
     * The given Paint is kept by reference, so the stroke-width change in drawByPath also affects
     * anyone else holding it.
     */
    public DrawingImageView(Context c, Paint paint, ViewGroup.LayoutParams params) {
        super(c);
        mPath = new PathParcelable();
        mPaint = paint;
        this.setLayoutParams(params);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Text mode takes over while textPaint is set, and the text is always drawn at (100, 100).
        if (textPaint == null) {
            canvas.drawPath(mPath, mPaint);
        } else {
            canvas.drawText(text, 100, 100, textPaint);
        }
    }

    @Override
    public void invalidate() {
        super.invalidate();
    }

    public void touch_start(float x, float y) {
        // Clearing textPaint switches the view back to path mode.
        textPaint = null;
        mPath.moveTo(x, y);
        mX = x;
        mY = y;
        invalidate();
    }

    public void touch_move(float x, float y) {
        float dx = Math.abs(x - mX);
        float dy = Math.abs(y - mY);
        // Moves under 4 px on both axes are skipped. Otherwise the last point becomes a control
        // point and the curve ends at the midpoint: from (10, 10) to (13, 20) draws a quad ending
        // at (11.5, 15).
        if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) {
            mPath.quadTo(mX, mY, (x + mX) / 2, (y + mY) / 2);
            mX = x;
            mY = y;
            invalidate();
        }
    }

    public PathParcelable touch_up() {
        // The curve stops at a midpoint, so this line reaches the last accepted point.
        mPath.lineTo(mX, mY);
        invalidate();
        return mPath;
    }

    public void drawByPath(PathParcelable path, float scale) {
        Matrix matrix = new Matrix();
        matrix.setScale(scale, scale);
        // The stroke width is multiplied on each call, so two calls at scale 2 widen it fourfold.
        mPaint.setStrokeWidth(mPaint.getStrokeWidth() * scale);
        mPath.addPath(path, matrix);
        invalidate();
    }

    public void drawText(String text, TextPaint textPaint) {
        this.textPaint = textPaint;
        this.text = text;
        invalidate();
    }

    /**
     * The default brush is a 25dp round stroke in stroke_blue; callers override its color and
     * width.
     */
    public static Paint getPaint(Context context) {
        Paint mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setDither(true);
        int color = 0;
        if (Build.VERSION.SDK_INT >= 23) {
            color = context.getColor(R.color.stroke_blue);
        } else {
            color = context.getResources().getColor(R.color.stroke_blue);
        }
        mPaint.setColor(color);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setStrokeWidth(DimenUtils.dpToPx(25));
        return mPaint;
    }

    public static TextPaint getTextPaint(Context context) {
        TextPaint textPaint = new TextPaint();
        int color = 0;
        if (Build.VERSION.SDK_INT >= 23) {
            color = context.getColor(R.color.stroke_blue);
        } else {
            color = context.getResources().getColor(R.color.stroke_blue);
        }
        textPaint.setColor(color);
        textPaint.setTextSize(DimenUtils.dpToPx(10));
        return textPaint;
    }

    public static Bitmap drawByCanvasOnBitmap(Context context, Bitmap bitmap, List<DrawingAction> actions) {
        // Canvas needs a mutable bitmap, which is drawn on in place and returned.
        Canvas canvas = new Canvas(bitmap);
        // Every action is drawn as a stroked path; type and text are not read here.
        for (DrawingAction action : actions) {
            Matrix matrix = new Matrix();
            Paint paint = DrawingImageView.getPaint(context);
            // scale the recorded path from the view height to the bitmap height
            float scale = (float) bitmap.getHeight() / (float) action.height;
            // For a stroke recorded in an 800 px tall view and drawn on a 1600 px bitmap, scale is
            // 2 and a 20 px stroke becomes 40 px. The same factor is used on both axes, so width
            // is not consulted.
            matrix.setScale(scale, scale);
            paint.setColor(action.color);
            paint.setStrokeWidth(action.strokeWidth);
            paint.setStrokeWidth(paint.getStrokeWidth() * scale);
            Path path = new Path();
            path.addPath(action.path, matrix);
            canvas.drawPath(path, paint);
        }
        return bitmap;
    }
}
