/*
 * Builds a bottom bar with an optional image button at each side and a centred title between them.
 * Each of the three children is made lazily the first time its property is read, styled, given a
 * click handler that forwards to the delegate, and added to the bar. Assigning a replacement
 * removes the old view first. The layout-param helpers are rerun whenever an item, an image or the
 * bar's own layout params change, so placement stays fixed. The show methods create missing
 * children, while the hide methods leave them uncreated.
 */
package com.zalrebex.zangi.mediabrowser

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.zalrebex.zangi.utils.DimenUtils
import com.simusamobi.voip.R
import org.jetbrains.anko.sdk25.coroutines.onClick

class BottomBar(context: Context) : RelativeLayout(context) {

    /**
     * Sizes are in dp, converted with DimenUtils.dpToPx when params are built. Each side item is a
     * 48 by 48 square kept 14 from its outer edge and 17 from the inner side. With both margins, a
     * side item takes up 14 + 48 + 17 = 79 dp of width.
     */
    private val ITEM_WIDTH = 48
    private val ITEM_MARGIN = 17
    private val ITEM_MARGIN_FROM_BORDER = 14

    init {
        setBackgroundColor(context.resources.getColor(R.color.color_black_50p))
    }

    private var _leftItem: ImageView? = null
    /**
     * Reading this property adds an ImageView to the bar if none exists yet, so any read, even one
     * made only to check it, makes the item appear.
     */
    var leftItem: ImageView
        get() {
            if (_leftItem == null) {
                val imageView = ImageView(context)
                _leftItem = imageView
                imageView.scaleType = ImageView.ScaleType.CENTER_INSIDE
                val background = Drawable.createFromPath("?android:attr/selectableItemBackground")
                imageView.background = background
                setLeftItemLayoutParams()
                imageView.onClick {
                    delegate?.onLeftItemClick()
                }
                addView(imageView)
            }
            return _leftItem!!
        }
        set(value) {
            // The old view is detached before the new one is stored, so only one left item is ever
            // a child of this bar.
            _leftItem?.let {
                removeView(it)
                _leftItem = null
            }
            _leftItem = value
            setLeftItemLayoutParams()
            _leftItem?.onClick {
                delegate?.onLeftItemClick()
            }
            // The view is added only when it has no parent. A view that is already a child of this
            // bar is then kept in place rather than added a second time.
            if (_leftItem?.parent == null) {
                addView(_leftItem)
            }
        }

