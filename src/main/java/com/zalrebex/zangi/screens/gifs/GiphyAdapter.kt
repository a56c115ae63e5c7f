/*
 * Shows stored GIFs in a RecyclerView whose cells are sized by a justified-row layout, and lets
 * the user send or select one. The constructor runs layoutFrames through appendGifs. It turns each
 * GifModel that has both paths into a GiphyResult whose frame is scaled to the row height, then
 * stretched or squeezed so its row fills the width. bindGiphyViewHolder sizes each cell to that
 * frame and uses refreshPending to choose between a still bitmap from GifBitmapLoader and an
 * auto-playing Fresco drawee over it. beginRefresh and endRefresh switch modes by toggling
 * refreshPending and rebinding every item.
 */
package com.zalrebex.zangi.screens.gifs

import android.content.Context
import android.graphics.drawable.Animatable
import android.net.Uri
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import com.zalrebex.zangi.NotificationEngine
import com.zalrebex.zangi.ZangiMainApplication
import com.zalrebex.zangi.core.gif.FloatRect
import com.zalrebex.zangi.core.gif.GiphyResult
import com.zalrebex.zangi.core.model.sms.Conversation
import com.zalrebex.zangi.core.model.sms.GifModel
import com.zalrebex.zangi.utils.DimenUtils
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.drawee.controller.ControllerListener
import com.facebook.drawee.view.SimpleDraweeView
import com.facebook.imagepipeline.image.ImageInfo
import java.io.File

/**
 * maxWidth is the row width in pixels that layoutFrames fills. list must not be null, because init
 * dereferences it with !!.
 */
