/*
 * Builds a reply panel in code: a RelativeLayout holding an icon, a bold one-line title, a
 * one-line message preview and a close button. The constructor builds every view at once, so the
 * setters can be used right after construction, and getLayout hands the panel to a parent.
 * setMessage fills the title with a sender name that a background thread looks up and posts back
 * to the UI thread. setReplyText fills the preview. Clicks on the close button go to the listener,
 * so setListener must be called before the panel can be clicked.
 */
package com.zalrebex.zangi.screens

import android.content.Context
import android.graphics.Typeface
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewManager
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.zalrebex.zangi.NotificationEngine
import com.zalrebex.zangi.core.model.sms.ZangiMessage
import com.zalrebex.zangi.core.services.impl.ProfileServiceImpl
import com.zalrebex.zangi.core.util.PhoneNumbers
import com.simusamobi.voip.R
import org.jetbrains.anko._RelativeLayout
import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.dimen
import org.jetbrains.anko.dip
import org.jetbrains.anko.imageResource
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.runOnUiThread
import org.jetbrains.anko.sdk25.coroutines.onClick
import org.jetbrains.anko.textColor
import org.jetbrains.anko.wrapContent

class ReplyView(_context: Context) {
    /**
     * The view fields and layout are all assigned by createViews, which the init block runs; the
     * !! uses in the setters depend on that.
     */
    private var replyIcon: ImageView? = null
    private var replyTitle: TextView? = null
    private var replyMessage: TextView? = null
    private var closeButton: ImageView? = null
    private var layout: RelativeLayout? = null
    private var listener: ReplyViewListener? = null
    private var context: Context? = null

    init {
        this.context = _context
        // Every view exists before any setter can run, because the views are built inside the
        // constructor.
        createViews(context!!)
    }

    public fun getContext(): Context? {
        return context
    }

    public fun getLayout(): RelativeLayout? {
        return layout
    }

    public fun setReplyText(text: CharSequence?) {
        replyMessage!!.setText(text)
    }

    /**
     * A null message clears the title at once. Otherwise the title keeps its old text until the
     * background lookup posts a name.
     */
    public fun setMessage(message: ZangiMessage?) {
        if (message != null) {
            showSenderName(message, replyTitle!!)
        } else {
            replyTitle!!.text = ""
        }
    }

    public fun setListener(replyViewListener: ReplyViewListener?) {
        listener = replyViewListener
    }

    public fun getListener(): ReplyViewListener? {
        return listener
    }

    /**
     * Each call builds a new view tree and repoints every view field and layout at it. Any tree
     * handed out earlier stays with its parent but is no longer updated.
     */
    public fun createViews(context: Context) {
        val rootView = _RelativeLayout(context)
        val relativeLayout = rootView

        val layoutAsView = relativeLayout as View

        val layoutParams = RelativeLayout.LayoutParams(wrapContent, layoutAsView.context.dimen(R.dimen.reply_view_height))
        relativeLayout.minimumHeight = layoutAsView.context.dimen(R.dimen.reply_view_height)
        layoutAsView.backgroundColor = relativeLayout.resources.getColor(R.color.color_dark_gray_full_trans)
        // RelativeLayout resolves this rule only against a sibling with id mic_background in a
        // RelativeLayout parent; otherwise it has no effect.
        layoutParams.addRule(RelativeLayout.RIGHT_OF, R.id.mic_background)
        layoutAsView.layoutParams = layoutParams

        val manager = relativeLayout as ViewManager

        val iconView = ImageView(relativeLayout.context)
        iconView.id = R.id.reply_icon
        iconView.imageResource = R.drawable.reply_panel_icon
        relativeLayout.addView(iconView)
        // The icon is 20dp wide with a 13dp left margin, so it ends at 33dp, well before the 61dp
        // column where the title and message start.
        val iconParams = RelativeLayout.LayoutParams(layoutAsView.context.dip(20), wrapContent)
        iconParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT)
        iconParams.addRule(RelativeLayout.CENTER_VERTICAL)
        iconParams.leftMargin = layoutAsView.context.dip(13)
        relativeLayout.visibility = View.VISIBLE
        iconView.layoutParams = iconParams
        replyIcon = iconView

