package com.zalrebex.zangi.mediabrowser

import android.widget.ImageView

/**
 * Interface which uses to make communication between fragment which shows image preview.
 */
interface ImagePreviewHost {

    /***
     * Resets the image preview.
     */
    fun resetImagePreview()

    /**
     * It returns [ImageView] instance of the current thumbview.
     */
    fun getCurrentThumbView(): ImageView?

    /**
     * Closes image preview.
     */
    fun closeImagePreview(closeDown: Boolean)
}
