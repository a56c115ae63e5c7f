/*
 * Builds, in code, one row of a forward-target list and binds a ForwardItem to it. The constructor
 * picks a view tree from the fixed ForwardItemType: either a title row (a bold label followed by a
 * thin line), or a base row with an avatar, a center name area and, for every type except
 * create-contact, a checkbox. The caller must call configureItem after construction; it sends each
 * type to its own binder, loads avatars through ImageLoader, and sets click handlers that toggle
 * the checkbox and report the stored position to the weakly held delegate. Chat rows compute a
 * missing display name on a background executor and post it back to the main thread, using the
 * name view's tag to drop stale results.
 */
package com.zalrebex.zangi.items

import android.content.Context
import android.graphics.Typeface
import android.os.Build
import android.support.v4.content.ContextCompat
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.zalrebex.zangi.NotificationEngine
import com.zalrebex.zangi.utils.ViewUtils
import com.zalrebex.zangi.ZangiApplication
import com.zalrebex.zangi.core.model.sms.Conversation
import com.zalrebex.zangi.core.util.PhoneNumbers
import com.zalrebex.zangi.utils.EmoticonHelper
import com.zalrebex.zangi.utils.ForwardItem
import com.zalrebex.zangi.utils.ForwardItem.ForwardItemType
import com.zalrebex.zangi.utils.ImageLoader
import com.simusamobi.voip.R
import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.backgroundResource
import org.jetbrains.anko.imageResource
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.singleLine
import org.jetbrains.anko.textColor
import org.jetbrains.anko.wrapContent
import java.lang.ref.WeakReference

class ForwardListItem : LinearLayout {
    /**
     * Fixed at construction. It decides both which views exist and which configure path runs, so a
     * row can't be rebound to an item of another type.
     */
    val type: ForwardItemType
    /**
     * The lateinit views are set only by the builder for this row's type: titleTextView only for
     * TITLE_TYPE, relative and personalTextView only for PERSONAL_TYPE, and checkBox for every
     * base type except CREATE_CONTACT_TYPE. Reading one that was never set throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var relative: RelativeLayout
    private lateinit var titleLayout: LinearLayout
    private lateinit var titleTextView: TextView
    private lateinit var baseLayout: RelativeLayout
    private lateinit var avatarImageView: ImageView
    private lateinit var centerLayout: LinearLayout
    private lateinit var groupImageView: ImageView
    private lateinit var nameTextView: TextView
    private lateinit var personalTextView: TextView
    private lateinit var checkBox: CheckBox
    /**
     * Held weakly so the row does not keep the listener alive. Once it is collected, clicks still
     * toggle the checkbox but notify no one.
     */
    var delegate: WeakReference<OnItemClickListener>? = null
    /**
     * configureItem overwrites this on every bind. Click lambdas read it when the click happens,
     * so a reused row reports its latest position.
     */
    var position: Int = 0

    /**
     * Backed by the checkbox, so reading or writing it on a title or create-contact row throws
     * because the checkbox was never created.
     */
    var isChecked: Boolean
        get() = checkBox.isChecked
        set(value) {
            checkBox.isChecked = value
        }

    /**
     * A null context only affects resource lookups, which fall back to 0 through ?:. Other calls
     * get the context as it is.
     */
    constructor(context: Context?, type: ForwardItemType) : super(context) {
        this.type = type
        this.orientation = LinearLayout.VERTICAL

        val params = LinearLayout.LayoutParams(matchParent, wrapContent)
        this.layoutParams = params

        // The five base types share createBaseLayout. Any other type builds no children, which
        // leaves the row empty.
        when (this.type) {
            ForwardItemType.FAVORITE_TYPE, ForwardItemType.CONTACT_TYPE, ForwardItemType.CHAT_TYPE, ForwardItemType.CREATE_CONTACT_TYPE, ForwardItemType.PERSONAL_TYPE -> createBaseLayout()
            ForwardItemType.TITLE_TYPE -> createTitleLayout()
            else -> {
            }
        }

    }