        val titleView = TextView(relativeLayout.context)
        titleView.id = R.id.reply_title
        titleView.gravity = Gravity.CENTER_VERTICAL
        // getDimension already returns pixels, so the size is set in PX; the default sp unit would
        // scale it a second time.
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleView.resources.getDimension(R.dimen.reply_text_size))
        titleView.maxLines = 1
        titleView.typeface = Typeface.SANS_SERIF
        titleView.ellipsize = TextUtils.TruncateAt.END
        titleView.textColor = titleView.resources.getColor(R.color.app_main_color)
        // This replaces the SANS_SERIF typeface set above, so the title ends up as DEFAULT_BOLD.
        titleView.typeface = Typeface.DEFAULT_BOLD
        relativeLayout.addView(titleView)
        val titleParams = RelativeLayout.LayoutParams(wrapContent, wrapContent)
        titleParams.addRule(RelativeLayout.ALIGN_PARENT_TOP)
        titleParams.addRule(RelativeLayout.CENTER_VERTICAL)
        titleParams.leftMargin = layoutAsView.context.dip(61)
        titleParams.topMargin = layoutAsView.context.dip(4)
        // The title and message share this right margin, so both end at the same point.
        titleParams.rightMargin = context.resources.getDimensionPixelOffset(R.dimen.conversation_bottom_sheet_right_margin)
        titleView.layoutParams = titleParams
        replyTitle = titleView

        val messageView = TextView(relativeLayout.context)
        messageView.id = R.id.reply_message
        // The is_rtl resource selects END or START alignment, and the text sits at the bottom of
        // its box either way.
        messageView.gravity = if (messageView.resources.getBoolean(R.bool.is_rtl)) Gravity.END or Gravity.BOTTOM else Gravity.START or Gravity.BOTTOM
        messageView.setTextSize(TypedValue.COMPLEX_UNIT_PX, messageView.resources.getDimension(R.dimen.reply_text_size))
        messageView.ellipsize = TextUtils.TruncateAt.END
        messageView.setSingleLine(true)
        messageView.maxLines = 1
        messageView.textColor = messageView.resources.getColor(R.color.color_black)
        relativeLayout.addView(messageView)
        val messageParams = RelativeLayout.LayoutParams(matchParent, wrapContent)
        messageParams.leftMargin = layoutAsView.context.dip(61)
        messageParams.topMargin = layoutAsView.context.dip(2)
        messageParams.rightMargin = context.resources.getDimensionPixelOffset(R.dimen.conversation_bottom_sheet_right_margin)
        messageParams.addRule(RelativeLayout.CENTER_VERTICAL)
        // This rule finds the title by the reply_title id given to it above, so the preview sits
        // under the title.
        messageParams.addRule(RelativeLayout.BELOW, R.id.reply_title)
        messageView.layoutParams = messageParams
        replyMessage = messageView

        val closeView = ImageView(relativeLayout.context)
        closeView.imageResource = R.drawable.close_panel
        closeView.scaleType = ImageView.ScaleType.CENTER_INSIDE
        // The listener is read only when the button is clicked, so a listener set after
        // createViews is still used.
        closeView.onClick {
            listener!!.replyCancelButtonClick()
        }
        relativeLayout.addView(closeView)
        // The button is 36dp square, and CENTER_INSIDE only scales the drawable down if it is
        // larger than that.
        val closeParams = RelativeLayout.LayoutParams(layoutAsView.context.dip(36), layoutAsView.context.dip(36))
        closeParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
        closeParams.addRule(RelativeLayout.CENTER_VERTICAL)
        closeParams.rightMargin = layoutAsView.context.dip(11)
        closeView.layoutParams = closeParams
        closeButton = closeView

        layout = rootView as RelativeLayout
    }

    // Resolves the sender's display name off the main thread and shows it in the given view
    private fun showSenderName(message: ZangiMessage, textView: TextView) {
        // Each call starts a new thread for the profile and contact lookups. Every result is
        // posted through runOnUiThread because the TextView may only be changed on the UI thread.
        val thread = Thread(Runnable {
            // The number with the plus prefix is used for the profile lookup, the contact lookup
            // and the final fallback text.
            val phoneNumber = PhoneNumbers.addPlusPrefix(message.from)
            var str: String? = phoneNumber
            val senderProfile = NotificationEngine.getInstance().zangiProfileService.getProfileByJid(phoneNumber)
            val profileService = NotificationEngine.getInstance().zangiProfileService
            val profile = profileService.profile

            // If the sender is the current user's own profile, matched by number, the title shows
            // the "you" string and the lookup stops there.
            if (senderProfile != null && profile != null && senderProfile.number.equals(profile.number)) {
                str = context!!.resources.getString(R.string.you)

                context!!.runOnUiThread {
                    textView.text = str
                }
                return@Runnable
            }
            // If the sender is not the user, the name comes from the first match in this order:
            // contact name, then the profile's display name, then the number with the plus prefix.
            val contact = NotificationEngine.getInstance().contactService.getContactByNumber(phoneNumber)
            if (contact != null) {
                str = contact.name
                context!!.runOnUiThread {
                    textView.text = str
                }
            } else if (senderProfile != null) {
                val number = senderProfile.number
                // The profile's number is passed as the default. A null result still falls back to
                // that same number.
                str = ProfileServiceImpl.getDisplayNameOrDefault(senderProfile, number)
                if (str == null) {
                    str = number
                }
                context!!.runOnUiThread {
                    textView.text = str
                }
            } else {
                // Neither a contact nor a profile was found, so the title shows the number with
                // the plus prefix.
                context!!.runOnUiThread {
                    textView.text = str
                }
            }
        })
        thread.start()
    }

    public interface ReplyViewListener {
        public fun replyCancelButtonClick()
    }
}
