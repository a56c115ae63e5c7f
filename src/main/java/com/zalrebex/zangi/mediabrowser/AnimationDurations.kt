package com.zalrebex.zangi.mediabrowser

/**
 * Durations used for animations in application.
 */
object AnimationDurations {
    /**
     * Value is in milliseconds, the unit Android animations use.
     */
    val duration: Long = 200
}
