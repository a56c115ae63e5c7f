/*
 * An EditText that reports the Back key, seen before the input method handles it, to a listener
 * along with the current text.
 */
package com.zalrebex.zangi.extended;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

public class EditTextBack extends EditText {
	private OnImeBackListener mOnImeBack;

	public EditTextBack(Context context) {
		super(context);
	}

	public EditTextBack(Context contex, AttributeSet attrs, int defStyle) {
		super(contex, attrs, defStyle);
	}

	public EditTextBack(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onKeyPreIme(int keyCode, KeyEvent event) {
		// Only the key release triggers the callback, so one Back press gives one call. With no
		// listener set, nothing is reported.
		if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && mOnImeBack != null) {
			mOnImeBack.onImeBack(this, this.getText().toString());
		}
		return super.dispatchKeyEvent(event);
	}

	public void setOnEditTextImeBackListener(OnImeBackListener listener) {
		this.mOnImeBack = listener;
	}

	public interface OnImeBackListener {
		public void onImeBack(EditTextBack ctrl, String text);
	}
}
