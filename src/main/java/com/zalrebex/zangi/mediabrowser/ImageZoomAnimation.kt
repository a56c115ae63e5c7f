package com.zalrebex.zangi.mediabrowser

import android.graphics.Rect
import android.view.View
import android.view.animation.Animation
import android.view.animation.Transformation
import android.widget.ImageView

/**
 * Animates image open and close between thumbview and [ImageSlideView].
 * One animation is used for both opening and closing; what it does depends on [AnimationState].
 *
 * @param rootView  main root view.
 * @param reverse  Boolean represents close state.
 * @param duration  Duration of animation in milliseconds.
 */
class ImageZoomAnimation(
    private val thumbView: ImageView?,
    private val imagePreviewParent: ImageSlideView,
    private val reverse: Boolean,
    rootView: View,
    duration: Long,
    private val movedDown: Boolean,
    isReturn: Boolean
) : Animation() {

    /**
     * Global visible rect of the thumbnail; stays empty when the thumbnail is null or not on
     * screen.
     */
    private val thumbRect = Rect()
    private val rootRect = Rect()

    private var thumbVisible = false
    private var startAlpha = 1f
    private var state = AnimationState.OPEN

    private val fullView: ImageView = imagePreviewParent.fullImagePreview
    private val fullBackground = imagePreviewParent.fullImagePreviewBackground
    private val viewPager: ViewPagerWithTouchListener = imagePreviewParent.viewPager

    private var widthDelta = 1f
    private var heightDelta = 1f
    /**
     * fullView must already hold a drawable; its minimum size is the starting size before it is
     * fitted to the root.
     */
    private var scaledWidth = fullView.drawable.minimumWidth.toFloat()
    private var scaledHeight = fullView.drawable.minimumHeight.toFloat()
    private var rootWidth: Int = 0
    private var rootHeight: Int = 0
    private var thumbHeight: Int = 0
    private var thumbWidth: Int = 0

    private var thumbScale = 1f
    private var pivotRatio = 1f
    private var imageScale = 1f
    private var thumbAligned = false
    private var topOffset: Int = 0
    private var originalY: Float = 0.toFloat()

    init {
        // Check if the thumbnail is visible.
        thumbVisible = thumbView?.getGlobalVisibleRect(thumbRect) ?: false

        // Store the original Y position of the full view and start alpha value.
        originalY = fullView.y
        // When closing or returning, the fade starts from the background's current alpha instead
        // of jumping to opaque.
        startAlpha = if (reverse || isReturn) {
            fullBackground.alpha.toFloat()
        } else {
            1f
        }
        // Get the global visible rect of the root view.
        rootView.getGlobalVisibleRect(rootRect)

        // Store the width and height of the root view.
        rootWidth = rootView.width
        rootHeight = rootView.height

        // Store the height and width of the thumbnail view.
        thumbHeight = thumbView?.height ?: 0
        thumbWidth = thumbView?.width ?: 0

        // Calculate the ratios of the root view size to the full view size.
        val widthRatio = rootView.width / scaledWidth
        val heightRatio = rootView.height / scaledHeight

        // Scale the full view to fit the root view and calculate the thumbnail scale.
        if (widthRatio > heightRatio) {
            scaledWidth *= heightRatio
            scaledHeight *= heightRatio
            thumbScale = if (thumbView != null) {
                scaledHeight / (thumbView.drawable.minimumHeight).toFloat()
            } else {
                1f
            }
        } else {
            scaledWidth *= widthRatio
            scaledHeight *= widthRatio
            thumbScale = if (thumbView != null) {
                scaledHeight / (thumbView.drawable.minimumHeight).toFloat()
            } else {
                1f
            }
        }

        // These are how far the view grows from the thumbnail's visible size by the end of the
        // animation.
        widthDelta = scaledWidth - thumbRect.width()
        heightDelta = scaledHeight - thumbRect.height()

        // A tall image takes its pivot and start scale from the thumbnail width; otherwise from
        // its height.
        if (scaledHeight > scaledWidth) {
            pivotRatio = thumbWidth / scaledWidth
            imageScale = (thumbWidth).toFloat() / (if (thumbView != null) thumbView.drawable.intrinsicWidth.toFloat() else 1f)
        } else {
            pivotRatio = (thumbHeight) / scaledHeight
            imageScale = (thumbHeight).toFloat() / (if (thumbView != null) thumbView.drawable.intrinsicHeight.toFloat() else 1f)
        }
        // True only when the thumbnail is clipped and its visible top equals the root's top. Its
        // hidden part is then added to the y offset.
        thumbAligned = !(thumbHeight == thumbRect.height() || rootRect.top != thumbRect.top)

        /*If the thumbnail is not visible we size the full view and set its scaleType immediately*/
        if (!thumbVisible) {
            fullView.layoutParams.width = scaledWidth.toInt()
            fullView.layoutParams.height = scaledHeight.toInt()
            fullView.scaleType = ImageView.ScaleType.FIT_CENTER

            // Top of the vertically centred image. Example: rootHeight 1920 and scaledHeight 1080
            // give 420.
            topOffset = ((rootHeight - scaledHeight) / 2).toInt()
        }

        /*We pick the animation state*/
        state = when {
            !reverse && !isReturn -> AnimationState.OPEN
            isReturn -> AnimationState.RETURN
            movedDown && !thumbVisible -> AnimationState.CLOSE_DOWN_AFTER_MOVE
            thumbVisible -> AnimationState.CLOSE
            else -> AnimationState.CLOSE_DOWN
        }

        setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) {
                // Closing hides the pager and detaches its adapter, so only fullView is seen
                // moving. The thumbnail stays invisible until the end.
                if (!reverse) imagePreviewParent.visibility = View.VISIBLE else {
                    viewPager.visibility = View.GONE
                    viewPager.adapter = null
                }
                fullView.visibility = View.VISIBLE
                thumbView?.visibility = View.INVISIBLE
                thumbView?.requestLayout()
                fullBackground.visibility = View.VISIBLE
            }

            override fun onAnimationRepeat(animation: Animation) {
            }

            override fun onAnimationEnd(animation: Animation) {
                // After closing, the whole preview is removed. After opening, the pager replaces
                // fullView.
                if (reverse) {
                    imagePreviewParent.visibility = View.GONE
                    fullBackground.visibility = View.GONE
                } else {
                    viewPager.visibility = View.VISIBLE
                }
                thumbView?.visibility = View.VISIBLE
                fullView.visibility = View.GONE
            }


        })
        setDuration(duration)
    }

    /***
     * Applies the animation of the current state; when reversed the time runs backwards,
     * so the same state serves for opening and closing
     * @param interpolatedTime time of the [Animation]
     * @param transformation
     */
    override fun applyTransformation(interpolatedTime: Float, transformation: Transformation) {
        var t = interpolatedTime
        // With reverse, t runs from 1 to 0, so the OPEN formulas also play the close.
        if (reverse) t = 1 - t
        var tx = 0f
        var ty = 0f
        var ts = 1f
        var a = 1f

        when (state) {
            AnimationState.OPEN, AnimationState.CLOSE -> {
                val progressWidth = (thumbWidth + widthDelta * t).toInt()
                val progressHeight = (thumbRect.height() + heightDelta * t).toInt()

                // Calculate the scale, alpha and position for the image.
                ts = imageScale + (thumbScale - imageScale) * t
                // Both offsets shrink to zero at t = 1, so the fully opened image ends
                // untranslated.
                val xOffset = (scaledWidth * pivotRatio - thumbWidth) / 2f * (1f - t)
                val yOffset = ((scaledHeight * pivotRatio - thumbHeight) / 2f + if (thumbAligned) {
                    thumbHeight - thumbRect.height()
                } else {
                    0
                }) * (1f - t)
                if (thumbView != null) {
                    // x moves from the thumbnail's left to the horizontally centred position.
                    tx = thumbView.left + ((rootWidth - scaledWidth) / 2f - thumbView.left) * t
                }
                ty = if (movedDown) {
                    // (rootRect.bottom - rootHeight) is the root's top on screen when its bottom
                    // is not clipped. Subtracting it at t = 0 turns the thumbnail's screen top
                    // into root coordinates.
                    thumbRect.top + (originalY - thumbRect.top) * t - (rootRect.bottom - rootHeight) * (1f - t)
                } else {
                    thumbRect.top + ((rootHeight - scaledHeight) / 2f - thumbRect.top) * t - (rootRect.bottom - rootHeight) * (1f - t)
                }
                a = startAlpha * t
                // Apply the transformation to the image.
                val matrix = fullView.imageMatrix
                matrix.setScale(ts, ts)
                matrix.postTranslate(-xOffset, -yOffset)
                fullView.layoutParams.width = progressWidth
                fullView.layoutParams.height = progressHeight
                fullView.x = tx
                fullView.y = ty
                fullView.requestLayout()
            }
            AnimationState.CLOSE_DOWN -> {
                a = startAlpha * t
                // Under reverse, y slides from topOffset at the start to rootRect.bottom, off the
                // bottom edge.
                ty = topOffset + (1 - t) * (rootRect.bottom - topOffset)
                fullView.y = ty
            }
            AnimationState.CLOSE_DOWN_AFTER_MOVE -> {
                a = startAlpha * t
                ty = originalY + (1 - t) * (rootRect.bottom - originalY)
                fullView.y = ty
            }
            AnimationState.RETURN -> {
                // As t rises, alpha goes from startAlpha to 1 and y goes from originalY back to
                // the centred top.
                a = startAlpha + t * (1 - startAlpha)
                ty = (rootHeight - scaledHeight) / 2 + (originalY - (rootHeight - scaledHeight) / 2) * (1 - t)
                fullView.y = ty
            }
        }
        // Every state sets the background alpha on each frame.
        fullBackground.alpha = a

    }

    override fun initialize(width: Int, height: Int, parentWidth: Int, parentHeight: Int) {
        super.initialize(width, height, parentWidth, parentHeight)
    }

    /**
     * Returns true because size and position change on every frame.
     */
    override fun willChangeBounds(): Boolean {
        return true
    }

    /***
     * Animation state, OPEN will open image preview, CLOSE will close and return image to initial thumb position
     * CLOSE_DOWN_AFTER_MOVE will close image while it's translatedY, CLOSE_DOWN will close image when the thumb is not visible,
     * RETURN will move the image back to its centered position
     */
    enum class AnimationState {
        OPEN, CLOSE, CLOSE_DOWN, CLOSE_DOWN_AFTER_MOVE, RETURN
    }
}
