/*
 * Builds a clickable list row in code that shows one phone number with a type label, a small
 * badge, a favorite star, a status text and a tappable trailing area on the right. The constructor
 * assembles the view tree once. A RelativeLayout holds a vertical column and the trailing area:
 * the column's top line has the number and star, and its bottom line has the type, badge and
 * status. configureItem then fills that tree from an InfoNumberItemSource and stores the source,
 * so the same row can be bound again to other data. Row clicks, long presses and taps on the
 * trailing area are passed, with this row as argument, to a weakly held
 * InfoNumberItemActionListener.
 */
package com.zalrebex.zangi.items

import android.content.Context
import android.os.Build
import android.support.v4.content.ContextCompat
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.zalrebex.zangi.utils.ViewUtils
import com.zalrebex.zangi.core.util.PhoneNumbers
import com.zalrebex.zangi.utils.DimenUtils
import com.simusamobi.voip.R
import org.jetbrains.anko.textColor
import java.lang.ref.WeakReference

class InfoNumberItem(context: Context?) : LinearLayout(context) {
    /**
     * Held weakly so the row does not keep its listener alive; while this is null, or after the
     * listener is collected, every click is silently dropped.
     */
    var delegate: WeakReference<InfoNumberItemActionListener>? = null
    /**
     * The source last passed to configureItem, null until the first bind; listeners can read it to
     * learn which number the tapped row shows.
     */
    var itemSource: InfoNumberItemSource? = null

    /**
     * All lateinit view fields are assigned inside init through createGeneralLayout, so they exist
     * before any caller can reach configureItem.
     */
    private lateinit var generalLayout: RelativeLayout
    private lateinit var mainLayout: LinearLayout
    private lateinit var moreLayout: LinearLayout
    private lateinit var moreTextView: TextView
    private lateinit var topL: LinearLayout
    private lateinit var numberTextView: TextView
    private lateinit var favoriteImageView: ImageView
    private lateinit var bottomL: LinearLayout
    private lateinit var numberTypeTextView: TextView
    private lateinit var statusTextView: TextView
    private lateinit var internalTextView: TextView

