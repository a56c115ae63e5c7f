/*
 * Builds a header row in code with Anko rather than from XML: a RelativeLayout holding one bold,
 * single-line TextView that shows the indicator_messages string in the app's main color. The
 * TextView gets the id cache_sub_text, the same id CacheSubTextHolder looks up, so that holder can
 * wrap the returned view and change its text. createView hands the finished layout to the Anko
 * context's view manager and also returns it.
 */
package com.zalrebex.zangi.adapter

import android.content.Context
import android.graphics.Typeface
import android.os.Build
import android.view.View
import android.view.ViewGroup
import android.view.ViewManager
import android.widget.RelativeLayout
import android.widget.TextView
import com.simusamobi.voip.R
import org.jetbrains.anko.AnkoComponent
import org.jetbrains.anko.AnkoContext
import org.jetbrains.anko._RelativeLayout
import org.jetbrains.anko.bottomPadding
import org.jetbrains.anko.dip
import org.jetbrains.anko.leftPadding
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.rightPadding
import org.jetbrains.anko.singleLine
import org.jetbrains.anko.textColor
import org.jetbrains.anko.topPadding
import org.jetbrains.anko.wrapContent

class IndicatorViewFactory(private val context: Context) : AnkoComponent<ViewGroup> {
    override fun createView(ui: AnkoContext<ViewGroup>): View {
        val manager = ui as ViewManager
        val relativeLayout = _RelativeLayout(ui.ctx)
        val layoutManager: ViewManager = relativeLayout

        val textView = TextView(relativeLayout.context)
        textView.id = R.id.cache_sub_text
        textView.text = textView.resources.getString(R.string.indicator_messages)
        textView.singleLine = true
        textView.textColor = textView.resources.getColor(R.color.app_main_color)
        textView.textSize = 14f
        textView.typeface = Typeface.DEFAULT_BOLD
        // dip converts density-independent pixels to device pixels, so the padding scales with
        // screen density.
        textView.topPadding = textView.dip(21)
        textView.bottomPadding = textView.dip(7)
        textView.leftPadding = textView.dip(17)
        textView.rightPadding = textView.dip(16)
        relativeLayout.addView(textView)

        val layoutParamsWidthMatchParent = matchParent
        val layoutParamsHeightWrapContent = wrapContent

        val layoutParams = RelativeLayout.LayoutParams(
            layoutParamsWidthMatchParent,
            layoutParamsHeightWrapContent
        )
        // Start-relative rules exist only from API 17, so older devices fall back to left
        // alignment, which matches start in left-to-right layouts.
        if (Build.VERSION.SDK_INT >= 17) {
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_START)
        } else {
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT)
        }
        layoutParams.addRule(RelativeLayout.CENTER_VERTICAL)
        textView.layoutParams = layoutParams

        // No layout params are passed here; the layout goes to the Anko view manager and the same
        // instance is returned.
        manager.addView(relativeLayout, null)
        return relativeLayout
    }
}
