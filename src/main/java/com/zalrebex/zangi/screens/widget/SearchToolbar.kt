/*
 * Builds a search bar in code: a colored RelativeLayout holding an edit text with a clear button
 * at its end. It forwards the edit text's search action and text changes to a SearchListener. The
 * layout is built by buildLayout, either called directly or lazily the first time getContainer or
 * getSearchText finds its view missing. Each build replaces the container, search text and clear
 * button fields together. The listener is read when each event fires, so setListener may be called
 * before or after the build.
 */
package com.zalrebex.zangi.screens.widget

import android.content.Context
import android.os.Build
import android.text.InputType
import android.util.TypedValue
import android.view.Gravity
import android.view.inputmethod.EditorInfo
import android.widget.ImageView
import android.widget.RelativeLayout

import com.zalrebex.zangi.extended.CustomEditText
import com.simusamobi.voip.R

import org.jetbrains.anko.alignParentEnd
import org.jetbrains.anko.alignParentStart
import org.jetbrains.anko.backgroundResource
import org.jetbrains.anko.centerVertically
import org.jetbrains.anko.custom.ankoView
import org.jetbrains.anko.dimen
import org.jetbrains.anko.dip
import org.jetbrains.anko.hintTextColor
import org.jetbrains.anko.imageResource
import org.jetbrains.anko.imageView
import org.jetbrains.anko.leftPadding
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.relativeLayout
import org.jetbrains.anko.rightPadding
import org.jetbrains.anko.sdk25.coroutines.onClick
import org.jetbrains.anko.sdk25.coroutines.onEditorAction
import org.jetbrains.anko.sdk25.coroutines.textChangedListener
import org.jetbrains.anko.startOf
import org.jetbrains.anko.textColor
import org.jetbrains.anko.wrapContent

class SearchToolbar(_context: Context) {
    /**
     * Used for the lazy builds in the getters and for the text colors, which are read from this
     * context even when buildLayout is handed a different one.
     */
    private var context: Context? = _context

    private var clearButton: ImageView? = null

    private var searchText: CustomEditText? = null

    private var container: RelativeLayout? = null

    private var listener: SearchListener? = null

    fun buildLayout(context: android.content.Context) {
        // Stays 0 when the theme does not resolve actionBarSize, which gives the bar zero height.
        var h = 0

        val tv = TypedValue()

        if (context.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
            h = TypedValue.complexToDimensionPixelSize(tv.data, context.getResources().getDisplayMetrics())
        }

        val viewELVar = context.relativeLayout {
            gravity = Gravity.CENTER_VERTICAL
            isClickable = true
            layoutParams = RelativeLayout.LayoutParams(matchParent, h).apply {
                addRule(RelativeLayout.CENTER_VERTICAL)
                val start = dip(40)
                // marginStart only exists from API 17, so older devices fall back to a left margin
                // of the same 40 dp.
                if (Build.VERSION.SDK_INT >= 17) {
                    marginStart = start
                } else {
                    leftMargin = start
                }
            }
            setBackgroundColor(resources.getColor(R.color.app_main_color))
            clipChildren = false

            val searchTextEL = ankoView({ CustomEditText(it) }, theme = 0) {
                id = R.id.search_text_view
                hint = resources.getString(R.string.search)
                setImeActionLabel(resources.getString(R.string.search), 0)
                textColor = this@SearchToolbar.context!!.resources.getColor(R.color.color_white)
                hintTextColor = this@SearchToolbar.context!!.resources.getColor(R.color.color_white_trans_9)
                inputType = InputType.TYPE_CLASS_TEXT
                gravity = Gravity.CENTER_VERTICAL
                imeOptions = EditorInfo.IME_ACTION_SEARCH
                isCursorVisible = true
                backgroundResource = R.drawable.toolbar_search_edit_text_background

                // Any other IME action, such as done or next, is ignored.
                onEditorAction { _, actionId, _ ->
                    if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                        listener?.onSearch()
                    }
                }

                textChangedListener {
                    // The second value passed on is before, the number of characters replaced, not
                    // the number of new ones; for example, clearing "abc" reports ("", 3).
                    onTextChanged { s: CharSequence?, _: Int, before: Int, _: Int -> listener?.onTextChanged(s.toString(), before) }
                }

                // This overrides the CENTER_VERTICAL gravity set above, because the later
                // assignment wins.
                gravity = Gravity.START
            }.lparams(matchParent, matchParent) {
                alignParentStart()
                // The clear button is referred to by id although it is added afterwards, because
                // RelativeLayout resolves sibling ids when it lays out.
                startOf(R.id.search_clear_view)
                centerVertically()
            }
            searchText = searchTextEL

            val clearEL = imageView {
                id = R.id.search_clear_view
                imageResource = R.drawable.close_search_view
                // Clearing goes through setText, so it also fires the text-changed callback above
                // and the listener sees the emptied text.
                onClick {
                    searchText?.apply {
                        isCursorVisible = true
                        enableInput(true)
                        requestFocus()
                        setText("")
                    }
                }

                backgroundResource = R.drawable.list_item_or_button_click_riple_hover
            }.lparams(wrapContent, matchParent) {
                alignParentEnd()
                centerVertically()
                // These paddings are set on the enclosing layout, not on the button
                rightPadding = dimen(R.dimen.padding)
                leftPadding = dimen(R.dimen.padding)
            }
            clearButton = clearEL
        }
        container = viewELVar
    }

    fun setListener(listener: SearchListener?) {
        this.listener = listener
    }

    fun getListener(): SearchListener? {
        return listener
    }

    /**
     * Builds on first use; later calls return the same container until buildLayout runs again.
     */
    fun getContainer(): RelativeLayout {
        if (container == null) {
            buildLayout(context!!)
        }
        return container!!
    }

    fun getSearchText(): CustomEditText {
        // The container and this edit text are set by the same build, so this is null only before
        // any build has run.
        if (searchText == null) {
            buildLayout(context!!)
        }

        return searchText!!
    }

    /**
     * Unlike the other getters, this never triggers a build and returns null until buildLayout has
     * run.
     */
    fun getClearButton(): ImageView? {
       return clearButton
    }

    interface SearchListener {
        fun onSearch()
        fun onTextChanged(text: String, count: Int)
    }

}
