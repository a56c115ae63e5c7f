/*
 * Builds each list row in code and binds SelectableNumber entries to it for a RecyclerView.
 * createItemViewHolder assembles a RelativeLayout row of avatar, two text lines, a checkbox and a
 * label. The holder finds those views through the fixed ids in its companion object, so every
 * builder must assign the matching id. bindItem fills the row according to the multiSelect flag
 * set by the caller. It also wires a row click that, in multiSelect mode, records the chosen item
 * in AvatarManager before passing the checkbox and position to the registered listener.
 */
package com.zalrebex.zangi.adapter

import android.content.Context
import android.os.Build
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.zalrebex.zangi.AvatarManager
import com.zalrebex.zangi.NotificationEngine
import com.zalrebex.zangi.core.model.contact.ZangiContact
import com.zalrebex.zangi.core.services.impl.ServiceHub
import com.zalrebex.zangi.items.SelectableNumber
import com.zalrebex.zangi.screens.image.ContactAvatarLoader
import com.zalrebex.zangi.utils.DimenUtils
import com.simusamobi.voip.R

import org.jetbrains.anko.backgroundDrawable
import org.jetbrains.anko.bottomPadding
import org.jetbrains.anko.leftPadding
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.rightPadding
import org.jetbrains.anko.textColor
import org.jetbrains.anko.topPadding
import org.jetbrains.anko.wrapContent

/**
 * Adapter representing contact numbers as items in a selectable list
 *
 */
