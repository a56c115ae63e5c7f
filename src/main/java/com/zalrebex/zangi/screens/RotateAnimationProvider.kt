/*
 * Builds a new 400 ms rotation from 0 to 135 degrees around the view's center.
 */
package com.zalrebex.zangi.screens

import android.view.animation.Animation
import android.view.animation.RotateAnimation

internal object RotateAnimationProvider : () -> RotateAnimation {
    override fun invoke(): RotateAnimation {
        return RotateAnimation(
            0f, 135f,
            Animation.RELATIVE_TO_SELF, 0.5f,
            Animation.RELATIVE_TO_SELF, 0.5f
        ).apply {
            duration = 400
            // The view keeps its 135-degree end angle after the animation finishes.
            fillAfter = true
        }
    }
}
