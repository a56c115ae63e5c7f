package com.zalrebex.zangi.core.gif

/** The GIF web API: search and look-up by id; completions run on the main thread, null on failure. */
interface GiphyApi {
    fun searchGifs(text: String, skip: Int, completion: (List<GiphyResult>?) -> Unit)
    fun getGifById(id: String, completion: (GiphyResult?) -> Unit)
}
