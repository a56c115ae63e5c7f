/*
 * Builds a new 400 ms alpha animation from fully transparent to fully opaque.
 */
package com.zalrebex.zangi.screens

import android.view.animation.AlphaAnimation

internal object FadeInAnimationProvider : () -> AlphaAnimation {
    override fun invoke(): AlphaAnimation {
        return AlphaAnimation(0f, 1f).apply {
            duration = 400
        }
    }
}
