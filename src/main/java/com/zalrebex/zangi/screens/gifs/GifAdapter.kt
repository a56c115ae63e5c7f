/*
 * Feeds a RecyclerView of GIF results, where each cell first shows a static thumbnail and then
 * swaps in the animated GIF once Fresco delivers it. Binding a cell chains two Fresco requests.
 * The thumbnail's listener sizes the animated view, starts a Lottie loader and only then requests
 * the GIF, whose own listener hides the loader and the thumbnail. Results arrive through the
 * constructor and appendGifs. Paging is driven from onBindViewHolder, which asks the
 * GifActionListener for the next page using offset and requestedOffset, both of which the caller
 * keeps up to date.
 */
package com.zalrebex.zangi.screens.gifs

import android.content.Context
import android.graphics.drawable.Animatable
import android.support.v7.widget.RecyclerView
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import com.airbnb.lottie.LottieAnimationView
import com.zalrebex.zangi.NotificationEngine
import com.zalrebex.zangi.core.gif.GiphyResult
import com.zalrebex.zangi.core.model.sms.Conversation
import com.zalrebex.zangi.core.services.DatabaseService
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.drawee.controller.ControllerListener
import com.facebook.drawee.view.SimpleDraweeView
import com.facebook.imagepipeline.image.ImageInfo
import com.facebook.imagepipeline.request.ImageRequest
import com.simusamobi.voip.R