    /**
     * A new params object is built on every call and applied only if the item exists. This keeps
     * calls harmless before the item is created.
     */
    private fun setLeftItemLayoutParams() {
        val layoutParams = android.widget.RelativeLayout.LayoutParams(DimenUtils.dpToPx(ITEM_WIDTH), DimenUtils.dpToPx(ITEM_WIDTH))
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT)
        layoutParams.addRule(RelativeLayout.CENTER_VERTICAL)
        layoutParams.leftMargin = DimenUtils.dpToPx(ITEM_MARGIN_FROM_BORDER)
        layoutParams.rightMargin = DimenUtils.dpToPx(ITEM_MARGIN)
        _leftItem?.layoutParams = layoutParams
    }

    private var _rightItem: ImageView? = null
    var rightItem: ImageView
        get() {
            if (_rightItem == null) {
                val imageView = ImageView(context)
                _rightItem = imageView
                imageView.scaleType = ImageView.ScaleType.CENTER_INSIDE
                val background = Drawable.createFromPath("?android:attr/selectableItemBackground")
                imageView.background = background
                setRightItemLayoutParams()
                imageView.onClick {
                    delegate?.onRightItemClick()
                }
                addView(imageView)
            }
            return _rightItem!!
        }
        set(value) {
            _rightItem?.let {
                removeView(it)
                _rightItem = null
            }
            _rightItem = value
            _rightItem?.onClick {
                delegate?.onRightItemClick()
            }
            setRightItemLayoutParams()
            if (_rightItem?.parent == null) {
                addView(_rightItem)
            }
        }

    private fun setRightItemLayoutParams() {
        val layoutParams = android.widget.RelativeLayout.LayoutParams(DimenUtils.dpToPx(ITEM_WIDTH), DimenUtils.dpToPx(ITEM_WIDTH))
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
        layoutParams.addRule(RelativeLayout.CENTER_VERTICAL)
        layoutParams.rightMargin = DimenUtils.dpToPx(ITEM_MARGIN_FROM_BORDER)
        layoutParams.leftMargin = DimenUtils.dpToPx(ITEM_MARGIN)
        _rightItem?.layoutParams = layoutParams
    }

    private var _titleTextView: android.widget.TextView? = null
    /**
     * This works like the side items, but the text view wraps its content and is centred in the
     * bar. It uses white 17sp text.
     */
    var titleTextView: TextView
        get() {
            if (_titleTextView == null) {
                val textView = TextView(context)
                _titleTextView = textView
                textView.gravity = Gravity.CENTER
                textView.setTextColor(context.resources.getColor(R.color.color_white))
                textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17f)
                setTitleLayoutParams()
                textView.onClick {
                    delegate?.onTitleClick()
                }
                addView(textView)
            }
            return _titleTextView!!
        }
        set(value) {
            _titleTextView?.let {
                removeView(it)
                _titleTextView = null
            }
            _titleTextView = value
            _titleTextView?.onClick {
                delegate?.onTitleClick()
            }
            setTitleLayoutParams()
            if (_titleTextView?.parent == null) {
                addView(_titleTextView)
            }
        }

    private fun setTitleLayoutParams() {
        val layoutParams = android.widget.RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT)
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT)
        _titleTextView?.layoutParams = layoutParams
    }

    /**
     * The delegate is looked up when a click happens, not when the handler is attached. It may
     * therefore be set or changed after the items exist, and clicks do nothing while it is null.
     */
    var delegate: Delegate? = null

    // The setter applies the image but does not store the value
    var leftImageResource: Int = 0
        set(value) {
            leftItem.setImageResource(value)
            setLeftItemLayoutParams()
        }

    /**
     * When the bar's own params are replaced, the side items get their sized and anchored params
     * again. The title's params are not rebuilt here.
     */
    override fun setLayoutParams(params: ViewGroup.LayoutParams?) {
        super.setLayoutParams(params)
        setLeftItemLayoutParams()
        setRightItemLayoutParams()
    }

    private var _title: CharSequence? = null
    /**
     * Reading the title returns null without creating the text view if none exists. Writing it
     * creates the text view through titleTextView.
     */
    var title: CharSequence?
        get() = _titleTextView?.text
        set(value) {
            titleTextView.text = value
        }

    // The setter applies the image but does not store the value
    var rightImageResource: Int = 0
        set(value) {
            rightItem.setImageResource(value)
            setRightItemLayoutParams()
        }

    /**
     * The null check stops hiding from creating an item that was never shown. showLeftItem, by
     * contrast, creates one through the getter.
     */
    fun hideLeftItem() {
        if (_leftItem != null) {
            leftItem.visibility = View.GONE
        }
    }

    fun showLeftItem() {
        leftItem.visibility = View.VISIBLE
    }

    fun hideRightItem() {
        if (_rightItem != null) {
            rightItem.visibility = View.GONE
        }
    }

    fun showRightItem() {
        rightItem.visibility = View.VISIBLE
    }

    /**
     * Like the side items, hiding does nothing when no title view exists. showTitle creates one if
     * needed.
     */
    fun hideTitle() {
        _titleTextView?.visibility = View.GONE
    }

    fun showTitle() {
        this.titleTextView.visibility = View.VISIBLE
    }

    /**
     * Implemented by the owner to receive clicks on the left item, the right item and the title.
     * Each callback is wired when its view is created or assigned.
     */
    interface Delegate {
        fun onLeftItemClick()
        fun onRightItemClick()
        fun onTitleClick()
    }

}
