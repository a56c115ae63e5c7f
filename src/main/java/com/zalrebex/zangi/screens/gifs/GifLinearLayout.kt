/*
 * Wraps a horizontal RecyclerView of GIFs and registers itself as the adapter's listener. Through
 * it the adapter asks for further pages via updateSearch and reports long presses, which are
 * rebroadcast as a GIF-selected intent. Callers set the text, then call update to restart from
 * offset 0.
 */
package com.zalrebex.zangi.screens.gifs

import android.content.Context
import android.content.Intent
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.widget.LinearLayout
import com.zalrebex.zangi.core.gif.GifSearchRepository
import com.zalrebex.zangi.core.gif.GiphyResult

/** The horizontal GIF strip above the chat input: shows GIFs found for the typed text (trending when empty). */
class GifLinearLayout(context: Context) : LinearLayout(context), GifAdapter.GifActionListener {
    private val repository = GifSearchRepository()
    private val adapter = GifAdapter(ArrayList(), context)
    private var searchedText = ""

    init {
        orientation = HORIZONTAL
        tag = 0
        val list = RecyclerView(context)
        list.layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        list.adapter = adapter
        adapter.listener = this
        addView(list, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
    }

    fun setSearchedText(text: String) {
        searchedText = text
    }

    /** Searches again from the first page. */
    fun update() {
        adapter.clearGifs()
        updateSearch(0)
    }

    override fun updateSearch(offset: Int) {
        // The text is captured before the request. A null result, or one arriving after the text
        // has changed, is dropped, so GIFs from an older search are never appended.
        val text = searchedText
        adapter.setRequestedOffset(offset)
        repository.searchGifs(text, offset) { result ->
            if (text == searchedText && result != null) {
                // The adapter's offset advances only when a page is actually appended, while
                // setRequestedOffset records the request at once.
                adapter.offset = offset
                adapter.appendGifs(result)
            }
        }
    }

    override fun onGifLongPress(giphy: GiphyResult) {
        context.sendBroadcast(Intent(GifActions.getGifSelectedAction()).putExtra(GifActions.getGifExtraKey(), giphy))
    }
}