    private fun createTitleLayout() {
        titleLayout = LinearLayout(context)
        titleLayout.id = R.id.forward_list_item_layout_title
        titleLayout.orientation = LinearLayout.HORIZONTAL
        val params = LinearLayout.LayoutParams(matchParent, wrapContent)
        params.topMargin = ViewUtils.dp(9)
        params.bottomMargin = ViewUtils.dp(7)
        titleLayout.layoutParams = params

        titleTextView = TextView(context)
        titleTextView.id = R.id.forward_list_item_text_view_title
        titleTextView.textColor = ContextCompat.getColor(context, R.color.contact_tab_title_color)
        titleTextView.textSize = 13f
        titleTextView.setTypeface(titleTextView.typeface, Typeface.BOLD)
        // pad and pad2 read the same dimension, so the title gets equal left and right padding and
        // none above or below.
        val pad = context?.resources?.getDimensionPixelOffset(R.dimen.settings_pages_style_7_row_right_margin) ?: 0
        val pad2 = context?.resources?.getDimensionPixelOffset(R.dimen.settings_pages_style_7_row_right_margin) ?: 0
        titleTextView.setPadding(pad, 0, pad2, 0)
        val paramss = RelativeLayout.LayoutParams(wrapContent, wrapContent)
        titleTextView.layoutParams = paramss
        titleLayout.addView(titleTextView)

        // thin separator line next to the title
        val view = View(context)
        view.backgroundColor = ContextCompat.getColor(context, R.color.menu_separator_thin_gray)
        // In the horizontal titleLayout the wrap-content title is measured first. This matchParent
        // line then fills the remaining width, 1dp high, centered beside the text.
        val paramsView = LinearLayout.LayoutParams(matchParent, ViewUtils.dp(1))
        paramsView.gravity = Gravity.CENTER
        view.layoutParams = paramsView
        titleLayout.addView(view)

        this.addView(titleLayout)
    }

    /**
     * baseLayout must be assigned before the helpers run because each one adds its view to it.
     * Siblings are positioned by RelativeLayout id rules, not by the order they are added.
     */
    private fun createBaseLayout() {
        baseLayout = RelativeLayout(context)
        baseLayout.id = R.id.forward_list_item_base_layout

        // Both branches apply the same padding: start from R.dimen.padding, 4dp top and bottom,
        // 10dp end.
        when (type) {
            ForwardItemType.CREATE_CONTACT_TYPE -> {
                val pad = context?.resources?.getDimensionPixelOffset(R.dimen.padding) ?: 0
                baseLayout.setPadding(pad, ViewUtils.dp(4), ViewUtils.dp(10), ViewUtils.dp(4))
            }
            else -> {
                val pad = context?.resources?.getDimensionPixelOffset(R.dimen.padding) ?: 0
                baseLayout.setPadding(pad, ViewUtils.dp(4), ViewUtils.dp(10), ViewUtils.dp(4))
            }
        }

        val params = RelativeLayout.LayoutParams(matchParent, wrapContent)
        when (type) {
            // Only the create-contact row gets an extra 3dp top margin.
            ForwardItemType.CREATE_CONTACT_TYPE -> params.topMargin = ViewUtils.dp(3)
            else -> {
            }
        }
        baseLayout.layoutParams = params

        createAvatarImageView()
        createCenterLayout()
        if (type != ForwardItemType.CREATE_CONTACT_TYPE) {
            createCheckBox()
        }

        this.addView(baseLayout)
    }

