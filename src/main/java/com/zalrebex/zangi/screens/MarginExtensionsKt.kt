/*
 * Extensions for setting start and end margins on MarginLayoutParams: from API 17 they set
 * marginStart/marginEnd, and on older versions they set leftMargin/rightMargin instead. The
 * getters read marginStart/marginEnd directly.
 */
package com.zalrebex.zangi.screens

import android.os.Build
import android.view.ViewGroup

fun ViewGroup.MarginLayoutParams.setEndMargin(rightMargin: Int) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
        marginEnd = rightMargin
    } else {
        this.rightMargin = rightMargin
    }
}

var ViewGroup.MarginLayoutParams.startMargin: Int
    get() = marginStart
    set(value) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            marginStart = value
        } else {
            leftMargin = value
        }
    }

var ViewGroup.MarginLayoutParams.endMargin: Int
    get() = marginEnd
    /**
     * The JvmName is needed because this setter would otherwise compile to the same JVM signature
     * as the setEndMargin function above.
     */
    @JvmName("assignEndMargin") set(value) = setEndMargin(value)
