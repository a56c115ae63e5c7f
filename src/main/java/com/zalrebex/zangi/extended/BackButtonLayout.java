/*
 * A RelativeLayout whose touch dispatch checks the action of each event but takes no step in any
 * case. Every event therefore reaches the normal RelativeLayout dispatch unchanged.
 */
package com.zalrebex.zangi.extended;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

public class BackButtonLayout extends RelativeLayout {

	public BackButtonLayout(Context context) {
		super(context);
	}

	public BackButtonLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public BackButtonLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN: {
			break;
		}
		case MotionEvent.ACTION_MOVE: {
			break;
		}
		case MotionEvent.ACTION_UP: {
			break;
		}
		case MotionEvent.ACTION_CANCEL: {
			break;
		}
		case MotionEvent.ACTION_OUTSIDE: {
			break;
		}
		case MotionEvent.ACTION_POINTER_DOWN: {
			break;
		}
		case MotionEvent.ACTION_POINTER_UP: {
			break;
		}
		case MotionEvent.ACTION_HOVER_ENTER: {
			break;
		}
		case MotionEvent.ACTION_HOVER_EXIT: {
			break;
		}
		case MotionEvent.ACTION_HOVER_MOVE: {
			break;
		}
		case MotionEvent.ACTION_SCROLL: {
			break;
		}
		}
		// The return value comes solely from the superclass, so whether a touch is consumed
		// depends on the children and on this layout's own listeners.
		return super.dispatchTouchEvent(ev);
	}
}
