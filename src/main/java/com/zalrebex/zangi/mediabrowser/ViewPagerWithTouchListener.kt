/*
 * ViewPager that adds drag-to-dismiss for a full-screen media preview and applies a page
 * transformer as it scrolls. A mostly vertical drag past a small threshold hides the pager and
 * shows the single preview image, fitted to the parent. The image then follows the finger while
 * the background fades. On release, a drag farther than deltaYForClose from touch-down asks the
 * host to close, and a shorter one asks it to reset. The setters must be called before touches
 * arrive, as ImageSlideView does.
 */
package com.zalrebex.zangi.mediabrowser

import android.content.Context
import android.support.v4.view.ViewPager
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import com.zalrebex.zangi.utils.ViewUtils
import com.zalrebex.zangi.screens.image.ImageLoader
import com.simusamobi.voip.R

class ViewPagerWithTouchListener : ViewPager {
    /**
     * Vertical distance from touch-down, at release, beyond which the preview closes instead of
     * resetting.
     */
    private val deltaYForClose = ViewUtils.dpToPx(100)
    /**
     * Vertical movement, which must also exceed the horizontal movement, needed before a drag
     * counts as vertical.
     */
    private val startMoveVerticalDelta = ViewUtils.dpToPx(20)
    /**
     * Distance over which the background fades out: 30dp of drag gives alpha 1 - 30/60 = 0.5.
     */
    private val moveVerticalTransparentDelta = ViewUtils.dpToPx(60)

    private var startX = 0f
    private var startY = 0f

    private var openCloseAnimation: ImagePreviewHost? = null
    private var fullImagePreview: ImageView? = null
    private var fullImagePreviewBackgroundView: View? = null
    private var parentView: View? = null

    /**
     * True from the move that starts a vertical drag until the next ACTION_DOWN.
     */
    private var isMoveVertical = false
    private var moveLastY = 0f
    private var moveVerticalTransparentStart = 0f
    private var drawableHeight = 0f
    /**
     * Set when the preview is fitted to the parent's width, so its x is pinned to 0 on every move.
     */
    private var moveToZero = false

    val TAG = ViewPagerWithTouchListener::class.java.canonicalName
    /**
     * Shared with ImageSlideView, which loads the preview through it on reset and close.
     */
    val imageLoader: ImageLoader = ViewPagerImageLoader(this, context, false, true)
    
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    override fun onTouchEvent(event: MotionEvent?): Boolean {
        val action = event?.action
        if (action != null && action == MotionEvent.ACTION_MOVE) {
            if (!isMoveVertical) {
                val deltaX = Math.abs(startX - event.x)
                val deltaY = Math.abs(startY - event.y)
                // Only a mostly vertical move past startMoveVerticalDelta starts the drag; other
                // moves leave horizontal paging as it is.
                if (deltaY > deltaX) {
                    if (deltaY > startMoveVerticalDelta) {
                        // The pager hides and the separate preview image takes over for the rest
                        // of the gesture.
                        visibility = GONE
                        isMoveVertical = true
                        fullImagePreview?.visibility = View.VISIBLE
                        fullImagePreview?.scaleType = ImageView.ScaleType.FIT_CENTER

                        val message = (adapter as MediaPagerAdapter).getFile(currentItem)
                        imageLoader.loadImage(message, fullImagePreview, R.drawable.deletet_file, MoveStartCallback)

                        // Fits the drawable to the parent keeping its aspect ratio: a 1000x500
                        // image in a 500x1000 parent gives ratios 0.5 and 2, so it becomes 500x250
                        // with moveToZero set.
                        var width = fullImagePreview?.drawable?.intrinsicWidth?.toFloat() ?: 0f
                        drawableHeight = fullImagePreview?.drawable?.intrinsicHeight?.toFloat() ?: 0f
                        if (parentView != null) {
                            val widthRatio = parentView!!.width / width;
                            val heightRatio = parentView!!.height / drawableHeight;
                            if (widthRatio > heightRatio) {
                                width *= heightRatio;
                                drawableHeight = parentView!!.height.toFloat();
                                moveToZero = false;
                            } else {
                                width = parentView!!.width.toFloat();
                                drawableHeight *= widthRatio;
                                fullImagePreview?.x = 0f;
                                moveToZero = true;
                            }
                        }
                        fullImagePreview?.layoutParams?.width = width.toInt()
                        fullImagePreview?.layoutParams?.height = drawableHeight.toInt()
                        // The step anchor and the fade origin both start where vertical mode
                        // began.
                        moveLastY = event.y
                        moveVerticalTransparentStart = event.y
                    }
                }
            } else {
                if (moveToZero) {
                    fullImagePreview?.x = 0f;
                }
                // The current page's thumbnail stays hidden while the image is dragged.
                openCloseAnimation?.getCurrentThumbView()?.visibility = INVISIBLE
                // Alpha is clamped at 0 once the drag passes moveVerticalTransparentDelta.
                var alpha = 1 - Math.abs(moveVerticalTransparentStart - event.y) / moveVerticalTransparentDelta;
                fullImagePreviewBackgroundView?.alpha = if (alpha > 0) alpha else 0f
                // Moves by the change since the last event, so the image tracks the finger.
                fullImagePreview?.y = (fullImagePreview?.y ?: 0f) + (event.y - moveLastY);
                moveLastY = event.y
            }
        } else if (action != null && action == MotionEvent.ACTION_DOWN) {
            // A new gesture clears the drag state and records its start point.
            moveLastY = 0f;
            startX = event.x
            startY = event.y
            isMoveVertical = false;
        } else if (action != null && action == MotionEvent.ACTION_UP) {
            if (isMoveVertical) {
                moveLastY = event.y;
                // Measured from touch-down, not from where vertical mode began.
                if (Math.abs(moveLastY - startY) > deltaYForClose) {
                    openCloseAnimation?.closeImagePreview(true)
                } else {
                    openCloseAnimation?.resetImagePreview()
                }
            }
        }
        // Every event is still handed to ViewPager's own handling.
        return super.onTouchEvent(event)
    }

    fun setFullImagePreview(image: ImageView) {
        fullImagePreview = image
    }

    fun setFullImageBackgroundView(view: View) {
        fullImagePreviewBackgroundView = view
    }

    fun setParentView(view: View) {
        parentView = view
    }

    fun setOpenCloseAnimationListener(openCloseAnimation: ImagePreviewHost) {
        this.openCloseAnimation = openCloseAnimation
    }

    // The support library r7's ViewPager has no page transformer: this pager applies one on every scroll step
    interface PageTransformer {
        fun transformPage(view: View, position: Float)
    }

    private var pageTransformer: PageTransformer? = null

    fun setPageTransformer(reverseDrawingOrder: Boolean, transformer: PageTransformer?) {
        pageTransformer = transformer
    }

    override fun onPageScrolled(position: Int, offset: Float, offsetPixels: Int) {
        super.onPageScrolled(position, offset, offsetPixels)
        val transformer = pageTransformer ?: return
        // Each child's position is its offset from the current scroll in page widths, 0 being the
        // page in view: pageWidth 1080, left 2160 and scrollX 1080 give 1.
        val pageWidth = width - paddingLeft - paddingRight
        // Skips the transform until layout gives a positive width, which would otherwise be the
        // divisor.
        if (pageWidth <= 0) return
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            transformer.transformPage(child, (child.left - scrollX - paddingLeft).toFloat() / pageWidth)
        }
    }
}
