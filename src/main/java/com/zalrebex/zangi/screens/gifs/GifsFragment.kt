/*
 * The GIF to show is set through setGif or setGiphyResult before the view is built, or else read
 * from the "giphyResult" argument. onCreateView builds the whole screen in code: a dimmed
 * backdrop, the image filling it, and Close and Send buttons at the bottom centre. Both buttons
 * end in close(). Send first passes the GIF, with the current conversation's jid and group flag,
 * to the messaging service's updateMessageStatus.
 */
package com.zalrebex.zangi.screens.gifs

import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import com.facebook.drawee.view.SimpleDraweeView
import com.zalrebex.zangi.NotificationEngine
import com.zalrebex.zangi.core.gif.GiphyResult
import com.zalrebex.zangi.screens.BaseScreenFragment
import com.simusamobi.voip.R
import java.io.File

/** Full-screen preview of one GIF, with Send (to the open conversation) and Close. */
class GifsFragment : BaseScreenFragment() {

    /**
     * onGiphyLongPress has an empty default body, so an implementer only has to supply
     * onGifsClosed.
     */
    interface GifCallback {
        fun onGifsClosed()
        fun onGiphyLongPress(res: GiphyResult) {}
    }

    private var callback: GifCallback? = null
    private var gif: GiphyResult? = null

    fun setCallback(callback: GifCallback?) {
        this.callback = callback
    }

    fun setGif(gif: GiphyResult?) {
        this.gif = gif
    }

    /**
     * Has the same effect as setGif; whichever runs last decides the GIF.
     */
    fun setGiphyResult(gif: GiphyResult?) {
        this.gif = gif
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val ctx = inflater.context
        // A GIF set before the view is built wins; the argument is read only when none was set.
        if (gif == null) gif = arguments?.getSerializable("giphyResult") as? GiphyResult
        val root = FrameLayout(ctx)
        root.setBackgroundColor(Color.argb(200, 0, 0, 0))
        // A clickable root takes the touches on the backdrop, so they do not reach the views
        // beneath.
        root.isClickable = true
        val image = SimpleDraweeView(ctx)
        gif?.let { g ->
            val local = g.urlGif?.let { File(it) }
            // urlGif is first tried as a local file path; if no such file exists, it is parsed as
            // a URI instead, falling back to urlThumb and then to an empty string when both are
            // null.
            image.setImageURI(if (local != null && local.exists()) Uri.fromFile(local) else Uri.parse(g.urlGif ?: g.urlThumb ?: ""))
        }
        root.addView(image, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER))
        val buttons = LinearLayout(ctx)
        val close = Button(ctx)
        close.id = R.id.gif_close_button
        close.setText(R.string.cancel)
        close.setOnClickListener { close() }
        val send = Button(ctx)
        send.id = R.id.gif_send_button
        send.setText(R.string.send)
        send.setOnClickListener {
            val g = gif
            val conversation = NotificationEngine.getInstance().messagingService.currentConversation
            // With no GIF or no open conversation nothing is passed on, but the screen still
            // closes.
            if (g != null && conversation != null) {
                NotificationEngine.getInstance().messagingService.updateMessageStatus(g, conversation.jid, conversation.isGroup, true)
            }
            close()
        }
        buttons.addView(close)
        buttons.addView(send)
        root.addView(buttons, FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL))
        return root
    }

    private fun close() {
        // The back stack is popped only while the fragment has an activity; the callback is told
        // in either case.
        activity?.supportFragmentManager?.popBackStack()
        callback?.onGifsClosed()
    }
}
