/*
 * A Button that sets fixed gray colors and a text size of 16, then gives touch feedback through
 * three alpha animations loaded once per instance. A press sets the shared pressed flag and starts
 * the down animation. Release or cancel clears the flag and starts the up animation. When the down
 * animation ends, its listener chains the follow-up animation only if the finger is still down.
 */
package com.zalrebex.zangi.extended;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;

import com.simusamobi.voip.R;

public class ApplicationButton extends Button {
	
	private Animation animDown;
	private Animation animUp;
	private Animation animUp1;
	
	private Resources resources;
	
	/**
	 * Written by dispatchTouchEvent and read by the down animation's end listener, so the chained
	 * animation runs only while a press is held.
	 */
	private boolean pressed = false;

	public ApplicationButton(Context context) {
		super(context);
		resources = context.getResources();
		initAnim();
	}

	public ApplicationButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		resources = context.getResources();
		initAnim();
	}

	public ApplicationButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		resources = context.getResources();
		initAnim();
	}
	
	private void initAnim(){
		// These calls come after the superclass constructor has applied XML attributes, so they
		// replace any background, text color or size given in layout XML.
		this.setBackgroundColor(resources.getColor(R.color.color_dark_gray));
		this.setTextColor(resources.getColor(R.color.color_light_gray));
		this.setTextSize(16.0f);
		
		animDown = AnimationUtils.loadAnimation(getContext(), R.anim.alpha_anim_down);
		animDown.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {				
			}
			@Override
			public void onAnimationRepeat(Animation animation) {				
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
		if (ev.getAction() ==  MotionEvent.ACTION_DOWN) {
            pressed = true;
            startAnimation(animDown);						
		} else if (ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent.ACTION_CANCEL){
			pressed = false;
			startAnimation(animUp);
		}
		// The animations are feedback only, and the event still reaches Button, so clicks keep
		// working.
		return super.dispatchTouchEvent(ev);
	}
}
