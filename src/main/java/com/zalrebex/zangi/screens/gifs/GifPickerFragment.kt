/*
 * Hosts a grid of GIFs in a view tree built in code: a LinearLayout root holding a RecyclerView,
 * plus an empty-state message that is created only when needed. The grid's GiphyAdapter is filled
 * from storageService.conversationInfos and rebuilt on each configuration change. Its
 * GridLayoutManager is stored on the adapter and shared with the RecyclerView. The fragment stays
 * registered on the default EventBus from onCreate to onDestroy, and Flag events append data.
 * Picks from the grid come back through GiphyListener and are forwarded to the
 * GifSelectionListener set through setGifAdapter.
 */
package com.zalrebex.zangi.screens.gifs

import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.zalrebex.zangi.NotificationEngine
import com.zalrebex.zangi.core.gif.Flag
import com.zalrebex.zangi.core.gif.GiphyResult
import com.zalrebex.zangi.screens.BaseScreenFragment
import com.zalrebex.zangi.utils.DimenUtils
import com.simusamobi.voip.R
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class GifPickerFragment : BaseScreenFragment(), GiphyAdapter.GiphyListener {

    private var rootLayout: LinearLayout? = null
    private var recyclerView: RecyclerView? = null
    private var gridAdapter: GiphyAdapter? = null
    private var spanCount = 0
    private var noGifsView: LinearLayout? = null
    /**
     * Holds the selection callback rather than an adapter; while it is null, selections are
     * dropped.
     */
    private var gifAdapter: GifSelectionListener? = null

    interface GifSelectionListener {
        fun onGifSelected(giphy: GiphyResult?)
    }

    /**
     * Builds the root and its RecyclerView once and returns the same instance afterwards, so the
     * empty-state view can attach to it whether it is asked for before or after onCreateView.
     */
    private fun buildRootLayout(): LinearLayout {
        if (rootLayout == null) {
            rootLayout = LinearLayout(context)
            recyclerView = RecyclerView(context)
            val layoutParams = RecyclerView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            rootLayout?.layoutParams = layoutParams
            rootLayout?.addView(recyclerView)
        }
        return rootLayout!!
    }

    /**
     * Lazily builds a centred title and description pair and adds it to the root on the first
     * call; later calls return the same view, so it is added only once.
     */
    fun onCreateContactRequested(): LinearLayout {
        if (noGifsView == null) {
            noGifsView = LinearLayout(context)
            val params = RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            params.addRule(RelativeLayout.CENTER_IN_PARENT)
            noGifsView!!.layoutParams = params
            noGifsView!!.orientation = LinearLayout.VERTICAL
            noGifsView!!.gravity = Gravity.CENTER
            val title = TextView(context)
            title.gravity = Gravity.CENTER
            title.text = resources.getString(R.string.no_gifs_title)
            title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17f)
            // The theme-aware getColor overload exists only from API 23, so older versions use the
            // single-argument form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                title.setTextColor(resources.getColor(R.color.recent_stick_text_color, context!!.theme))
            } else {
                title.setTextColor(resources.getColor(R.color.recent_stick_text_color))
            }
            val titleParams = RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            titleParams.addRule(RelativeLayout.CENTER_IN_PARENT)
            titleParams.bottomMargin = DimenUtils.dpToPx(10)
            title.layoutParams = titleParams
            noGifsView!!.addView(title)
            val descriptionTitle = TextView(context)
            descriptionTitle.gravity = Gravity.CENTER
            descriptionTitle.text = resources.getString(R.string.no_gifs_desc)
            descriptionTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                descriptionTitle.setTextColor(resources.getColor(R.color.recent_stick_text_color, context!!.theme))
            } else {
                descriptionTitle.setTextColor(resources.getColor(R.color.recent_stick_text_color))
            }
            val descriptionTitleParams = RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            descriptionTitleParams.addRule(RelativeLayout.CENTER_IN_PARENT)
            descriptionTitle.layoutParams = descriptionTitleParams
            noGifsView!!.addView(descriptionTitle)
            buildRootLayout().addView(noGifsView)
        }
        return noGifsView!!
    }

    fun setGifAdapter(gifAdapter: GifSelectionListener?) {
        this.gifAdapter = gifAdapter
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        EventBus.getDefault().register(this)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = buildRootLayout()
        // The column count is the first value from DimenUtils.getScreenSize; it also bounds the
        // span sizes returned below.
        spanCount = DimenUtils.getScreenSize(context)[0]
        val list = NotificationEngine.getInstance().storageService.conversationInfos
        gridAdapter = GiphyAdapter(list, context!!, spanCount)
        gridAdapter?.layoutManager = GridLayoutManager(context, spanCount)
        // Each cell spans a number of columns equal to its frame height truncated to Int.
        // GridLayoutManager expects each span size to fall between 1 and spanCount.
        gridAdapter?.layoutManager?.spanSizeLookup = (object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                return gridAdapter!!.giphies[position].frame.height.toInt()
            }
        })
        this.gridAdapter?.listener = this
        // Must follow the adapter assignment, because onClose dereferences gridAdapter with !!.
        onClose()
        recyclerView?.layoutManager = gridAdapter?.layoutManager
        recyclerView?.setHasFixedSize(true)
        recyclerView?.adapter = gridAdapter
        return view
    }

    /**
     * Replaces the adapter and the layout manager instead of updating them, so the grid is laid
     * out again with the new column count. Unlike onCreateView, it also calls beginRefresh(false).
     * If no view exists yet, the safe calls on recyclerView skip the attachment.
     */
    public override fun onConfigurationChanged(newConfig: Configuration?) {
        super.onConfigurationChanged(newConfig)
        spanCount = DimenUtils.getScreenSize(context)[0]
        val list = NotificationEngine.getInstance().storageService.conversationInfos
        gridAdapter = GiphyAdapter(list, context!!, spanCount)
        gridAdapter?.layoutManager = GridLayoutManager(context, spanCount)
        gridAdapter?.layoutManager?.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                return gridAdapter!!.giphies[position].frame.height.toInt()
            }
        }
        this.gridAdapter?.listener = this
        onClose()
        this.gridAdapter?.beginRefresh(false)
        this.recyclerView?.layoutManager = this.gridAdapter?.layoutManager
        this.recyclerView?.setHasFixedSize(true)
        this.recyclerView?.adapter = this.gridAdapter
    }

    override fun onGiphySelected(giphy: GiphyResult) {
        this.gifAdapter?.onGifSelected(giphy)
    }

    // Shows the empty-state view when there are no gifs
    override fun onClose() {
        // When there are results and no empty-state view yet, nothing is built. The view is
        // created only when it must first be shown, and later calls just toggle its visibility.
        if (this.gridAdapter!!.giphies.size > 0) {
            if (this.noGifsView != null) {
                this.onCreateContactRequested().visibility = View.GONE
            }
        } else {
            this.onCreateContactRequested().visibility = View.VISIBLE
        }
    }

    /**
     * Delivered on the main thread, so the adapter can be touched directly. A Flag whose value is
     * false is ignored; otherwise the whole current conversationInfos list is appended, not only
     * new entries.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(eventForEventBus: Flag) {
        if (eventForEventBus.getValue()) {
            if (this.gridAdapter != null) {
                this.gridAdapter!!.appendGifs(NotificationEngine.getInstance().storageService.conversationInfos)
            }
        }
    }

    /**
     * This and onMenuAnimationEnd do nothing until onCreateView has created the adapter.
     */
    fun beginRefresh() {
        if (this.gridAdapter != null) {
            this.gridAdapter!!.beginRefresh()
        }
    }

    fun onMenuAnimationEnd() {
        if (this.gridAdapter != null) {
            this.gridAdapter!!.endRefresh()
        }
    }

    /**
     * Matches the registration in onCreate, so the bus stops delivering Flag events to a destroyed
     * fragment.
     */
    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }
}
