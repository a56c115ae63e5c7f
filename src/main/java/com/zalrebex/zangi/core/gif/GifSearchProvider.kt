package com.zalrebex.zangi.core.gif

/** Searches GIFs by text, page offset skip. */
interface GifSearchProvider {
    fun searchGifs(text: String, skip: Int, completion: (List<GiphyResult>?) -> Unit)
}
