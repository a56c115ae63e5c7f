package com.zalrebex.zangi.screens.gifs

/** Broadcast action and extra key of "a GIF was picked for preview" (extra: the GiphyResult). */
object GifActions {
    @JvmStatic
    fun getGifSelectedAction(): String = GifAdapter.getPreviewBroadcastKey()

    @JvmStatic
    fun getGifExtraKey(): String = GifAdapter.getGifItemKey()
}
