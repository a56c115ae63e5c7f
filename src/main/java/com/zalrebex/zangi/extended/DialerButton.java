/*
 * An ImageButton that gives press feedback with three alpha animations loaded once per instance. A
 * touch down sets the shared pressed flag and starts the down animation, whose end listener chains
 * the follow-up animation only while the flag is still set. Up, move, cancel and outside events
 * clear the flag and start the up animation. A scroll event clears the flag and stops any running
 * animation.
 */
package com.zalrebex.zangi.extended;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;

import com.simusamobi.voip.R;

public class DialerButton extends ImageButton {
	
	private boolean pressed = false;
	private Animation animDown;
	private Animation animUp;
	private Animation animUp1;

	public DialerButton(Context context) {
		super(context);
		initAnim();		
	}

	public DialerButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		initAnim();
	}

	public DialerButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initAnim();
	}
	
	private void initAnim(){
		animDown = AnimationUtils.loadAnimation(getContext(), R.anim.alpha_anim_down);
		animDown.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}
			@Override
			public void onAnimationRepeat(Animation animation) {
				// If the down animation repeats, the view's animation is cleared instead of
				// running again.
				DialerButton.this.clearAnimation();
			}
			@Override
			public void onAnimationEnd(Animation animation) {
				if (pressed){
					startAnimation(animUp1);
				}
			}
		});
		animUp = AnimationUtils.loadAnimation(getContext(), R.anim.alpha_anim_up);
		animUp1 = AnimationUtils.loadAnimation(getContext(), R.anim.alpha_anim_up_after_down);
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		// First finger
		case MotionEvent.ACTION_DOWN:
			pressed = true;
			startAnimation(animDown);						
			break;
		case MotionEvent.ACTION_UP:
		// Any move after the press counts as a release, so even a slight finger drift plays the up
		// animation.
		case MotionEvent.ACTION_MOVE:
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_OUTSIDE:
			pressed = false;
			startAnimation(animUp);
			break;
		case MotionEvent.ACTION_SCROLL:
			pressed = false;
			clearAnimation();
			break;
		}
		return super.dispatchTouchEvent(ev);
	}
}
