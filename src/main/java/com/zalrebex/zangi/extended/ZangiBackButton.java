/*
 * Image button that, when a touch is lifted, asks the current activity to handle a back key press.
 */
package com.zalrebex.zangi.extended;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.ImageButton;

import com.zalrebex.zangi.ZangiMainApplication;
import com.zalrebex.zangi.screens.BaseFragmentActivity;

public class ZangiBackButton extends ImageButton {

    public ZangiBackButton(Context context) {
        super(context);
    }

    public ZangiBackButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ZangiBackButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_UP:
                // ZangiMainApplication.getContext() must return a BaseFragmentActivity here, or
                // the cast throws ClassCastException.
                BaseFragmentActivity activity = (BaseFragmentActivity) ZangiMainApplication
                        .getContext();
                // The first argument carries the back key code; the KeyEvent itself has
                // KEYCODE_UNKNOWN.
                activity.processKeyDown(KeyEvent.KEYCODE_BACK,
                        new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_UNKNOWN));
                break;
            case MotionEvent.ACTION_SCROLL:

                break;
        }
        // Every touch, including the lift, still goes to the base class for normal pressed-state
        // handling.
        return super.dispatchTouchEvent(event);
    }
}
