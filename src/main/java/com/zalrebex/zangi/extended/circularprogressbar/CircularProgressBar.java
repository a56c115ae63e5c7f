/*
 * Draws a faint full circle as a track and a white arc over it, starting at the top, sized by
 * progress out of 100. setProgress clamps the value, cancels any running animation and starts a
 * 300 ms ValueAnimator from the current progress. Each frame stores the value, tells the listeners
 * and redraws. Listeners hear the start before the animator starts, and they hear the end with the
 * clamped target.
 */
package com.zalrebex.zangi.extended.circularprogressbar;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/** A ring that fills to a progress (0..100), animating to each new value; listeners follow the animation. */
public class CircularProgressBar extends View {
    private final Paint track = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint arc = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF box = new RectF();
    private final List<ProgressAnimationListener> listeners = new ArrayList<>();
    private float progress;
    private ValueAnimator animator;

    public CircularProgressBar(Context context) {
        this(context, null);
    }

    public CircularProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Both strokes are 3 dp wide, so at density 2 they are 6 px.
        float w = 3 * getResources().getDisplayMetrics().density;
        track.setStyle(Paint.Style.STROKE);
        track.setStrokeWidth(w);
        track.setColor(Color.argb(60, 255, 255, 255));
        arc.setStyle(Paint.Style.STROKE);
        arc.setStrokeWidth(w);
        arc.setColor(Color.WHITE);
    }

    public List<ProgressAnimationListener> getListeners() {
        return listeners;
    }

    public void addListener(ProgressAnimationListener l) {
        listeners.add(l);
    }

    public void removeListener(ProgressAnimationListener l) {
        listeners.remove(l);
    }

    public float getProgress() {
        return progress;
    }

    /** Animates to the new value (0..100). */
    public void setProgress(float value) {
        stopAnimation();
        // A value of 150 becomes 100, and -5 becomes 0.
        final float target = Math.max(0f, Math.min(100f, value));
        // Starts from the current value, which may be partway through an earlier animation, so a
        // new target carries on from there instead of jumping.
        animator = ValueAnimator.ofFloat(progress, target);
        animator.setDuration(300);
        animator.addUpdateListener(a -> {
            progress = (float) a.getAnimatedValue();
            // Iterates over a copy so a listener may add or remove listeners inside its callback
            // without disturbing the loop.
            for (ProgressAnimationListener l : new ArrayList<>(listeners)) l.onProgressChanged(progress);
            invalidate();
        });
        for (ProgressAnimationListener l : new ArrayList<>(listeners)) l.onAnimationStart(progress);
        animator.addListener(new android.animation.AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(android.animation.Animator animation) {
                for (ProgressAnimationListener l : new ArrayList<>(listeners)) l.onAnimationEnd(target);
            }
        });
        animator.start();
    }

    public void setProgress(int value) {
        setProgress((float) value);
    }

    public void stopAnimation() {
        if (animator != null) {
            // Removing the listeners before cancel keeps the cancelled animator from firing
            // onAnimationEnd. Listeners therefore hear only the end of an animation that ran to
            // completion.
            animator.removeAllListeners();
            animator.cancel();
            animator = null;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The stroke is drawn centred on the oval's edge, so insetting by the full stroke width
        // keeps it inside the view bounds.
        float inset = arc.getStrokeWidth();
        box.set(inset, inset, getWidth() - inset, getHeight() - inset);
        canvas.drawOval(box, track);
        // An angle of -90 degrees is the top. A progress of 25 sweeps 90 degrees clockwise to the
        // right-hand side.
        canvas.drawArc(box, -90, 360 * progress / 100f, false, arc);
    }
}