    private fun createAvatarImageView() {
        avatarImageView = ImageView(context)
        avatarImageView.id = R.id.forward_list_item_avatar_icon
        avatarImageView.isClickable = false
        avatarImageView.isSaveEnabled = true
        avatarImageView.scaleType = ImageView.ScaleType.CENTER_CROP
        avatarImageView.imageResource = R.drawable.chat_default_avatar
        // aw and ah come from the same dimension, so the avatar is square and CENTER_CROP fills
        // it.
        val aw = context?.resources?.getDimensionPixelOffset(R.dimen.contact_tab_adapter_avatar_size) ?: 0
        val ah = context?.resources?.getDimensionPixelOffset(R.dimen.contact_tab_adapter_avatar_size) ?: 0
        val paramsAvatar = RelativeLayout.LayoutParams(aw, ah)
        paramsAvatar.addRule(RelativeLayout.CENTER_VERTICAL)
        paramsAvatar.rightMargin = context?.resources?.getDimensionPixelOffset(R.dimen.padding) ?: 0
        // rightMargin serves older APIs. From API 17 marginEnd is set as well so the gap follows
        // layout direction.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            paramsAvatar.marginEnd = context?.resources?.getDimensionPixelOffset(R.dimen.padding) ?: 0
        }
        avatarImageView.layoutParams = paramsAvatar
        baseLayout.addView(avatarImageView)
    }

    private fun createCenterLayout() {
        centerLayout = LinearLayout(context)
        centerLayout.id = R.id.forward_list_item_center_layout
        centerLayout.orientation = LinearLayout.HORIZONTAL
        val paramsCenter = RelativeLayout.LayoutParams(matchParent, wrapContent)
        paramsCenter.addRule(RelativeLayout.CENTER_VERTICAL)
        // These rules place the center area between the avatar and the checkbox. The START/END
        // variants are added only where the API supports them.
        paramsCenter.addRule(RelativeLayout.RIGHT_OF, R.id.forward_list_item_avatar_icon)
        paramsCenter.addRule(RelativeLayout.LEFT_OF, R.id.forward_list_item_checkbox)
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            paramsCenter.addRule(RelativeLayout.END_OF, R.id.forward_list_item_avatar_icon)
        }
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            paramsCenter.addRule(RelativeLayout.START_OF, R.id.forward_list_item_checkbox)
        }
        centerLayout.layoutParams = paramsCenter

        // The group icon always comes first. A personal row then stacks its name over a subtitle
        // in a nested RelativeLayout; every other base row gets a single name view.
        createGroupImageView()
        if (type == ForwardItemType.PERSONAL_TYPE) {
            createRelative()
        } else {
            createNameTextView()
        }
        baseLayout.addView(centerLayout)
    }

    private fun createGroupImageView() {
        groupImageView = ImageView(context)
        groupImageView.id = R.id.forward_list_item_group_icon
        // Starts hidden. configureItem shows it only for a conversation whose zangiGroup is
        // non-null.
        groupImageView.visibility = View.GONE
        groupImageView.imageResource = R.drawable.group_icon
        val paramsGroup = LinearLayout.LayoutParams(wrapContent, wrapContent)
        paramsGroup.gravity = Gravity.CENTER_VERTICAL
        paramsGroup.rightMargin = context?.resources?.getDimensionPixelOffset(R.dimen.conversation_audio_play_left_margin) ?: 0
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            paramsGroup.marginEnd = context?.resources?.getDimensionPixelOffset(R.dimen.conversation_audio_play_left_margin) ?: 0
        }
        groupImageView.layoutParams = paramsGroup
        centerLayout.addView(groupImageView)
    }

    private fun createNameTextView() {
        nameTextView = TextView(context)
        nameTextView.id = R.id.forward_list_item_name
        nameTextView.textColor = ContextCompat.getColor(context, R.color.primary_text_color_in_settings_page)
        nameTextView.textSize = 16f
        // Long names are cut to one line with an ellipsis at the end.
        nameTextView.ellipsize = TextUtils.TruncateAt.END
        nameTextView.maxLines = 1
        val paramsName = RelativeLayout.LayoutParams(wrapContent, wrapContent)
        nameTextView.layoutParams = paramsName
        centerLayout.addView(nameTextView)
    }

    private fun createRelative() {
        relative = RelativeLayout(context)
        val paramsRelative = RelativeLayout.LayoutParams(wrapContent, wrapContent)
        // The rule names the avatar, which is not a sibling inside centerLayout. Placement here
        // comes from centerLayout's own rules.
        paramsRelative.addRule(RelativeLayout.RIGHT_OF, R.id.forward_list_item_avatar_icon)
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            paramsRelative.addRule(RelativeLayout.END_OF, R.id.forward_list_item_avatar_icon)
        }
        paramsRelative.addRule(RelativeLayout.CENTER_VERTICAL)
        relative.layoutParams = paramsRelative

        createNameTextViewReleative()
        createPersonalTextView()
        centerLayout.addView(relative)
    }

    private fun createNameTextViewReleative() {
        nameTextView = TextView(context)
        // Uses the same id as the plain name view so that personalTextView can anchor BELOW it.
        nameTextView.id = R.id.forward_list_item_name
        nameTextView.singleLine = true
        nameTextView.textColor = ContextCompat.getColor(context, R.color.app_gray_1)
        nameTextView.textSize = 16f
        nameTextView.setTypeface(nameTextView.typeface, Typeface.NORMAL)
        val paramsName = RelativeLayout.LayoutParams(matchParent, wrapContent)
        nameTextView.layoutParams = paramsName
        relative.addView(nameTextView)
    }

    private fun createPersonalTextView() {
        personalTextView = TextView(context)
        personalTextView.id = R.id.forward_list_item_personal
        personalTextView.singleLine = true
        personalTextView.text = context.getString(R.string.personal_messages)
        personalTextView.textColor = ContextCompat.getColor(context, R.color.app_gray_2)
        personalTextView.textSize = 14f
        val paramsPersonal = RelativeLayout.LayoutParams(wrapContent, wrapContent)
        // Puts the "personal messages" subtitle under the name within relative.
        paramsPersonal.addRule(RelativeLayout.BELOW, R.id.forward_list_item_name)
        paramsPersonal.rightMargin = ViewUtils.dp(5)
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            paramsPersonal.marginEnd = ViewUtils.dp(5)
        }
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            paramsPersonal.marginStart = ViewUtils.dp(1)
        }
        paramsPersonal.leftMargin = ViewUtils.dp(1)
        personalTextView.layoutParams = paramsPersonal
        relative.addView(personalTextView)
    }

    private fun createCheckBox() {
        checkBox = CheckBox(context)
        checkBox.id = R.id.forward_list_item_checkbox
        checkBox.isChecked = false
        checkBox.isClickable = true
        // Not focusable, so it does not take focus from the row. Taps on the row and on the box
        // both stay handled.
        checkBox.isFocusable = false
        checkBox.isFocusableInTouchMode = false
        val paramsCheckBox = RelativeLayout.LayoutParams(wrapContent, wrapContent)
        paramsCheckBox.addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            paramsCheckBox.addRule(RelativeLayout.ALIGN_PARENT_END)
        }
        paramsCheckBox.addRule(RelativeLayout.CENTER_VERTICAL)
        checkBox.layoutParams = paramsCheckBox
        baseLayout.addView(checkBox)
    }

    /**
     * Title, create-contact and personal rows are bound by their own helpers and return early.
     * Only favorite, contact and chat rows go on to the conversation/contact logic and click
     * wiring below.
     */
    fun configureItem(item: ForwardItem, position: Int) {
        this.position = position
        if (type == ForwardItemType.TITLE_TYPE) {
            configureTitleItem(item)
            return
        } else if (type == ForwardItemType.CREATE_CONTACT_TYPE) {
            configureCreateContactItem()
            return
        } else if (type == ForwardItemType.PERSONAL_TYPE) {
            configurePersonalItem(item)
            return
        }

        val conversation = item.conversation
        // A group conversation shows the group icon. A non-group conversation hides it so a reused
        // row does not keep it.
        if (conversation != null) {
            if (conversation.zangiGroup != null) {
                groupImageView.visibility = View.VISIBLE
            } else {
                groupImageView.visibility = View.GONE
            }
        }

        if (conversation == null) {
            groupImageView.visibility = View.GONE
            // Clearing the tag makes any pending name lookup from an earlier chat binding skip its
            // write, so it can't overwrite this contact's name.
            nameTextView.tag = null
            val contact = item.contact
            if (contact != null) {
                nameTextView.text = contact.name
                var avatarUrl: String? = null
                // Picks the avatar key: a non-empty ppUriSuffix first. Otherwise the first
                // number's fullNumber, or its plain number converted by toNumberWithoutPlus with
                // the current zip code. With no numbers the key stays null and ImageLoader gets
                // the default drawable.
                when {
                    !TextUtils.isEmpty(contact.ppUriSuffix) -> avatarUrl = contact.ppUriSuffix
                    contact.numbers != null -> {
                        val numbers = contact.numbers
                        if (numbers!!.size > 0) {
                            if (!TextUtils.isEmpty(numbers[0].fullNumber))
                                avatarUrl = numbers[0].fullNumber
                            else if (!TextUtils.isEmpty(numbers[0].number))
                                avatarUrl = PhoneNumbers.toNumberWithoutPlus(numbers[0].number, PhoneNumbers.getZipCode(), true)
                        }
                    }
                }
                ImageLoader.loadAvatar(context, avatarImageView, avatarUrl, contact.displayName, false, R.drawable.chat_default_avatar, null)
            }

        } else {
            this.fillChatContact(conversation)
        }

        // Replaced on every bind. A row tap flips the checkbox before notifying, so the listener
        // sees the new state through isChecked.
        baseLayout.setOnClickListener {
            checkBox.isChecked = !checkBox.isChecked
            delegate?.get()?.onItemClick(this@ForwardListItem.position, this@ForwardListItem)
        }
        if (type != ForwardItemType.CREATE_CONTACT_TYPE) {
            // Restores the selection from the item so a reused row doesn't show the previous
            // item's state. A direct tap on the box toggles it natively, so its listener only
            // notifies.
            checkBox.isChecked = item.isChecked
            checkBox.setOnClickListener { view ->
                delegate?.get()?.onItemClick(this@ForwardListItem.position, this@ForwardListItem)
            }
        }
    }

    private fun fillChatContact(conversation: Conversation) {
        var avatarUrl: String?
        if (!conversation.isHidden) {
            val engine = NotificationEngine.getInstance()
            val contact = engine.contactService.findContactById(conversation.contactExtId)
            // Groups use the group's own avatar. Every other case uses avatarPath, or the default
            // contact drawable when it is empty. When a contact is found by contactExtId, it is
            // also attached to the conversation.
            if (conversation.isGroup) {
                ImageLoader.loadAvatar(context, avatarImageView, conversation.zangiGroup.avatar, null, true, R.drawable.group_chat_default_avatar)
            } else if (conversation.isZangi) {
                avatarUrl = conversation.avatarPath
                if (!TextUtils.isEmpty(avatarUrl)) {
                    ImageLoader.loadAvatar(context, avatarImageView, avatarUrl, null, false, R.drawable.default_contact_avatar_big)
                } else {
                    avatarImageView.setImageResource(R.drawable.default_contact_avatar_big)
                }
            } else if (contact != null) {
                avatarUrl = conversation.avatarPath
                if (!TextUtils.isEmpty(avatarUrl)) {
                    ImageLoader.loadAvatar(context, avatarImageView, avatarUrl, null, false, R.drawable.default_contact_avatar_big)
                } else {
                    avatarImageView.setImageResource(R.drawable.default_contact_avatar_big)
                }
                conversation.setContact(contact)
            } else {
                avatarUrl = conversation.avatarPath
                if (!TextUtils.isEmpty(avatarUrl)) {
                    ImageLoader.loadAvatar(context, avatarImageView, avatarUrl, null, false, R.drawable.default_contact_avatar_big)
                } else {
                    avatarImageView.setImageResource(R.drawable.default_contact_avatar_big)
                }
            }

        }

        // resolve the display name off the main thread, then show it on the main thread
        nameTextView.tag = conversation
        // displayName is cached on the Conversation, so only the first bind pays for
        // getSenderName. The identity check against the tag drops the result if the row has since
        // been rebound to a different conversation or to a contact.
        if (conversation.displayName == null) {
            ZangiApplication.getMainExecutorService().execute {
                conversation.displayName = EmoticonHelper.getSenderName(context, conversation)
                ZangiApplication.getMainHandler().post { if (nameTextView.tag === conversation) nameTextView.text = conversation.displayName }
            }
        } else {
            nameTextView.text = conversation.displayName
        }
    }

    private fun configurePersonalItem(item: ForwardItem) {
        val engine = NotificationEngine.getInstance()
        val profile = engine.zangiProfileService.profile

        // Joins first and last name with a space. When both are empty strings the result is
        // exactly " ", for example "" + " " + "", and the localized "you" string is shown instead.
        var resultName = profile.firstName + " " + profile.lastName
        if (resultName == " ") {
            resultName = context.getString(R.string.you)
        }

        // The avatar key is the profile number without its plus sign. It is resolved with the same
        // zip-code helper as contact rows, but with the last flag false.
        val url = PhoneNumbers.toNumberWithoutPlus(profile.number, PhoneNumbers.getZipCode(), false)
        ImageLoader.loadAvatar(context, avatarImageView, url, null, false, R.drawable.default_contact_avatar_big)
        nameTextView.text = resultName

        // Same toggle-then-notify behavior as the other base rows. This path returns before the
        // shared wiring in configureItem.
        baseLayout.setOnClickListener {
            checkBox.isChecked = !checkBox.isChecked
            delegate?.get()?.onItemClick(this@ForwardListItem.position, this@ForwardListItem)
        }

        checkBox.isChecked = item.isChecked
        checkBox.setOnClickListener { view ->
            delegate?.get()?.onItemClick(this@ForwardListItem.position, this@ForwardListItem)
        }

    }

    private fun configureCreateContactItem() {
        avatarImageView.imageResource = R.drawable.ic_create_new_contact
        avatarImageView.backgroundResource = R.drawable.circle_create_new_contact
        nameTextView.text = context.getString(R.string.create_new_contact)
        // This row has no checkbox, so a tap only notifies the delegate with the row's position.
        baseLayout.setOnClickListener { delegate?.get()?.onItemClick(this@ForwardListItem.position, this@ForwardListItem) }
    }

    private fun configureTitleItem(item: ForwardItem) {
        // Both branches assign the title as given, so an empty title gives an empty label.
        if (item.title == "") {
            titleTextView.text = item.title
        } else {
            titleTextView.text = item.title
        }
    }

    /**
     * Receives the position stored at the last bind and the row itself, so an implementation can
     * read isChecked or type from it.
     */
    interface OnItemClickListener {
        fun onItemClick(position: Int, item: ForwardListItem)
    }

    companion object {
        private val TAG = ForwardListItem::class.java.canonicalName
    }
}
