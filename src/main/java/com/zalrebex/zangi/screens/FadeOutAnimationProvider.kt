/*
 * Builds a new 400 ms alpha animation from fully opaque to fully transparent.
 */
package com.zalrebex.zangi.screens

import android.view.animation.AlphaAnimation

internal object FadeOutAnimationProvider : () -> AlphaAnimation {
    override fun invoke(): AlphaAnimation {
        return AlphaAnimation(1f, 0f).apply {
            duration = 400
        }
    }
}
