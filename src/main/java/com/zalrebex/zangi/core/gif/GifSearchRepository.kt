/*
 * Forwards GIF search and lookup by id to a GiphyRepository, handing each result to the caller's
 * completion unchanged.
 */
package com.zalrebex.zangi.core.gif

class GifSearchRepository : GifSearchProvider {

    private var api: GiphyApi? = GiphyRepository()

    override fun searchGifs(text: String, skip: Int, completion: (List<GiphyResult>?) -> Unit) {
        api?.searchGifs(text, skip) { result ->
            completion.invoke(result)
        }
    }

    fun getGif(id: String, completion: (GiphyResult?) -> Unit) {
        api?.getGifById(id) {giphyResult ->
            completion.invoke(giphyResult)
        }
    }
}
