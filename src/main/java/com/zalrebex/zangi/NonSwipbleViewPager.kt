/*
 * A ViewPager whose finger swiping can be switched off while pages stay reachable from code, and
 * which fans one page-change listener out to many. When enable is false, both touch hooks return
 * false, so the pager neither takes gestures from its children nor scrolls. The first
 * addOnPageChangeListener call installs a single forwarding listener, and later calls only append
 * to the list that listener reads.
 */
package com.zalrebex.zangi

import android.content.Context
import android.support.v4.view.ViewPager
import android.util.AttributeSet
import android.view.MotionEvent

class NonSwipbleViewPager : ViewPager {
    private var enable = true
    private val pageChangeListeners = ArrayList<ViewPager.OnPageChangeListener>()

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    override fun onInterceptTouchEvent(event: MotionEvent): Boolean {
        // Returning false here leaves the gesture to the child views instead of starting a page
        // drag.
        return if (enable) {
            super.onInterceptTouchEvent(event)
        } else {
            false
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        return if (enable) {
            super.onTouchEvent(event)
        } else {
            false
        }
    }

    fun enableScrollLeftRight(enable: Boolean) {
        this.enable = enable
    }

    // r7's ViewPager holds one listener; the screens add several
    fun addOnPageChangeListener(listener: ViewPager.OnPageChangeListener) {
        if (pageChangeListeners.isEmpty()) {
            setOnPageChangeListener(object : ViewPager.OnPageChangeListener {
                override fun onPageScrolled(position: Int, offset: Float, offsetPixels: Int) {
                    // Iterates a copy, so a listener added from inside a callback does not disturb
                    // the running loop.
                    pageChangeListeners.toList().forEach { it.onPageScrolled(position, offset, offsetPixels) }
                }

                override fun onPageSelected(position: Int) {
                    pageChangeListeners.toList().forEach { it.onPageSelected(position) }
                }

                override fun onPageScrollStateChanged(state: Int) {
                    pageChangeListeners.toList().forEach { it.onPageScrollStateChanged(state) }
                }
            })
        }
        pageChangeListeners.add(listener)
    }
}