    init {
        setBackgroundResource(R.drawable.list_item_or_button_click_riple_hover)
        isClickable = true
        orientation = LinearLayout.VERTICAL
        // Row height comes from a dimension resource; with a null context it falls back to 0.
        val params = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            context?.resources?.getDimensionPixelOffset(R.dimen.contact_info_number_list_item_size) ?: 0
        )
        params.gravity = Gravity.CENTER
        layoutParams = params
        setOnClickListener { delegate?.get()?.onItemClick(this) }
        // Returning true consumes the long press, so the plain click listener does not also fire
        // for the same gesture.
        setOnLongClickListener {
            delegate?.get()?.onItemLongClick(this)
            true
        }
        // Only place the view tree is built; each helper adds its subtree to a container that an
        // earlier helper already assigned.
        createGeneralLayout()
    }

    private fun createGeneralLayout() {
        generalLayout = RelativeLayout(context)
        val params = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        params.topMargin = ViewUtils.dpToPx(6)
        params.bottomMargin = ViewUtils.dpToPx(6)
        params.addRule(RelativeLayout.CENTER_VERTICAL)
        generalLayout.layoutParams = params
        // The column and the trailing area are built and attached to generalLayout before
        // generalLayout itself is added to the row.
        createMainLayout()
        createMoreLayout()
        addView(generalLayout)
    }

    private fun createMainLayout() {
        mainLayout = LinearLayout(context)
        mainLayout.id = R.id.info_number_item_main_layout
        mainLayout.orientation = LinearLayout.VERTICAL
        val params = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT)
        params.addRule(RelativeLayout.CENTER_VERTICAL)
        mainLayout.layoutParams = params
        createTopL()
        createBottomL()
        generalLayout.addView(mainLayout)
    }

    private fun createTopL() {
        topL = LinearLayout(context)
        topL.orientation = LinearLayout.HORIZONTAL
        val params = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        topL.layoutParams = params
        createNumberTextView()
        // Added after the number, so the star follows it on the same horizontal line.
        createFavoriteImageView()
        mainLayout.addView(topL)
    }

    private fun createNumberTextView() {
        numberTextView = TextView(context)
        numberTextView.id = R.id.info_number_item_number_text_view
        // A single line keeps long numbers from growing the row past its fixed height.
        numberTextView.maxLines = 1
        numberTextView.textColor = ContextCompat.getColor(context, R.color.color_black)
        numberTextView.textSize = 16F
        val params = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        params.bottomMargin = ViewUtils.dpToPx(4)
        numberTextView.layoutParams = params
        topL.addView(numberTextView)
    }

    private fun createFavoriteImageView() {
        favoriteImageView = ImageView(context)
        favoriteImageView.id = R.id.info_number_item_favorite_image_view
        // Starts hidden; configureItem sets its visibility on each bind.
        favoriteImageView.visibility = View.GONE
        favoriteImageView.setImageResource(R.drawable.favorite_star)
        val params = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        params.leftMargin = context?.resources?.getDimensionPixelOffset(R.dimen.conversation_seek_bar_padding_size) ?: 0
        // marginStart exists only from API 17; older devices use leftMargin alone, newer ones also
        // get the start margin, which follows right-to-left layouts.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            params.marginStart = context?.resources?.getDimensionPixelOffset(R.dimen.conversation_seek_bar_padding_size) ?: 0
        }
        favoriteImageView.layoutParams = params
        topL.addView(favoriteImageView)
    }

    private fun createBottomL() {
        bottomL = LinearLayout(context)
        val params = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        params.gravity = Gravity.CENTER_VERTICAL
        bottomL.layoutParams = params
        // Children are added in this order, so from left to right: type label, badge, then status.
        createNumberTypeTextView()
        createInternalTextView()
        createStatusTextView()
        mainLayout.addView(bottomL)
    }

    private fun createNumberTypeTextView() {
        numberTypeTextView = TextView(context)
        numberTypeTextView.id = R.id.info_number_item_number_type_text_view
        // Default text until configureItem runs; the same label is used when a source has an empty
        // type.
        numberTypeTextView.text = context?.getString(R.string.title_mobile)
        numberTypeTextView.textColor = ContextCompat.getColor(context, R.color.contact_info_call_button_grey_color)
        numberTypeTextView.textSize = 13F
        val params = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        params.rightMargin = context?.resources?.getDimensionPixelOffset(R.dimen.conversation_seek_bar_padding_size) ?: 0
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            params.marginEnd = context?.resources?.getDimensionPixelOffset(R.dimen.conversation_seek_bar_padding_size) ?: 0
        }
        numberTypeTextView.layoutParams = params
        bottomL.addView(numberTypeTextView)
    }

    private fun createInternalTextView() {
        internalTextView = TextView(context)
        internalTextView.id = R.id.info_number_item_internal_text_view
        internalTextView.setBackgroundResource(R.drawable.zangi_number_icon_grey)
        internalTextView.setPadding(ViewUtils.dpToPx(10), 0, ViewUtils.dpToPx(10), 0)
        internalTextView.text = context?.getString(R.string.titel_zangi_lowCase)
        internalTextView.textColor = ContextCompat.getColor(context, R.color.color_white)
        internalTextView.textSize = 10F
        // Removing font padding lets the 10sp text fit inside the badge's fixed 14 dp height, with
        // 10 dp padding on each side.
        internalTextView.includeFontPadding = false
        val params = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewUtils.dpToPx(14))
        params.addRule(RelativeLayout.CENTER_IN_PARENT)
        internalTextView.layoutParams = params
        bottomL.addView(internalTextView)
    }

    private fun createStatusTextView() {
        statusTextView = TextView(context)
        statusTextView.id = R.id.info_number_item_status_text_view
        statusTextView.text = context?.getString(R.string.online)
        statusTextView.textColor = ContextCompat.getColor(context, R.color.contact_info_call_button_grey_color)
        statusTextView.textSize = 13F
        val params = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            params.marginStart = context?.resources?.getDimensionPixelOffset(R.dimen.conversation_seek_bar_padding_size) ?: 0
        }
        // Set after marginStart as well; on API 17+ the start margin applies when present,
        // otherwise this left margin does.
        params.leftMargin = context?.resources?.getDimensionPixelOffset(R.dimen.conversation_seek_bar_padding_size) ?: 0
        statusTextView.layoutParams = params
        bottomL.addView(statusTextView)
    }

    private fun createMoreLayout() {
        moreLayout = LinearLayout(context)
        moreLayout.id = R.id.info_number_item_more_layout
        moreLayout.setBackgroundResource(R.drawable.list_item_or_button_click_riple_hover)
        moreLayout.isClickable = true
        // The trailing area is at least the sub_title_height dimension tall, or 0 without a
        // context, and centers its text vertically.
        moreLayout.minimumHeight = context?.resources?.getDimensionPixelOffset(R.dimen.sub_title_height) ?: 0
        moreLayout.gravity = Gravity.CENTER_VERTICAL
        val params = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        params.addRule(RelativeLayout.CENTER_VERTICAL)
        // Pins the trailing area to the right edge; ALIGN_PARENT_END is added from API 17 so it
        // also sits at the end in right-to-left layouts.
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            params.addRule(RelativeLayout.ALIGN_PARENT_END)
        }
        moreLayout.layoutParams = params
        // Because this area is clickable with its own listener, taps on it go to onMoreClick
        // instead of the row's onItemClick.
        moreLayout.setOnClickListener {
            delegate?.get()?.onMoreClick(this)
        }
        createMoreTextView()
        generalLayout.addView(moreLayout)
    }

    private fun createMoreTextView() {
        moreTextView = TextView(context)
        moreTextView.text = context?.getString(R.string.rates_title)
        moreTextView.textColor = ContextCompat.getColor(context, R.color.contact_info_call_button_color)
        moreTextView.textSize = 14f
        val params = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            params.marginStart = context?.resources?.getDimensionPixelOffset(R.dimen.padding) ?: 0
        }
        params.leftMargin = context?.resources?.getDimensionPixelOffset(R.dimen.padding) ?: 0
        params.addRule(RelativeLayout.CENTER_VERTICAL)
        moreTextView.layoutParams = params
        moreLayout.addView(moreTextView)
    }

    /**
     * Fills every child from item on each call, so rebinding a reused row leaves nothing from the
     * previous source except what the branches below overwrite.
     */
    fun configureItem(item: InfoNumberItemSource) {
        this.itemSource = item
        this.numberTextView.text = DimenUtils.formatNumber(item.number)
        // TextUtils.isEmpty treats null and "" alike, so both fall back to the mobile label; any
        // other type is mapped through DimenUtils.getNumberTypeLabel.
        if (TextUtils.isEmpty(item.type)) {
            numberTypeTextView.text = context?.getString(R.string.title_mobile)
        } else {
            numberTypeTextView.text = DimenUtils.getNumberTypeLabel(item.type, context)
        }
        ViewUtils.setVisible(internalTextView, !item.isInternal)
        ViewUtils.setVisible(favoriteImageView, !item.isFavorite)
        // The trailing area is shown only when converting the number with the current zip code
        // gives a non-null result; a null result hides it.
        if (PhoneNumbers.toNumberWithoutPlus(item.number, PhoneNumbers.getZipCode(), false) != null) {
            ViewUtils.show(moreLayout)
        } else {
            ViewUtils.hide(moreLayout)
        }
        setStatus(item.status)
        // Highlighted rows color the number with the call button color, and other rows with
        // def_text_color; either choice replaces the black set at creation.
        if (item.isHilight) {
            numberTextView.textColor = ContextCompat.getColor(context, R.color.contact_info_call_button_color)
        } else {
            numberTextView.textColor = ContextCompat.getColor(context, R.color.def_text_color)
        }
    }

    /**
     * A null status hides the view and returns early, keeping the old text; any non-null status is
     * colored, shown and written. For example, a status equal to the localized online string gets
     * app_main_color, while any other text, even an empty one, gets def_text_color.
     */
    private fun setStatus(s: String?) {
        when (s) {
            null -> {
                ViewUtils.hide(statusTextView)
                return
            }
            // Matching uses the string resource in the current locale, so only an exact equal
            // string takes this branch.
            context.resources.getString(R.string.online) -> statusTextView.textColor = ContextCompat.getColor(
                context, R.color.app_main_color
            )
            else -> statusTextView.textColor = ContextCompat.getColor(context, R.color.def_text_color)
        }
        // Shown again here because an earlier bind with a null status may have hidden this view on
        // a reused row.
        ViewUtils.show(statusTextView)
        statusTextView.text = s
    }

    /**
     * Each callback receives the row itself; its itemSource tells which bound number triggered the
     * event.
     */
    interface InfoNumberItemActionListener {
        fun onItemClick(item: InfoNumberItem)
        fun onItemLongClick(item: InfoNumberItem)
        fun onMoreClick(item: InfoNumberItem)
    }
}
