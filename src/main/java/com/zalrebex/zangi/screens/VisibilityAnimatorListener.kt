/*
 * Animator listener that swaps two views. When showing the front, it reveals and raises the front
 * view and hides the back one at the start. Otherwise it swaps them back only at the end.
 */
package com.zalrebex.zangi.screens

import android.view.View

class VisibilityAnimatorListener(
    private val showFront: Boolean,
    private val frontView: View?,
    private val backView: View?
) : android.animation.Animator.AnimatorListener {
    
    override fun onAnimationStart(animation: android.animation.Animator) {
        if (showFront) {
            frontView!!.visibility = View.VISIBLE
            frontView.bringToFront()
            backView!!.visibility = View.GONE
        }
    }

    override fun onAnimationEnd(animation: android.animation.Animator) {
        if (!showFront) {
            frontView!!.visibility = View.GONE
            backView!!.visibility = View.VISIBLE
        }
    }

    /**
     * The framework also calls onAnimationEnd after a cancel, so a cancelled hide still completes
     * the swap.
     */
    override fun onAnimationCancel(animation: android.animation.Animator) {}
    override fun onAnimationRepeat(animation: android.animation.Animator) {}
}
