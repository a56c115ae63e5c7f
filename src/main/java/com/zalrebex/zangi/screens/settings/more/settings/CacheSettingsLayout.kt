/*
 * Builds a settings screen in code with Anko: one relative layout holding a list and an
 * empty-state message, both filling the whole area. The two private fields stay null until
 * createView runs, which assigns them as the views are made. The message starts hidden, so the
 * list alone shows at first.
 */
package com.zalrebex.zangi.screens.settings.more.settings

import android.support.v4.content.ContextCompat
import android.support.v7.widget.RecyclerView
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.simusamobi.voip.R
import org.jetbrains.anko.AnkoComponent
import org.jetbrains.anko.AnkoContext
import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.centerInParent
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.recyclerview.v7.recyclerView
import org.jetbrains.anko.relativeLayout
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textView

class CacheSettingsLayout : AnkoComponent<ViewGroup> {
    /**
     * Assigned only inside createView.
     */
    private var recyclerView: RecyclerView? = null
    private var emptyInfoView: TextView? = null


    override fun createView(ui: AnkoContext<ViewGroup>): View {
        return with(ui) {
            relativeLayout {
                backgroundColor = ContextCompat.getColor(context, R.color.settings_page_bg_color)

                // The id lets other code find this list, which takes the full width and height of
                // the layout.
                recyclerView = recyclerView {
                    id = R.id.cache_recycler_view
                }.lparams(width = matchParent, height = matchParent)

                emptyInfoView = textView {
                    // Padding comes from dimension resources, in the order left, top, right,
                    // bottom.
                    setPadding(resources.getDimensionPixelOffset(R.dimen.settings_pages_left_margin),
                            resources.getDimensionPixelOffset(R.dimen.settings_pages_row_top_margin),
                            resources.getDimensionPixelOffset(R.dimen.settings_pages_right_margin_for_text),
                            resources.getDimensionPixelOffset(R.dimen.settings_pages_row_bottom_margin))
                    id = R.id.cache_empty_info
                    // GONE takes no layout space, so only the list is visible until this view's
                    // visibility changes.
                    visibility = View.GONE
                    gravity = Gravity.CENTER
                    textSize = 16f

                    textColor = resources.getColor(R.color.primary_text_color_in_settings_page)
                    text = resources.getString(R.string.empty_cache_info)
                }.lparams(width = matchParent, height = matchParent) {
                    centerInParent()
                }
            }
        }
    }
}
