package com.zalrebex.zangi.extended;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/** A LinearLayout that tells when the soft keyboard shows or hides (its height shrinks or grows by a lot). */
public class SoftKeyboardHandledLinearLayout extends LinearLayout {

    public interface KeyboardVisibilityListener {
        void onKeyboardShown();

        void onKeyboardHidden();
    }

    private KeyboardVisibilityListener listener;
    private boolean keyboardShown;
    /** How much the keyboard took from this layout's height, in pixels (0 while hidden). */
    public int delta;
    private final int threshold;

    public SoftKeyboardHandledLinearLayout(Context context) {
        this(context, null);
    }

    public SoftKeyboardHandledLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        threshold = (int) (100 * getResources().getDisplayMetrics().density);
    }

    public void setOnSoftKeyboardVisibilityChangeListener(KeyboardVisibilityListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (oldh == 0 || listener == null) return;
        if (!keyboardShown && oldh - h > threshold) {
            keyboardShown = true;
            delta = oldh - h;
            listener.onKeyboardShown();
        } else if (keyboardShown && h - oldh > threshold) {
            keyboardShown = false;
            listener.onKeyboardHidden();
        }
    }
}
