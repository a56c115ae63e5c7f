package com.zalrebex.zangi.utils;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.view.View;

/** Animators the chat input uses. */
public final class AnimationUtils {
    private AnimationUtils() {
    }

    /** Scales the view (both axes) from one size to another. */
    public static ObjectAnimator createScaleAnimator(View view, float from, float to, long duration) {
        ObjectAnimator a = ObjectAnimator.ofPropertyValuesHolder(view,
                PropertyValuesHolder.ofFloat(View.SCALE_X, from, to),
                PropertyValuesHolder.ofFloat(View.SCALE_Y, from, to));
        a.setDuration(duration);
        return a;
    }
}
