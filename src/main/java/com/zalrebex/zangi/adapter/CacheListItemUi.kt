/*
 * Builds one row of a cache list in code as an outer vertical LinearLayout holding a
 * RelativeLayout row and then a thin divider. The row puts a 40dp avatar at the start, a
 * single-line name after it, and at the end both a size label and a progress bar. The label and
 * bar are anchored to the same end edge and centred vertically, so they sit in one spot. As built,
 * only the progress bar shows and the label is gone. Every view that needs finding carries an id.
 * On API 17 and up, placement uses start/end rules so the row mirrors in right-to-left layouts;
 * older versions fall back to left/right.
 */
package com.zalrebex.zangi.adapter

import android.content.Context
import android.graphics.Typeface
import android.os.Build
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout

import com.zalrebex.zangi.screens.endMargin
import com.simusamobi.voip.R

import org.jetbrains.anko.AnkoComponent
import org.jetbrains.anko.AnkoContext
import org.jetbrains.anko.alignParentEnd
import org.jetbrains.anko.alignParentLeft
import org.jetbrains.anko.alignParentRight
import org.jetbrains.anko.alignParentStart
import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.backgroundResource
import org.jetbrains.anko.centerVertically
import org.jetbrains.anko.dip
import org.jetbrains.anko.endOf
import org.jetbrains.anko.imageView
import org.jetbrains.anko.leftPadding
import org.jetbrains.anko.linearLayout
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.progressBar
import org.jetbrains.anko.relativeLayout
import org.jetbrains.anko.rightOf
import org.jetbrains.anko.rightPadding
import org.jetbrains.anko.singleLine
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textView
import org.jetbrains.anko.view
import org.jetbrains.anko.wrapContent

/**
 * Anko component whose createView returns the whole row tree, rooted at the LinearLayout.
 */
class CacheListItemUi(_context: Context) : AnkoComponent<ViewGroup> {
    private var context: Context = _context

    override fun createView(ui: AnkoContext<ViewGroup>): View {
        return with(ui) {
            linearLayout {
                orientation = LinearLayout.VERTICAL
                backgroundColor = R.color.settings_page_bg_color
                backgroundResource = R.drawable.list_item_or_button_click_riple_hover
                relativeLayout {
                    backgroundColor = R.color.settings_page_bg_color
                    backgroundResource = R.color.outgoing_screen_buttons_menu_disable_circke_stroke_full_transparent_color

                    imageView {
                        id = R.id.cache_avatar
                        scaleType = ImageView.ScaleType.CENTER_CROP
                    }.lparams(dip(40), dip(40)) {
                        // JELLY_BEAN_MR1 is API 17, where RelativeLayout gained start/end rules
                        // and margins; below that only the left/right forms exist, which is why
                        // each placement below has this two-way branch.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                            alignParentStart()
                        } else {
                            alignParentLeft()
                        }
                    }

                    textView {
                        id = R.id.cache_name
                        singleLine = true
                        textColor = resources.getColor(R.color.primary_text_color_in_settings_page)
                        textSize = 16f
                        gravity = Gravity.CENTER_VERTICAL
                        typeface = Typeface.SANS_SERIF
                        // With singleLine set, a name too long for the width is cut with an
                        // ellipsis at its end instead of wrapping or growing the row.
                        ellipsize = TextUtils.TruncateAt.END
                    }.lparams(wrapContent, matchParent) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                            endOf(R.id.cache_avatar)
                        } else {
                            rightOf(R.id.cache_avatar)
                        }
                        centerVertically()
                        // This end margin keeps the name clear of the end-aligned views: the 56dp
                        // progress bar fits in the 80dp, leaving 24dp of gap.
                        endMargin = dip(80)
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                            marginStart = dip(14)
                        } else {
                            leftMargin = dip(14)
                        }
                        gravity = Gravity.START
                    }

                    textView {
                        id = R.id.cache_size
                        singleLine = true
                        textColor = resources.getColor(R.color.app_main_color)
                        textSize = 16f
                        // Starts hidden, so its end spot is held by the progress bar declared
                        // below; making this visible without hiding the bar would draw the two on
                        // top of each other.
                        visibility = View.GONE
                        typeface = Typeface.SANS_SERIF
                    }.lparams(wrapContent, matchParent) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                            alignParentEnd()
                        } else {
                            alignParentRight()
                        }
                        centerVertically()
                        gravity = Gravity.CENTER_VERTICAL
                    }

                    progressBar {
                        id = R.id.cache_progress_adapter
                        visibility = View.VISIBLE
                        // With 16dp padding on each side of the 56dp-wide bar, 56 - 32 = 24dp is
                        // left for the spinner itself.
                        rightPadding = dip(16)
                        leftPadding = dip(16)
                    }.lparams(dip(56), matchParent) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                            alignParentEnd()
                        } else {
                            alignParentRight()
                        }
                        centerVertically()
                        gravity = Gravity.CENTER_VERTICAL
                    }
                }.lparams(wrapContent, wrapContent) {
                    // Insets the row 6dp top and bottom and 14dp left and right inside the outer
                    // layout; the divider below is outside these margins and spans the full width.
                    topMargin = dip(6)
                    leftMargin = dip(14)
                    rightMargin = dip(14)
                    bottomMargin = dip(6)
                }

                // Half-dp divider under the row; dip converts it to pixels, e.g. 0.5 × density 2.0
                // = 1 pixel.
                view {
                    backgroundColor = resources.getColor(R.color.divider_color)
                }.lparams(matchParent, dip(0.5f))
            }
        }
    }

}
