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