class GifAdapter(giphyResults: List<GiphyResult>, private val context: Context) :
    RecyclerView.Adapter<GifAdapter.GifViewHolder>() {
    private val gifs: ArrayList<GiphyResult> = ArrayList()
    /**
     * Read once at construction from the messaging service, so later changes to the current
     * conversation are not seen here; while it is null, tapping a GIF does nothing.
     */
    private var conversation: Conversation? = null
    private val className = GifAdapter::class.java.canonicalName
    /**
     * Offset of the current page, public so the caller can advance it once a page is appended; the
     * paging test below compares it with gifs.size.
     */
    var offset = 0
    /**
     * While this equals offset + pageSize, the next-page request is suppressed, so repeated binds
     * near the end do not ask again.
     */
    private var requestedOffset = 0
    private val pageSize = 25
    private val storageService: DatabaseService
    var listener:GifActionListener? = null

    init {
        conversation = NotificationEngine.getInstance().messagingService.currentConversation
        gifs.addAll(giphyResults)
        storageService = NotificationEngine.getInstance().storageService
    }

    interface GifActionListener{
        fun updateSearch(offset: Int)
        fun onGifLongPress(giphy: GiphyResult)
    }

    fun appendGifs(giphyResults: List<GiphyResult>) {
        gifs.addAll(giphyResults)
        notifyDataSetChanged()
    }

    fun setRequestedOffset(offset: Int) {
        this.requestedOffset = offset
    }

    fun clearGifs() {
        gifs.clear()
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): GifViewHolder {
        return GifViewHolder(
            LayoutInflater.from(this.context).inflate(
                R.layout.gifs_recycler_view_item,
                parent,
                false
            )
        )
    }

    override fun onBindViewHolder(holder: GifViewHolder, position: Int) {
        val gif = gifs[position]
        // A recycled holder may still show an earlier GIF, so the animated view is hidden and the
        // thumbnail shown until the new requests report.
        holder.gifView.visibility = View.GONE
        holder.image.visibility = View.VISIBLE
        val scaledHeight = scaledHeight(position)
        holder.image.layoutParams = RelativeLayout.LayoutParams(
            this.dpToPx(scaledHeight, this.context),
            this.dpToPx(120, this.context)
        )
        holder.image.controller = Fresco.newDraweeControllerBuilder()
            .setImageRequest(ImageRequest.fromUri(gif.urlThumb))
            .setControllerListener(object : ControllerListener<ImageInfo?> {
                override fun onSubmit(id: String, callerContext: Any?) {}
                // Runs when the thumbnail is ready: the loader plays over it while the animated
                // view, sized like the thumbnail, starts fetching urlGif.
                override fun onFinalImageSet(id: String, imageInfo: ImageInfo?, animatable: Animatable?) {
                    holder.loadingView.visibility = View.VISIBLE
                    holder.loadingView.playAnimation()
                    holder.gifView.visibility = View.VISIBLE
                    holder.image.visibility = View.VISIBLE
                    holder.gifView.layoutParams = RelativeLayout.LayoutParams(
                        this@GifAdapter.dpToPx(scaledHeight, this@GifAdapter.context),
                        this@GifAdapter.dpToPx(120, this@GifAdapter.context)
                    )
                    holder.gifView.controller = Fresco.newDraweeControllerBuilder()
                        .setImageRequest(ImageRequest.fromUri(gif.urlGif))
                        .setControllerListener(object : ControllerListener<ImageInfo?> {
                            override fun onSubmit(id: String, callerContext: Any?) {}
                            override fun onFinalImageSet(id: String, imageInfo: ImageInfo?, animatable: Animatable?) {
                                holder.loadingView.visibility = View.GONE
                                holder.loadingView.cancelAnimation()
                                holder.image.visibility = View.GONE
                                holder.gifView.visibility = View.VISIBLE
                            }

                            // The first partial frame is enough to remove the loader and the
                            // thumbnail; onFinalImageSet later also makes the animated view
                            // visible.
                            override fun onIntermediateImageSet(id: String, imageInfo: ImageInfo?) {
                                holder.loadingView.visibility = View.GONE
                                holder.loadingView.cancelAnimation()
                                holder.image.visibility = View.GONE
                            }

                            override fun onIntermediateImageFailed(id: String, throwable: Throwable) {}
                            override fun onFailure(id: String, throwable: Throwable) {}
                            override fun onRelease(id: String) {}
                        } as ControllerListener<ImageInfo?>?)
                        .setAutoPlayAnimations(true)
                        .build()
                    // Listeners are attached only after the thumbnail loads. A tap acts only once
                    // the loader is hidden, which happens after the GIF has produced at least an
                    // intermediate image, and only when a conversation exists; it then passes the
                    // GIF, the conversation jid, its group flag and true to updateMessageStatus.
                    holder.gifView.setOnClickListener {
                        if (holder.loadingView.visibility == View.GONE && conversation != null) {
                            NotificationEngine.getInstance().messagingService.updateMessageStatus(gif, conversation!!.jid, conversation!!.isGroup, true)
                        }
                    }
                    holder.gifView.setOnLongClickListener {
                        listener?.onGifLongPress(gif)
                        return@setOnLongClickListener true
                    }
                }

                override fun onIntermediateImageSet(id: String, imageInfo: ImageInfo?) {}
                override fun onIntermediateImageFailed(id: String, throwable: Throwable) {}
                override fun onFailure(id: String, throwable: Throwable) {}
                override fun onRelease(id: String) {}
            } as ControllerListener<ImageInfo?>?)
            .setAutoPlayAnimations(true)
            .build()
        // Ask for the next page once a full page is loaded and the end is near
        if (position >= 20 && (position > gifs.size - 5 && requestedOffset != offset + pageSize) && gifs.size == offset + pageSize) {
            // Example: with offset 0 and 25 results, binding position 21 passes every test (21 >=
            // 20, 21 > 20, 0 != 25, 25 == 25) and requests offset 25. Once that page is appended,
            // size is 50, so nothing more is asked until offset is moved to 25.
            listener?.updateSearch(offset + pageSize)
        }
    }

    /**
     * Scales by the horizontal physical dpi over DENSITY_DEFAULT (160). With an xdpi of 320, 120
     * dp becomes 240 px, rounded to the nearest pixel.
     */
    private fun dpToPx(dp: Int, context: Context): Int {
        return Math.round(dp.toFloat() * (context.resources.displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT))
    }

    /**
     * Returns a width: the frame width scaled to newHeight, so a 200x100 frame gives 200 * 120 /
     * 100 = 240.
     */
    private fun scaledHeight(old: Int, newHeight: Int = 120): Int {
        return (gifs[old].frame.width.toFloat() * newHeight / gifs[old].frame.height.toFloat()).toInt()
    }

    override fun getItemCount(): Int {
        return gifs.size
    }


    /**
     * The three views are looked up once per inflated item, and the loader asset is set once here
     * rather than on every bind.
     */
    inner class GifViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val gifView: SimpleDraweeView
        val image: SimpleDraweeView
        val loadingView: LottieAnimationView

        init {
            image = itemView.findViewById(R.id.taburetka)
            gifView = itemView.findViewById(R.id.taburetka_gif)
            loadingView = itemView.findViewById(R.id.media_animation_view)
            loadingView.setAnimation("loading.json")
        }
    }

    companion object {
        private val previewBroadcastAction = "gifPreviewBroadcast"
        private val gifItemKey = "gifKeyForItem"

        fun getPreviewBroadcastKey(): String {
            return previewBroadcastAction
        }

        fun getGifItemKey(): String {
            return gifItemKey
        }
    }
}