class GiphyAdapter(list: ArrayList<GifModel>?, private val context: Context, maxWidth: Int) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private var maxIndex: Int
    private val zangiConversation: Conversation?
    private val className: String
    /**
     * Items of the row that layoutFrames is currently filling, left to right. Every kept item is
     * added to it, so after the first one it is never empty.
     */
    private var optionalFrames = ArrayList<GiphyResult>()
    /**
     * Row height in dp. Every frame gets this height, so all rows are equally tall.
     */
    private val itemSize = 120.0f
    private val padding = 1
    var giphies = ArrayList<GiphyResult>()
        private set
    var layoutManager: GridLayoutManager? = null
    /**
     * True while cells show animated drawees, false while they show still bitmaps. Only
     * beginRefresh and endRefresh change it.
     */
    var refreshPending = false
        private set
    private val dimensions: FloatRect
    var listener: GiphyListener? = null
    private val imageLoader: GifBitmapLoader

    interface GiphyListener {
        fun onGiphySelected(result: GiphyResult)
        fun onClose()
    }

    /**
     * Property initializers run first, so listener is still null when appendGifs calls onClose
     * here. The width must be set before appendGifs, because layoutFrames clamps and fills against
     * it.
     */
    init {
        this.maxIndex = list!!.size - 1
        this.zangiConversation = NotificationEngine.getInstance().messagingService.currentConversation
        this.className = GiphyAdapter::class.java.canonicalName
        this.dimensions = FloatRect.FACTORY.create()
        this.imageLoader = GifBitmapLoader(this.context, this.context, true)
        dimensions.size.width = maxWidth.toFloat()
        appendGifs(list)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        bindGiphyViewHolder(holder as GiphyViewHolder, position)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return onCreateGiphyViewHolder(parent, viewType)
    }

    override fun getItemCount(): Int {
        return giphies.size
    }

    /**
     * Replaces giphies with a fresh layout of the given list rather than adding to it.
     */
    fun appendGifs(giphyResults: ArrayList<GifModel>) {
        layoutFrames(giphyResults)
        this.listener?.onClose()
    }

    /**
     * Builds a cell without inflation: a RelativeLayout holding a hidden drawee and a hidden
     * ImageView. GiphyViewHolder finds the views by these fixed ids.
     */
    fun onCreateGiphyViewHolder(parent: ViewGroup, viewType: Int): GiphyViewHolder {
        val layout = RelativeLayout(this.context)
        layout.id = GiphyViewHolder.ids.layoutIdValue()
        layout.layoutParams = RelativeLayout.LayoutParams(DimenUtils.dpToPx(itemSize).toInt(), DimenUtils.dpToPx(itemSize).toInt())
        val drawee = SimpleDraweeView(this.context)
        drawee.id = GiphyViewHolder.ids.draweeIdValue()
        drawee.visibility = View.GONE
        val params = RelativeLayout.LayoutParams(DimenUtils.dpToPx(itemSize).toInt(), DimenUtils.dpToPx(itemSize).toInt())
        drawee.layoutParams = params
        layout.addView(drawee)
        val image = ImageView(this.context)
        image.id = GiphyViewHolder.ids.imageIdValue()
        image.visibility = View.GONE
        image.layoutParams = params
        image.scaleType = ImageView.ScaleType.CENTER_CROP
        layout.addView(image)
        return GiphyViewHolder(layout)
    }

    /**
     * Binding uses only the frame's width and height. Its origin matters only inside layoutFrames.
     */
    fun bindGiphyViewHolder(holder: GiphyViewHolder, position: Int) {
        val result = this.giphies[position]
        val frameParams = RelativeLayout.LayoutParams(result.frame.width.toInt(), result.frame.height.toInt())
        holder.layout.layoutParams = frameParams
        holder.drawee.layoutParams = frameParams
        holder.drawee.setPadding(this.padding, this.padding, this.padding, this.padding)
        var params: RelativeLayout.LayoutParams
        // Still mode hides the drawee, stops any running animation and shows the bitmap loaded
        // through imageLoader.
        if (!this.refreshPending) {
            holder.drawee.visibility = View.GONE
            holder.image.visibility = View.VISIBLE
            // The inner size is the frame less padding on each side. For example, a 300x120 px
            // frame gives a 298x118 image with 1 px margins.
            params = RelativeLayout.LayoutParams(result.frame.width.toInt() - (this.padding * 2), result.frame.height.toInt() - (this.padding * 2))
            params.rightMargin = this.padding
            params.leftMargin = this.padding
            params.topMargin = this.padding
            params.bottomMargin = this.padding
            holder.image.layoutParams = params
            holder.image.tag = result.id
            this.imageLoader.loadImage(result.urlGif, holder.image, 0)
            (holder.drawee.controller)?.animatable?.stop()
            return
        }
        // In animated mode the still image stays visible underneath as a placeholder while Fresco
        // loads the file.
        holder.image.visibility = View.VISIBLE
        params = RelativeLayout.LayoutParams(result.frame.width.toInt() - (this.padding * 2), result.frame.height.toInt() - (this.padding * 2))
        params.rightMargin = this.padding
        params.leftMargin = this.padding
        params.topMargin = this.padding
        params.bottomMargin = this.padding
        holder.image.layoutParams = params
        this.imageLoader.loadImage(result.urlGif, holder.image, 0)
        holder.drawee.visibility = View.VISIBLE
        // The drawee's tag holds the id its controller was built for. A recycled holder already
        // bound to this id keeps its controller and listeners and only restarts the animation
        // below.
        if (holder.drawee.tag != result.id) {
            holder.drawee.tag = result.id
            holder.drawee.controller = Fresco.newDraweeControllerBuilder().setUri(Uri.fromFile(File(result.urlGif))).setAutoPlayAnimations(true).setControllerListener(object : ControllerListener<ImageInfo> {
                override fun onSubmit(id: String?, callerContext: Any?) {

                }

                // 200 ms after the animation is set, the placeholder is hidden, but only if the
                // adapter is still in animated mode.
                override fun onFinalImageSet(id: String?, imageInfo: ImageInfo?, anim: Animatable?) {
                    ZangiMainApplication.getMainHandler().postDelayed({
                        if (refreshPending) {
                            holder.image.visibility = View.GONE
                        }
                    }, 200)
                }

                override fun onIntermediateImageSet(id: String?, imageInfo: ImageInfo?) {

                }

                override fun onFailure(id: String?, throwable: Throwable?) {

                }

                override fun onRelease(id: String?) {

                }

                override fun onIntermediateImageFailed(id: String?, throwable: Throwable?) {

                }

            }).build()
            // Reads adapterPosition at click time instead of capturing position, so a recycled or
            // moved holder sends the item it now shows. NO_POSITION and out-of-range values are
            // ignored.
            holder.drawee.setOnClickListener {
                val current = holder.adapterPosition
                if (current != RecyclerView.NO_POSITION && current < giphies.size) {
                    sendGiphy(giphies[current])
                }
            }
            // Always consumes the long click, even with no listener, so no normal click follows
            // it.
            holder.drawee.setOnLongClickListener {
                val current = holder.adapterPosition
                if (null != listener && current != RecyclerView.NO_POSITION && current < giphies.size) {
                    listener!!.onGiphySelected(giphies[current])
                }
                return@setOnLongClickListener true
            }
        }
        (holder.drawee.controller)?.animatable?.start()
    }

    /**
     * Calls made while already in animated mode do nothing. With delayed set, the rebind waits 300
     * ms and is dropped if endRefresh cleared the flag meanwhile; endRefresh rebinds on its own.
     */
    fun beginRefresh(delayed: Boolean = true) {
        if (!this.refreshPending) {
            this.refreshPending = true
            if (delayed) {
                val handler = ZangiMainApplication.getMainHandler()
                handler.postDelayed({
                    if (refreshPending) {
                        notifyDataSetChanged()
                    }
                }, 300)
                return
            }
            notifyDataSetChanged()
        }
    }

    fun endRefresh() {
        if (this.refreshPending) {
            this.refreshPending = false
            notifyDataSetChanged()
        }
    }

    // Lays the gifs out in rows that fill the available width, growing or shrinking the frames of a row to fit.
    private fun layoutFrames(giphiesDB: ArrayList<GifModel>): ArrayList<GifModel> {
        // smallestWidth tracks the narrowest frame since the current row began. minWidth is the
        // floor, at most 300 px, that frames may not be squeezed to.
        var smallestWidth = 1000.0f
        val results = ArrayList<GiphyResult>()
        this.optionalFrames.clear()
        val size = giphiesDB.size
        var minWidth = 300.0f
        var i = 0
        while (true) {
            var currentMinWidth = minWidth
            if (i >= size) {
                break
            }
            val model = giphiesDB[i]
            if (model.path != null && model.thumbPath != null) {
                // The starting width keeps the aspect ratio at the itemSize height, and both sides
                // are converted to pixels. For example, a 480x240 GIF gives 240 dp by 120 dp.
                val item = GiphyResult(model.gifId, model.path, model.thumbPath, model.width, model.height, FloatRect(0.0f, 0.0f, DimenUtils.dpToPx(computeFrameWidth(model, itemSize.toInt())), DimenUtils.dpToPx(itemSize)))
                results.add(item)
                // Clamps the width to the row. A zero width takes the current floor instead.
                if (item.frame.width > this.dimensions.width) {
                    item.frame.size.width = this.dimensions.width
                }
                if (item.frame.width == 0.0f) {
                    item.frame.size.width = currentMinWidth
                }
                if (currentMinWidth > item.frame.width) {
                    currentMinWidth = item.frame.width
                }
                if (item.frame.width >= smallestWidth) {
                    minWidth = currentMinWidth
                } else {
                    smallestWidth = item.frame.width
                    minWidth = currentMinWidth
                }
                // peek is the last item placed, which is always the last frame of the current row.
                if (results.size > 1) {
                    val peek = results[results.size - 2]
                    // cloneFrame is the item's own frame object, so these writes move the item
                    // directly.
                    val cloneFrame = item.frame
                    val previousMaxX = peek.frame.maxX
                    if (item.frame.width + previousMaxX < this.dimensions.width) {
                        cloneFrame.origin.x = previousMaxX
                        cloneFrame.origin.y = peek.frame.origin.y
                        item.setFrame(cloneFrame)
                        this.optionalFrames.add(item)
                    } else {
                        // The overflow is shared equally by the row's frames and the new item. If
                        // that would bring the narrowest frame down to the floor, the row is
                        // stretched to fill the width and the item opens a new row; otherwise
                        // every frame is squeezed. For example, with a 1000 px row of [400, 400]
                        // and a new 300, shrink is 100/3 ≈ 33.3 and 300 − 33.3 ≤ 300, so the row
                        // becomes [500, 500].
                        val shrinkWidth = (peek.frame.maxX + item.frame.width - this.dimensions.width) / (this.optionalFrames.size + 1)
                        if (smallestWidth - shrinkWidth <= currentMinWidth) {
                            // The gap after the last frame is split among the row's frames.
                            // optionalFrames is non-empty here, so the division is defined.
                            val growWidth = (this.dimensions.width - peek.frame.maxX) / this.optionalFrames.size
                            val currentTop = 0.0f
                            val frameCount = this.optionalFrames.size
                            var rowBottom = currentTop
                            var frameIndex = 0
                            while (true) {
                                if (frameIndex < frameCount) {
                                    val optionalFrame = optionalFrames.get(frameIndex)
                                    optionalFrame.frame.size.width = optionalFrame.frame.size.width + growWidth
                                    if (frameIndex != 0) {
                                        val previous = optionalFrames.get(frameIndex-1)
                                        optionalFrame.frame.origin.x = previous.frame.maxX
                                        optionalFrame.frame.origin.y = previous.frame.origin.y
                                        // All frames share one height, so the last frame's maxY is
                                        // both the row's bottom and the next row's top.
                                        rowBottom = optionalFrame.frame.maxY
                                        frameIndex++
                                    } else {
                                        rowBottom = optionalFrame.frame.maxY
                                        frameIndex++
                                    }
                                } else {
                                    val cloneFrame2 = item.frame
                                    cloneFrame2.origin.x = 0.0f
                                    cloneFrame2.origin.y = rowBottom
                                    item.setFrame(cloneFrame2)
                                    currentMinWidth = if (300.0f <= item.frame.size.width) 300.0f else item.frame.size.width
                                    smallestWidth = item.frame.size.width
                                    this.optionalFrames.clear()
                                    this.optionalFrames.add(item)
                                    minWidth = currentMinWidth
                                    break
                                }
                            }
                        } else {
                            // Squeeze example: a row of [600] and a new 500 in 1000 px overflow by
                            // 100, so shrink is 50, and 500 − 50 > 300 gives [550, 450]. The row
                            // then fills the width exactly, so the next item always overflows and
                            // either squeezes the row again or starts a new row.
                            val frameCount = this.optionalFrames.size
                            var frameIndex = 0
                            while (true) {
                                if (frameIndex < frameCount) {
                                    val optionalFrame2 = this.optionalFrames.get(frameIndex)
                                    optionalFrame2.frame.size.width = optionalFrame2.frame.size.width - shrinkWidth
                                    if (optionalFrame2.frame.width < smallestWidth) {
                                        smallestWidth = optionalFrame2.frame.width
                                    }
                                    if (frameIndex != 0) {
                                        optionalFrame2.frame.origin.x = this.optionalFrames.get(frameIndex - 1).frame.maxX
                                    }
                                    if (frameIndex == this.optionalFrames.size - 1) {
                                        item.frame.size.width = item.frame.size.width - shrinkWidth
                                        if (item.frame.width < smallestWidth) {
                                            smallestWidth = item.frame.width
                                        }
                                        item.frame.origin.x = optionalFrame2.frame.maxX
                                        item.frame.origin.y = optionalFrame2.frame.origin.y
                                    }
                                    frameIndex++
                                } else {
                                    this.optionalFrames.add(item)
                                    minWidth = currentMinWidth
                                    break
                                }
                            }
                        }
                    }
                } else {
                    this.optionalFrames.clear()
                    val cloneFrame3 = item.frame
                    cloneFrame3.origin.x = 0.0f
                    cloneFrame3.origin.y = 0.0f
                    item.setFrame(cloneFrame3)
                    this.optionalFrames.add(item)
                    minWidth = currentMinWidth
                }
            }
            i++
        }
        // The last row keeps whatever widths it has when the list ends, because rows are stretched
        // only on overflow.
        this.giphies = results
        notifyDataSetChanged()
        return ArrayList<GifModel>()
    }

    /**
     * Computes width × targetHeight / height, truncated. For example, 300x200 at a target height
     * of 120 gives 180.
     */
    private fun computeFrameWidth(model: GifModel, targetHeight: Int): Int {
        return (((model.width).toDouble()) / ((model.height / targetHeight.toDouble()))).toInt()
    }

    /**
     * Uses the conversation captured at construction, not the one current at click time. The !!
     * throws if no conversation was current then.
     */
    private fun sendGiphy(result: GiphyResult) {
        NotificationEngine.getInstance().messagingService.updateMessageStatus(result, zangiConversation!!.conversationJid, zangiConversation.isGroup, false)
    }

    /**
     * Expects a view built by onCreateGiphyViewHolder. findViewById checks the view's own id
     * first, so layout is the root that was passed in, and drawee and image are its children.
     */
    class GiphyViewHolder(layout: View?) : RecyclerView.ViewHolder(layout) {
        val drawee: SimpleDraweeView
        val image: ImageView
        val layout: RelativeLayout

        object ids {
            fun layoutIdValue(): Int {
                return layoutId
            }

            fun imageIdValue(): Int {
                return imageId
            }

            fun draweeIdValue(): Int {
                return draweeId
            }
        }

        init {
            this.layout = layout!!.findViewById(ids.layoutIdValue())
            this.drawee = layout.findViewById(ids.draweeIdValue())
            this.image = layout.findViewById(ids.imageIdValue())
        }

        companion object {

            private val layoutId = 1
            private val imageId = 2
            private val draweeId = 3
        }
    }
}
