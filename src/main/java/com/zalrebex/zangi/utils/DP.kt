package com.zalrebex.zangi.utils

/** A size in dp as pixels: `16.DP`. */
val Int.DP: Int
    get() = DimenUtils.dpToPx(this)
