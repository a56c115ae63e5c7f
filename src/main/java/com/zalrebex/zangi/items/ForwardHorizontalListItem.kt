/*
 * Shows a forward target, either a contact or a conversation, as a vertical cell holding one 30dp
 * center-cropped avatar with 6dp side and 7dp top and bottom margins. configureItem stores the
 * item's list position and chooses where the avatar comes from. A tap on the avatar passes that
 * stored position to the delegate, which is held weakly, so a cleared or missing delegate makes
 * the tap do nothing.
 */
package com.zalrebex.zangi.items

import android.content.Context
import android.text.TextUtils
import android.view.Gravity
import android.widget.ImageView
import android.widget.LinearLayout
import com.zalrebex.zangi.NotificationEngine
import com.zalrebex.zangi.utils.ViewUtils
import com.zalrebex.zangi.core.model.sms.Conversation
import com.zalrebex.zangi.core.util.PhoneNumbers
import com.zalrebex.zangi.utils.EmoticonHelper
import com.zalrebex.zangi.utils.ForwardItem
import com.zalrebex.zangi.utils.ImageLoader
import com.simusamobi.voip.R
import java.lang.ref.WeakReference

class ForwardHorizontalListItem(context: Context) : LinearLayout(context) {

    /**
     * Index read by the avatar click listener; it stays 0 until configureItem is first called.
     */
    private var position = 0
    private lateinit var avatarImageView: ImageView

    var delegate: WeakReference<PositionClickListener>? = null

    init {
        orientation = LinearLayout.VERTICAL
        layoutParams = LinearLayout.LayoutParams(org.jetbrains.anko.matchParent, org.jetbrains.anko.matchParent)
        createAvatarImageView()
    }

    private fun createAvatarImageView() {
        avatarImageView = ImageView(context)
        avatarImageView.id = R.id.avatar_icon
        // setOnClickListener below makes the view clickable again, so taps still reach the
        // delegate.
        avatarImageView.isClickable = false
        avatarImageView.isSaveEnabled = true
        avatarImageView.scaleType = ImageView.ScaleType.CENTER_CROP
        val param = LinearLayout.LayoutParams(ViewUtils.dpToPx(30), ViewUtils.dpToPx(30)).apply {
            leftMargin = ViewUtils.dpToPx(6)
            rightMargin = ViewUtils.dpToPx(6)
            topMargin = ViewUtils.dpToPx(7)
            bottomMargin = ViewUtils.dpToPx(7)
            gravity = Gravity.CENTER
        }
        avatarImageView.layoutParams = param
        avatarImageView.setOnClickListener {
            delegate?.get()?.onPositionClick(position)
        }
        addView(avatarImageView)
    }

    /**
     * Items with a conversation go to fillChatContact; otherwise a contact is shown by its avatar
     * key, and an item with neither leaves the image as it was.
     */
    fun configureItem(item: ForwardItem, position: Int) {
        this.position = position
        if (item.conversation == null) {
            if (item.contact != null) {
                val contact = item.contact
                // Avatar key: the profile picture suffix, otherwise the first number of the contact
                var uuid: String? = null
                if (!TextUtils.isEmpty(contact?.ppUriSuffix)) {
                    uuid = contact?.ppUriSuffix
                } else {
                    // A missing number list counts as size 0. Example: no picture suffix and an
                    // empty list leave uuid null, so loadAvatar gets only the display name and the
                    // default drawable.
                    if (contact?.numbers?.size ?: 0 > 0) {
                        if (!TextUtils.isEmpty(contact?.numbers?.get(0)?.fullNumber)) {
                            uuid = contact?.numbers?.get(0)?.fullNumber
                        } else if (!TextUtils.isEmpty(contact?.numbers?.get(0)?.number)) {
                            // A number with no full form is converted to one without a plus, using
                            // the zip code from PhoneNumbers.
                            uuid = PhoneNumbers.toNumberWithoutPlus(contact?.numbers?.get(0)?.number, PhoneNumbers.getZipCode(), true)
                        }
                    }
                }
                ImageLoader.loadAvatar(context, avatarImageView, uuid, contact?.displayName, false, R.drawable.chat_default_avatar, null)
            }
        } else {
            // Reached only when conversation was non-null at the check above.
            fillChatContact(item.conversation!!)
        }
    }

    /**
     * Picks the avatar by conversation kind in this order: group, Zangi, known contact, anything
     * else; broadcast conversations get no avatar here.
     */
    private fun fillChatContact(conversation: Conversation) {
        if (!conversation.isBroadcast) {
            // Looked up before the branches, but the result is used only in the known-contact
            // branch.
            val contact = NotificationEngine.getInstance().contactService.getContactByNumber(conversation.jid)
            if (conversation.isGroup) {
                ImageLoader.loadAvatar(context, avatarImageView, conversation.zangiGroup.avatar, null, true, R.drawable.group_chat_default_avatar)
            } else if (conversation.isZangi) {
                // With no profile the method returns here, so neither the avatar nor the sender
                // name is set.
                NotificationEngine.getInstance().zangiProfileService.profile ?: return
                if (!TextUtils.isEmpty(conversation.photoUrl)) {
                    ImageLoader.loadAvatar(context, avatarImageView, conversation.photoUrl, null, false, R.drawable.default_contact_avatar_big)
                } else {
                    avatarImageView.setImageResource(R.drawable.default_contact_avatar_big)
                }
            } else if (contact != null) {
                if (!TextUtils.isEmpty(conversation.photoUrl)) {
                    ImageLoader.loadAvatar(context, avatarImageView, conversation.photoUrl, null, false, R.drawable.default_contact_avatar_big)
                } else {
                    avatarImageView.setImageResource(R.drawable.default_contact_avatar_big)
                }
                // Stores the found contact on the conversation for later use.
                conversation.contact = contact
            } else {
                if (!TextUtils.isEmpty(conversation.photoUrl)) {
                    ImageLoader.loadAvatar(context, avatarImageView, conversation.photoUrl, null, false, R.drawable.default_contact_avatar_big)
                } else {
                    avatarImageView.setImageResource(R.drawable.default_contact_avatar_big)
                }
            }
        }
        // Runs for every kind, broadcast included, unless the Zangi branch returned early; the
        // name is computed once and then kept on the conversation.
        if (conversation.senderName == null) {
            conversation.senderName = EmoticonHelper.getSenderName(context, conversation)
        }
    }

    /**
     * Implemented by the list owner to receive the tapped cell's position.
     */
    interface PositionClickListener {
        fun onPositionClick(position: Int)
    }

}