class ContactMultiSelectAdapter(context: Context?) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Backing list owned by the adapter; setItems copies entries into it rather than keeping the
     * caller's list.
     */
    private val items: MutableList<SelectableNumber>
    /**
     * Chooses between the name-only row and the name-plus-number row in bindItem; setMultiSelect
     * does not notify the adapter, so rows already on screen keep their layout until they are
     * rebound.
     */
    private var multiSelect = false
    /**
     * While this is null, row clicks do nothing, including the AvatarManager updates.
     */
    private var onItemClickListener: OnItemClickListener? = null
    private val avatarLoader: ContactAvatarLoader

    /**
     * Receives the row's checkbox so the caller can change its checked state, because the checkbox
     * itself ignores touches.
     */
    interface OnItemClickListener {
        fun onItemClick(checkBox: CheckBox, position: Int)
    }

    /**
     * ViewHolder containing multi select contact item views
     */
    class MultiSelectViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val checkBox: CheckBox
        val avatar: ImageView
        val contactName: TextView
        val contactNumber: TextView
        val container: LinearLayout
        val icon: TextView

        // View ids given to the programmatically built item views
        companion object {
            val CONTAINER_ID = 1
            val AVATAR_ID = 2
            val CONTACT_NAME_ID = 3
            val CONTACT_NUMBER_ID = 4
            val CHECKBOX_ID = 5
            val ICON_ID = 6
        }

        /**
         * These lookups rely on createContainer having assigned each id; the ids only need to be
         * distinct within a single row, since findViewById searches just this row's subtree.
         */
        init {
            avatar = itemView.findViewById(AVATAR_ID)
            contactName = itemView.findViewById(CONTACT_NAME_ID)
            contactNumber = itemView.findViewById(CONTACT_NUMBER_ID)
            checkBox = itemView.findViewById(CHECKBOX_ID)
            icon = itemView.findViewById(ICON_ID)
            container = itemView.findViewById(CONTAINER_ID)
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The cast holds because onCreateViewHolder always builds a MultiSelectViewHolder,
        // whatever the viewType.
        bindItem(holder as MultiSelectViewHolder, position)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return createItemViewHolder(parent, viewType)
    }

    fun setOnItemClickListener(onItemClick: OnItemClickListener) {
        onItemClickListener = onItemClick
    }

    /**
     * Clears before adding so no entries from the previous list remain; an empty list leaves the
     * view with no rows.
     */
    fun setItems(list: List<SelectableNumber>) {
        items.clear()
        items.addAll(list)
        notifyDataSetChanged()
    }

    fun setMultiSelect(multiSelect: Boolean) {
        this.multiSelect = multiSelect
    }

    fun createItemViewHolder(parent: ViewGroup, viewType: Int): MultiSelectViewHolder {
        val itemContainer = createContainer()
        return MultiSelectViewHolder(itemContainer)
    }

    fun bindItem(holder: MultiSelectViewHolder, position: Int) {
        // Normalized once per bind and reused both as the second text line and, at click time, as
        // the key for the contact lookup.
        val contactNumber = DimenUtils.normalizeNumber(items[position].zangiNumber.number)
        if (multiSelect) {
            holder.checkBox.visibility = View.GONE
            val zangiNumber = items[position].zangiNumber
            holder.contactName.text = zangiNumber.name
            // Measuring with unspecified specs gives the checkbox's natural width even though it
            // is GONE; the name gets twice that as right padding, so a 48 px checkbox reserves 96
            // px.
            holder.checkBox.measure(0, 0)
            holder.contactName.setPadding(0, 0, holder.checkBox.measuredWidth * 2, 0)
            holder.contactNumber.visibility = View.GONE
            holder.contactName.gravity = Gravity.CENTER_VERTICAL
            // The checked state is still kept in sync with the item while the checkbox is hidden.
            holder.checkBox.isChecked = items[position].isSelected
            avatarLoader.loadImage(zangiNumber.contactExtId, holder.avatar, R.drawable.chat_default_avatar)
            val num = items[position].zangiNumber
            // The label starts GONE in createIconView; both branches set visibility because
            // recycled holders may carry the state of another item.
            if (num.isZangi) {
                holder.icon.visibility = View.VISIBLE
            } else {
                holder.icon.visibility = View.GONE
            }
        } else {
            // Only this branch tags the checkbox with its position.
            holder.checkBox.tag = position
            val zangiNumber = items[position].zangiNumber
            holder.contactName.text = zangiNumber.name
            holder.contactNumber.text = contactNumber
            holder.checkBox.isChecked = items[position].isSelected
            avatarLoader.loadImage(zangiNumber.contactExtId, holder.avatar, R.drawable.chat_default_avatar)
        }
        // Each bind installs a new listener that captures this bind's position and normalized
        // number.
        holder.container.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                if (onItemClickListener != null) {
                    if (multiSelect) {
                        // When no contact matches the number, AvatarManager is left unchanged, but
                        // the listener below is still called.
                        if (NotificationEngine.getInstance().contactService.getContactByNumber(contactNumber) != null) {
                            val contact: ZangiContact = NotificationEngine.getInstance().contactService.getContactByNumber(contactNumber)
                            AvatarManager.setGroupItem(items[position])
                            AvatarManager.contact = contact
                        }
                    }
                    onItemClickListener?.onItemClick(holder.checkBox, position)
                }
            }
        })
    }

    override fun getItemCount(): Int {
        return items.size
    }

    private fun createContainer(): LinearLayout {
        // Views are built from the application context held by ServiceHub rather than from the
        // parent's context.
        val container: LinearLayout = LinearLayout(ServiceHub.appContext)
        container.setId(MultiSelectViewHolder.Companion.CONTAINER_ID)
        container.orientation = LinearLayout.VERTICAL
        container.setLayoutParams(LinearLayout.LayoutParams(matchParent, wrapContent))
        // Resulting hierarchy: this vertical LinearLayout wraps a single RelativeLayout holding
        // the avatar, text column, checkbox and label.
        populateContainer(container)
        return container
    }

    private fun populateContainer(container: LinearLayout) {
        // The avatar is added inside createAvatarLayout. The text column's rules name the avatar
        // and checkbox ids, which RelativeLayout resolves among siblings whatever their add order.
        val avatarLayout = createAvatarLayout()
        avatarLayout.addView(createTextContainer())
        avatarLayout.addView(createCheckBox())
        avatarLayout.addView(createIconView())
        container.addView(avatarLayout)
    }

    /**
     * A small bordered text label pinned to the right edge and centered vertically; it stays
     * hidden until bindItem shows it.
     */
    private fun createIconView(): TextView {
        val icon = TextView(ServiceHub.appContext)
        icon.setId(MultiSelectViewHolder.Companion.ICON_ID)
        val layoutParams = RelativeLayout.LayoutParams(wrapContent, wrapContent)
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_END)
        } else {
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
        }
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT)
        icon.setLayoutParams(layoutParams)

        icon.backgroundDrawable = ServiceHub.appContext!!.resources
                .getDrawable(R.drawable.app_lable_border_bg)
        icon.setGravity(Gravity.CENTER)
        icon.setText(ServiceHub.appContext!!.resources
                .getString(R.string.titel_zangi_lowCase))
        icon.textColor = ServiceHub.appContext!!.resources
                .getColor(R.color.app_lable_text_color)
        // Size in sp, as setTextSize with a float uses scaled pixels.
        icon.setTextSize(10.0f)
        icon.setVisibility(View.GONE)

        return icon
    }

    private fun createCheckBox(): CheckBox {
        val checkBox = CheckBox(ServiceHub.appContext)
        checkBox.setId(MultiSelectViewHolder.Companion.CHECKBOX_ID)
        val checkBoxParams = RelativeLayout.LayoutParams(wrapContent, wrapContent)
        checkBoxParams.addRule(RelativeLayout.CENTER_IN_PARENT)
        checkBoxParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            checkBoxParams.addRule(RelativeLayout.ALIGN_PARENT_END)
        } else {
            checkBoxParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
        }
        checkBox.setLayoutParams(checkBoxParams)
        checkBox.isChecked = true
        // With clicks and focus turned off, touches reach the row container's listener, so the
        // checked state changes only through onItemClick.
        checkBox.isClickable = false
        checkBox.isFocusable = false
        checkBox.isFocusableInTouchMode = false
        checkBox.visibility = View.VISIBLE

        return checkBox
    }

    private fun createTextContainer(): LinearLayout {
        val textContainer = LinearLayout(ServiceHub.appContext)
        // Fills the row height and sits between the avatar and the checkbox; start/end rules are
        // used on API 17 and later, and left/right rules before.
        val textContainerParams = RelativeLayout.LayoutParams(wrapContent, matchParent)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            textContainerParams.addRule(
                    RelativeLayout.END_OF, MultiSelectViewHolder.Companion.AVATAR_ID)
        } else {
            textContainerParams.addRule(
                    RelativeLayout.RIGHT_OF, MultiSelectViewHolder.Companion.AVATAR_ID)
        }
        textContainerParams.addRule(RelativeLayout.LEFT_OF, MultiSelectViewHolder.Companion.CHECKBOX_ID)
        textContainerParams.addRule(RelativeLayout.RIGHT_OF, MultiSelectViewHolder.Companion.AVATAR_ID)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            textContainerParams.addRule(
                    RelativeLayout.START_OF, MultiSelectViewHolder.Companion.CHECKBOX_ID)
        } else {
            textContainerParams.addRule(
                    RelativeLayout.LEFT_OF, MultiSelectViewHolder.Companion.CHECKBOX_ID)
        }
        textContainerParams.addRule(RelativeLayout.CENTER_VERTICAL)
        textContainer.setLayoutParams(textContainerParams)
        textContainer.orientation = LinearLayout.VERTICAL
        val contactName = TextView(ServiceHub.appContext)
        contactName.setId(MultiSelectViewHolder.Companion.CONTACT_NAME_ID)
        contactName.setLayoutParams(LinearLayout.LayoutParams(wrapContent, wrapContent))
        contactName.textColor = ServiceHub.appContext!!.resources
                        .getColor(R.color.primary_text_color_in_settings_page)
        contactName.setTextSize(16.0f)
        // Name and number are each limited to one line and cut with an ellipsis at the end.
        contactName.setMaxLines(1)
        contactName.setEllipsize(TextUtils.TruncateAt.END)
        textContainer.addView(contactName)
        val contactNumber = TextView(ServiceHub.appContext)
        contactNumber.setId(MultiSelectViewHolder.Companion.CONTACT_NUMBER_ID)
        contactNumber.setLayoutParams(LinearLayout.LayoutParams(wrapContent, wrapContent))
        contactNumber.textColor = ServiceHub.appContext!!.resources
                        .getColor(R.color.additional_text_color_in_settings_page)
        contactNumber.setTextSize(14.0f)
        contactNumber.setMaxLines(1)
        contactNumber.setEllipsize(TextUtils.TruncateAt.END)
        textContainer.addView(contactNumber)

        return textContainer
    }

    private fun createAvatarLayout(): RelativeLayout {
        val avatarLayout = RelativeLayout(ServiceHub.appContext)
        val layoutParams = RelativeLayout.LayoutParams(matchParent, wrapContent)
        // The same dimension pads all four sides of the row.
        avatarLayout.bottomPadding = ServiceHub.appContext!!.resources
                        .getDimension(R.dimen.settings_pages_style_7_avatar_bottom_margin)
                        .toInt()
        avatarLayout.topPadding = ServiceHub.appContext!!.resources
                        .getDimension(R.dimen.settings_pages_style_7_avatar_bottom_margin)
                        .toInt()
        avatarLayout.leftPadding = ServiceHub.appContext!!.resources
                        .getDimension(R.dimen.settings_pages_style_7_avatar_bottom_margin)
                        .toInt()
        avatarLayout.rightPadding = ServiceHub.appContext!!.resources
                        .getDimension(R.dimen.settings_pages_style_7_avatar_bottom_margin)
                        .toInt()
        avatarLayout.setLayoutParams(layoutParams)
        val avatar = ImageView(ServiceHub.appContext)
        avatar.setId(MultiSelectViewHolder.Companion.AVATAR_ID)
        // The avatar is square, with both sides taken from one dimension and converted to whole
        // pixels.
        val sizePx: Int = ServiceHub.appContext!!.resources
                .getDimension(R.dimen.multiselect_item_avatar).toInt()
        val avatarParams = RelativeLayout.LayoutParams(sizePx, sizePx)
        avatarParams.addRule(RelativeLayout.CENTER_VERTICAL)

        avatarParams.rightMargin = ServiceHub.appContext!!.resources
                .getDimension(R.dimen.settings_pages_style_7_row_right_margin).toInt()
        avatar.setLayoutParams(avatarParams)
        avatar.isClickable = false
        avatar.isSaveEnabled = true
        avatar.scaleType = ImageView.ScaleType.CENTER_CROP
        avatar.setImageDrawable(ServiceHub.appContext!!.resources.getDrawable(R.drawable.chat_default_avatar))
        avatarLayout.addView(avatar)
        return avatarLayout
    }

    init {
        // Assigns the non-null properties declared above; the loader gets the same default avatar
        // drawable that bindItem passes to loadImage.
        items = ArrayList()
        avatarLoader = ContactAvatarLoader(context, R.drawable.chat_default_avatar)
    }
}
