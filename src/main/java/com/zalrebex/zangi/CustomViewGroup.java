/*
 * Turns raw touches on the mic button into record events for a single OnMicEventListener. Each
 * gesture starts at ACTION_DOWN, a move may end it early as a cancel or a lock, and ACTION_UP
 * reports a send only if neither happened; the finished flag allows one ending per gesture. The
 * scale and reset helpers animate the view and move the cancel layout back together with it.
 */
package com.zalrebex.zangi;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.airbnb.lottie.LottieAnimationView;

/**
 * The microphone button of the chat input. Pressing it starts a record (onTouchDown), releasing sends it (onTouchUp);
 * while held it can be dragged sideways to cancel (onCancelDrag) or up to lock the record (onLocked), after which the
 * lock view stops and sends it (onLockViewClick). Dragging is allowed only while canDrag().
 */
public class CustomViewGroup extends RelativeLayout {

    public interface OnMicEventListener {
        void onLocked();

        void onCancelDrag();

        void onTouchDown();

        void onTouchUp();

        void onLockViewClick(LottieAnimationView lockView);
    }

    private static final float SCALE_UP = 1.6f;
    private OnMicEventListener listener;
    private LottieAnimationView lockView;
    private View cancelLayout;
    private boolean canDrag = true;
    private boolean leftHanded;
    private boolean finished;
    private float downX, downY;

    public CustomViewGroup(Context context) {
        super(context);
    }

    public void setOnEventListener(OnMicEventListener listener) {
        this.listener = listener;
    }

    public void setLockView(LottieAnimationView lockView) {
        this.lockView = lockView;
        if (lockView != null) {
            // The click handler reads the lockView field when clicked, so it passes whichever view
            // was set last.
            lockView.setOnClickListener(v -> {
                if (listener != null) listener.onLockViewClick(this.lockView);
            });
        }
    }

    public void setCancelLayout(View cancelLayout) {
        this.cancelLayout = cancelLayout;
    }

    public View getCancelLayout() {
        return cancelLayout;
    }

    public void setLeftHanded(boolean leftHanded) {
        this.leftHanded = leftHanded;
    }

    public boolean canDrag() {
        return canDrag;
    }

    public boolean getCanDrag() {
        return canDrag;
    }

    public void setCanDrag(boolean canDrag) {
        this.canDrag = canDrag;
    }

    public void scaleUpMicLayout() {
        animate().scaleX(SCALE_UP).scaleY(SCALE_UP).setDuration(150).start();
    }

    public void scaleDownMicLayout() {
        // This also undoes any drag offset, which scaleUpMicLayout leaves in place.
        animate().scaleX(1f).scaleY(1f).translationX(0f).translationY(0f).setDuration(150).start();
        if (cancelLayout != null) cancelLayout.setTranslationX(0f);
    }

    /** Back to rest: no drag, normal size, dragging allowed. */
    public void reset() {
        // Running animations are stopped first, or one could overwrite the values set here.
        animate().cancel();
        setScaleX(1f);
        setScaleY(1f);
        setTranslationX(0f);
        setTranslationY(0f);
        if (cancelLayout != null) cancelLayout.setTranslationX(0f);
        canDrag = true;
        finished = false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Claims every touch from the children, so all gestures reach onTouchEvent.
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The drag threshold is 90 dp in pixels, e.g. 180 px at density 2.0.
        float limit = 90 * getResources().getDisplayMetrics().density;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getRawX();
                downY = event.getRawY();
                finished = false;
                // Stops an ancestor such as a scrolling list from taking over the gesture
                // mid-drag.
                if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
                if (listener != null) listener.onTouchDown();
                return true;
            case MotionEvent.ACTION_MOVE:
                // After a cancel or lock, or while dragging is off, moves are swallowed; release
                // still reports a send when nothing else ended the gesture.
                if (finished || !canDrag) return true;
                float dx = event.getRawX() - downX;
                float dy = event.getRawY() - downY;
                // Only drags toward the cancel side count, leftward for right-handed and rightward
                // for left-handed; the other direction clamps to 0.
                float side = leftHanded ? Math.max(0f, dx) : Math.min(0f, dx);
                // Sideways wins when it is larger than vertical: dx -200, dy -30 at density 2
                // moves the button 200 px left and the cancel layout 100, passing the 180 px limit
                // and cancelling.
                if (Math.abs(side) > Math.abs(dy)) {
                    setTranslationX(side);
                    if (cancelLayout != null) cancelLayout.setTranslationX(side / 2);
                    if (Math.abs(side) > limit) {
                        finished = true;
                        if (listener != null) listener.onCancelDrag();
                    }
                } else if (dy < 0) {
                    setTranslationY(dy);
                    if (-dy > limit) {
                        finished = true;
                        setTranslationY(0f);
                        if (listener != null) listener.onLocked();
                    }
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Skipped when the gesture already ended as a cancel or lock, so those never also
                // send.
                if (!finished && listener != null) listener.onTouchUp();
                finished = true;
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }
}
