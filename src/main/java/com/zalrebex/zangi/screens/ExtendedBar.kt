/*
 * Builds an action-bar-height horizontal strip in code. It holds a close area, a bold selection
 * count and a right-aligned row of image buttons made from a key-to-drawable map. The constructor
 * sizes and styles the bar, then builds all children once. Every click goes out through the
 * delegate as an Int: 0 for the close area, otherwise the clicked button's map key. Callers set
 * the delegate, then update the count text and show or hide buttons by key.
 */
package com.zalrebex.zangi.screens

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.support.v4.content.ContextCompat
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.simusamobi.voip.R

import java.util.ArrayList
import java.util.LinkedHashMap

import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.bottomPadding
import org.jetbrains.anko.leftPadding
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.rightPadding
import org.jetbrains.anko.singleLine
import org.jetbrains.anko.textColor
import org.jetbrains.anko.topPadding
import org.jetbrains.anko.wrapContent

class ExtendedBar(context: Context, map: LinkedHashMap<Int, Int>): LinearLayout(context) {

    var closeButton: ImageView? = null
    var countOfSelectionTextView: TextView? = null
    var linearLayout: LinearLayout? = null
    var buttonsList = ArrayList<ImageView>()
    var delegate: ButtonsClickListener? = null
    /**
     * Property initializers and init blocks run in declaration order, so this is assigned before
     * init calls createExtendedBar, which dereferences it with !!.
     */
    var map: LinkedHashMap<Int, Int>? = map


    init {
        val typedValue = TypedValue()
        var actionBarSize = 0
        // If the theme does not resolve actionBarSize, the height stays 0 and the bar takes no
        // vertical space.
        if (context.theme.resolveAttribute(android.R.attr.actionBarSize, typedValue, true)) {
            actionBarSize = TypedValue.complexToDimensionPixelSize(typedValue.data, context.resources.displayMetrics)
        }
        layoutParams = LinearLayout.LayoutParams(matchParent, actionBarSize)
        orientation = LinearLayout.HORIZONTAL
        backgroundColor = ContextCompat.getColor(context, R.color.background_color)
        // Lets children, such as the click ripple backgrounds, draw past this layout's bounds.
        clipChildren = false
        gravity = Gravity.CENTER_VERTICAL
        // Makes the bar consume touches, so taps on empty parts of it do not reach views
        // underneath.
        isClickable = true

        createExtendedBar()
    }

    fun createExtendedBar() {
        val relativeLayuot = RelativeLayout(context)
        relativeLayuot.layoutParams = RelativeLayout.LayoutParams(wrapContent, wrapContent)
        relativeLayuot.tag = 2
        relativeLayuot.leftPadding = context.resources.getDimensionPixelOffset(R.dimen.extend_bar_close_relative_padding)

        // The whole padded wrapper is the close target and always reports 0, whatever its tag is,
        // so a map key of 0 would report the same value as close.
        relativeLayuot.setOnClickListener {
            delegate?.buttonsClick(0)
        }

        // This local shadows the closeButton property, which therefore stays null.
        val closeButton = ImageView(context)
        closeButton.layoutParams = RelativeLayout.LayoutParams(wrapContent, wrapContent)
        closeButton.leftPadding = context.resources.getDimensionPixelOffset(R.dimen.extend_bar_left_right_padding)
        closeButton.rightPadding = context.resources.getDimensionPixelOffset(R.dimen.extend_bar_left_right_padding)
        closeButton.bottomPadding = context.resources.getDimensionPixelOffset(R.dimen.extend_bar_left_right_padding)
        closeButton.topPadding = context.resources.getDimensionPixelOffset(R.dimen.extend_bar_left_right_padding)
        closeButton.setImageResource(R.drawable.ic_close_panel)
        closeButton.setBackgroundResource(R.drawable.extend_bar_click_riple)
        relativeLayuot.addView(closeButton)

        this.addView(relativeLayuot)

        countOfSelectionTextView = TextView(context)
        val layoutParams = RelativeLayout.LayoutParams(wrapContent, wrapContent)
        countOfSelectionTextView?.layoutParams = layoutParams
        countOfSelectionTextView?.let { it.singleLine = true }
        // Shows "1" until setCount replaces it.
        countOfSelectionTextView?.text = "1"
        val color = Color.parseColor("#000000")
        countOfSelectionTextView?.let { it.textColor = color }
        countOfSelectionTextView?.textSize = 20F
        countOfSelectionTextView?.let { it.leftPadding = context.resources.getDimensionPixelOffset(R.dimen.extend_bar_count_button_padding) }
        countOfSelectionTextView?.typeface = Typeface.DEFAULT_BOLD

        this.addView(countOfSelectionTextView)


        // Initializing LinearLayout for buttons
        linearLayout = LinearLayout(context)
        // Full remaining width with END gravity pushes the buttons to the right edge of the bar.
        val layoutParams2 = LinearLayout.LayoutParams(matchParent, wrapContent)
        layoutParams2.gravity = Gravity.CENTER_VERTICAL
        layoutParams2.leftMargin = context.resources.getDimensionPixelOffset(R.dimen.extend_bar_left_right_padding)
        linearLayout?.layoutParams = layoutParams2
        linearLayout?.gravity = Gravity.END
        linearLayout?.orientation = LinearLayout.HORIZONTAL

        // LinkedHashMap iterates in insertion order, so a map built as {3→a, 5→b} yields button 3
        // left of button 5.
        for ((k, v) in map!!) {
            val button = createButton(k, v)
            buttonsList.add(button)
            linearLayout?.addView(button)
        }

        this.addView(linearLayout)
    }

    fun createButton(tag: Int, imageRes: Int): ImageView {
        val button = ImageView(context)
        button.layoutParams = RelativeLayout.LayoutParams(wrapContent, wrapContent)
        button.tag = tag
        button.leftPadding = context.resources.getDimensionPixelOffset(R.dimen.extend_bar_left_right_padding)
        button.rightPadding = context.resources.getDimensionPixelOffset(R.dimen.extend_bar_left_right_padding)
        button.bottomPadding = context.resources.getDimensionPixelOffset(R.dimen.extend_bar_left_right_padding)
        button.topPadding = context.resources.getDimensionPixelOffset(R.dimen.extend_bar_left_right_padding)
        button.setImageResource(imageRes)
        button.setBackgroundResource(R.drawable.extend_bar_click_riple)

        // The tag captured here is the map key, which is what the delegate receives.
        button.setOnClickListener {
            delegate?.buttonsClick(tag)
        }
        return button
    }

    fun hide() {
        visibility = View.GONE
    }

    fun show() {
        visibility = View.VISIBLE
    }

    /**
     * Only the first button whose tag equals the key changes. GONE frees its space, so the
     * remaining right-aligned buttons shift over, and an unknown key does nothing.
     */
    fun isShowInfoOrCopyButton(isShow: Boolean, tag: Int) {
        for (button in buttonsList) {
            if (button.tag == tag) {
                if (isShow) {
                    button.visibility = View.VISIBLE
                } else {
                    button.visibility = View.GONE
                }
                break
            }
        }
    }

    interface ButtonsClickListener {
        fun buttonsClick(position: Int)
    }

    /**
     * Returns the first button whose tag equals the key, or null when no map key matched.
     */
    fun getItemByTag(tag: Int): ImageView? {
        for (i in this.buttonsList) {
            if (i.tag == tag) {
                return i
            }
        }
        return null
    }

    fun setCount(value: String) {
        // The view is created during init, so this !! holds unless the property is later set to
        // null.
        countOfSelectionTextView!!.text = value
    }

    fun getCount(): String {
        return ""
    }
}
