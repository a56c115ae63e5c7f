/*
 * An AppCompatEditText whose typing can be switched off and back on by removing and restoring its
 * key listener.
 */
package com.zalrebex.zangi.extended;

import android.content.Context;
import android.support.v7.widget.AppCompatEditText;
import android.text.method.KeyListener;
import android.util.AttributeSet;

public class CustomEditText extends AppCompatEditText {

	/**
	 * Field initializers run after the superclass constructor, so this holds the listener set up
	 * there, and enableInput(true) puts it back.
	 */
	private KeyListener keyListener = getKeyListener();

	public CustomEditText(Context context) {
		super(context);
	}

	public CustomEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CustomEditText(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public void enableInput(boolean enable) {
		if (enable) {
			setKeyListener(keyListener);
		} else {
			setKeyListener(null);
		}
	}

	public boolean isInputEnabled() {
		return getKeyListener() != null;
	}
}
