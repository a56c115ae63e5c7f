package com.zalrebex.zangi.mediabrowser

import android.view.View

/**
 * Pages in [-1,0] slide normally. A page in (0,1] is held in place by translationX while it fades
 * and shrinks toward MIN_SCALE.
 */
class ZoomPageTransformer : ViewPagerWithTouchListener.PageTransformer {

    override fun transformPage(view: View, position: Float) {
        val pageWidth = view.width

        when {
            position < -1 -> { // [-Infinity,-1)
                // This page is way off-screen to the left.
                view.alpha = 0f
            }
            position <= 0 -> // [-1,0]
            {
                // Use the default slide transition when
                // moving to the left page
                view.alpha = 1f
                view.translationX = 0f
                view.scaleX = 1f
                view.scaleY = 1f
            }
            position <= 1 -> // (0,1]
            {
                // Fade the page out.
                view.alpha = 1 - position

                // Counteract the default slide transition
                view.translationX = pageWidth * -position

                // Scale the page down (between MIN_SCALE and 1)
                val scaleFactor = (MIN_SCALE + (1 - MIN_SCALE) * (1 - Math.abs(position)))
                // For example, at position 0.5 the alpha is 0.5 and the scale is 0.75 + 0.25 * 0.5
                // = 0.875.
                view.scaleX = scaleFactor
                view.scaleY = scaleFactor
            }
            else -> { // (1,+Infinity]
                // This page is way off-screen to the right.
                view.alpha = 0f
            }
        }
    }


    companion object {
        private val MIN_SCALE = 0.75f
    }
}
