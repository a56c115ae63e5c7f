/*
 * Full-screen overlay that shows a chat's media in a swipeable pager and zoom-animates between a
 * tapped thumbnail and a full-size preview. The constructor stacks three hidden children (black
 * background, pager, single ImageView), hands them to the pager and attaches itself to rootView.
 * openImagePreview must be called first: it builds the adapter from the stored media messages for
 * jid and starts the opening animation. The pager later calls back through ImagePreviewHost to
 * reset or close. Both reload the current page's message into fullImagePreview and run an
 * ImageZoomAnimation against the thumbnail at the pager's current index.
 */
package com.zalrebex.zangi.mediabrowser

import android.content.Context
import android.support.v4.app.FragmentManager
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import com.zalrebex.zangi.NotificationEngine
import com.zalrebex.zangi.core.model.sms.ZangiMessage
import com.simusamobi.voip.R

class ImageSlideView(
    context: Context,
    private val rootView: RelativeLayout,
    private val thumbViewList: ArrayList<ImageView>,
    private var jid: String
) : RelativeLayout(context), ImagePreviewHost {
    /**
     * Set by reset and close from getCurrentThumbView; it stays null when no thumbnail matches the
     * current page.
     */
    private var thumbView: ImageView? = null
    val fullImagePreviewBackground: View
    val viewPager: ViewPagerWithTouchListener
    val fullImagePreview: ImageView

    init {
        // Fills the parent and starts GONE until openImagePreview makes it visible.
        this.layoutParams = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        (this.layoutParams as RelativeLayout.LayoutParams).addRule(RelativeLayout.CENTER_IN_PARENT)
        this.visibility = View.GONE

        // Black background behind the pager; the pager fades its alpha during a vertical drag, and
        // being clickable it takes touches in its area.
        fullImagePreviewBackground = View(context)
        this.addView(fullImagePreviewBackground)
        fullImagePreviewBackground.layoutParams = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        fullImagePreviewBackground.setBackgroundColor(context.resources.getColor(R.color.color_black))
        fullImagePreviewBackground.isClickable = true
        fullImagePreviewBackground.isFocusable = true
        fullImagePreviewBackground.visibility = View.GONE

        viewPager = ViewPagerWithTouchListener(context)
        this.addView(viewPager)
        viewPager.layoutParams = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        viewPager.visibility = View.GONE

        // Added last so it draws above the pager; the pager shows, resizes and moves it during a
        // vertical drag.
        fullImagePreview = ImageView(context)
        val layoutParams = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT)
        fullImagePreview.layoutParams = layoutParams
        fullImagePreview.scaleType = ImageView.ScaleType.FIT_CENTER
        fullImagePreview.visibility = View.GONE
        this.addView(fullImagePreview)

        // The pager needs the preview, background and this view to size the preview while dragging
        // and to call back on release.
        viewPager.id = R.id.slide_view_pager
        viewPager.setFullImagePreview(fullImagePreview)
        viewPager.setFullImageBackgroundView(fullImagePreviewBackground)
        viewPager.setParentView(this)
        viewPager.setPageTransformer(true, ZoomPageTransformer())
        viewPager.setOpenCloseAnimationListener(this)
        // Creating an instance is enough to place it in the hierarchy.
        rootView.addView(this)
    }

    fun openImagePreview(supportFragmentManager: FragmentManager, thumbView: ImageView, position: Int) {
        // Shows the tapped thumbnail's drawable at once, before any page loads.
        fullImagePreview.setImageDrawable((thumbView).getDrawable())
        visibility = View.VISIBLE

        // The adapter is built only once, so later calls keep the existing pages and current item
        // and ignore position.
        if (viewPager.adapter == null) {
            val array = NotificationEngine.getInstance().storageService.getMediaMessages(jid)
            val imageMessages = array as ArrayList<ZangiMessage>
            viewPager.adapter = MediaPagerAdapter(supportFragmentManager, imageMessages, viewPager.imageLoader)
            viewPager.setCurrentItem(position, false)
        }

        val animationDuration = AnimationDurations.duration
        this.startAnimation(ImageZoomAnimation(thumbView, this, false, rootView,animationDuration, false, false))
    }

    override fun resetImagePreview() {
        // Reloads the current page's message into the single preview image, which the drag had
        // moved and resized, then animates with the thumbnail of the same index.
        val message = (viewPager.adapter as MediaPagerAdapter).getFile(viewPager.currentItem)
        viewPager.imageLoader.loadImage(message, fullImagePreview, R.drawable.deletet_file, ResetCallback)
        thumbView = getCurrentThumbView()
        val animationDuration = AnimationDurations.duration
        this.startAnimation(ImageZoomAnimation(thumbView, this, false, rootView,animationDuration, true, true))
    }

    override fun closeImagePreview(animate: Boolean) {
        val message = (viewPager.adapter as MediaPagerAdapter).getFile(viewPager.currentItem)
        viewPager.imageLoader.loadImage(message, fullImagePreview, R.drawable.deletet_file, CloseCallback)
        thumbView = getCurrentThumbView()
        this.startAnimation(ImageZoomAnimation(thumbView, this, true, rootView, AnimationDurations.duration, animate, false))
    }

    /**
     * Maps the pager index to a thumbnail by position: page 5 with 3 thumbnails gives null, as
     * does an empty list.
     */
    override fun getCurrentThumbView(): ImageView? {
        return if (thumbViewList.isEmpty()||viewPager.currentItem >= thumbViewList.size) null else thumbViewList.get(viewPager.currentItem)
    }
}
