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
import org.jetbrains.anko.b_2
import org.jetbrains.anko.c
import org.jetbrains.anko.m
import org.jetbrains.anko.o
import org.jetbrains.anko.p
import org.jetbrains.anko.runOnUiThread

class ReplyView(_context: Context) {
    private var replyIcon: ImageView? = null
    private var replyTitle: TextView? = null
    private var replyMessage: TextView? = null
    private var closeButton: ImageView? = null
    private var layout: RelativeLayout? = null
    private var listener: ReplyViewListener? = null
    private var context: Context? = null

    init {
        this.context = _context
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

    public fun createViews(context: Context) {
        val rootView = c.a_5.c().a(org.jetbrains.anko.a.a_2.a.a(context, 0)) as View
        val relativeLayout = rootView as _RelativeLayout

        val layoutAsView = relativeLayout as View

        val layoutParams = RelativeLayout.LayoutParams(m.b(), o.b(layoutAsView.context, R.dimen.reply_view_height))
        relativeLayout.minimumHeight = o.b(layoutAsView.context, R.dimen.reply_view_height)
        p.a(layoutAsView, relativeLayout.resources.getColor(R.color.color_dark_gray_full_trans))
        layoutParams.addRule(RelativeLayout.RIGHT_OF, R.id.mic_background)
        layoutAsView.layoutParams = layoutParams

        val manager = relativeLayout as ViewManager

        val iconView = b_2.a_5.d()
                .a(org.jetbrains.anko.a.a_2.a.a(org.jetbrains.anko.a.a_2.a.a(manager), 0)) as ImageView
        iconView.id = R.id.reply_icon
        p.a(iconView, R.drawable.reply_panel_icon)
        org.jetbrains.anko.a.a_2.a.a(manager, iconView)
        val iconParams = RelativeLayout.LayoutParams(o.a(layoutAsView.context, 20), m.b())
        iconParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT)
        iconParams.addRule(RelativeLayout.CENTER_VERTICAL)
        iconParams.leftMargin = o.a(layoutAsView.context, 13)
        relativeLayout.visibility = View.VISIBLE
        iconView.layoutParams = iconParams
        replyIcon = iconView

        val titleView = b_2.a_5.f()
                .a(org.jetbrains.anko.a.a_2.a.a(org.jetbrains.anko.a.a_2.a.a(manager), 0)) as TextView
        titleView.id = R.id.reply_title
        titleView.gravity = Gravity.CENTER_VERTICAL
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleView.resources.getDimension(R.dimen.reply_text_size))
        titleView.maxLines = 1
        titleView.typeface = Typeface.SANS_SERIF
        titleView.ellipsize = TextUtils.TruncateAt.END
        p.a(titleView, titleView.resources.getColor(R.color.app_main_color))
        titleView.typeface = Typeface.DEFAULT_BOLD
        org.jetbrains.anko.a.a_2.a.a(manager, titleView)
        val titleParams = RelativeLayout.LayoutParams(m.b(), m.b())
        titleParams.addRule(RelativeLayout.ALIGN_PARENT_TOP)
        titleParams.addRule(RelativeLayout.CENTER_VERTICAL)
        titleParams.leftMargin = o.a(layoutAsView.context, 61)
        titleParams.topMargin = o.a(layoutAsView.context, 4)
        titleParams.rightMargin = context.resources.getDimensionPixelOffset(R.dimen.conversation_bottom_sheet_right_margin)
        titleView.layoutParams = titleParams
        replyTitle = titleView

        val messageView = b_2.a_5.f()
                .a(org.jetbrains.anko.a.a_2.a.a(org.jetbrains.anko.a.a_2.a.a(manager), 0)) as TextView
        messageView.id = R.id.reply_message
        messageView.gravity = if (messageView.resources.getBoolean(R.bool.is_rtl)) Gravity.END or Gravity.BOTTOM else Gravity.START or Gravity.BOTTOM
        messageView.setTextSize(TypedValue.COMPLEX_UNIT_PX, messageView.resources.getDimension(R.dimen.reply_text_size))
        messageView.ellipsize = TextUtils.TruncateAt.END
        messageView.setSingleLine(true)
        messageView.maxLines = 1
        p.a(messageView, messageView.resources.getColor(R.color.color_black))
        org.jetbrains.anko.a.a_2.a.a(manager, messageView)
        val messageParams = RelativeLayout.LayoutParams(m.a(), m.b())
        messageParams.leftMargin = o.a(layoutAsView.context, 61)
        messageParams.topMargin = o.a(layoutAsView.context, 2)
        messageParams.rightMargin = context.resources.getDimensionPixelOffset(R.dimen.conversation_bottom_sheet_right_margin)
        messageParams.addRule(RelativeLayout.CENTER_VERTICAL)
        messageParams.addRule(RelativeLayout.BELOW, R.id.reply_title)
        messageView.layoutParams = messageParams
        replyMessage = messageView

        val closeView = b_2.a_5.d()
                .a(org.jetbrains.anko.a.a_2.a.a(org.jetbrains.anko.a.a_2.a.a(manager), 0)) as ImageView
        p.a(closeView, R.drawable.close_panel)
        closeView.scaleType = ImageView.ScaleType.CENTER_INSIDE
        org.jetbrains.anko.b.a.a_2.a(closeView as View) {
            listener!!.replyCancelButtonClick()
        }
        org.jetbrains.anko.a.a_2.a.a(manager, closeView)
        val closeParams = RelativeLayout.LayoutParams(o.a(layoutAsView.context, 36), o.a(layoutAsView.context, 36))
        closeParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
        closeParams.addRule(RelativeLayout.CENTER_VERTICAL)
        closeParams.rightMargin = o.a(layoutAsView.context, 11)
        closeView.layoutParams = closeParams
        closeButton = closeView

        org.jetbrains.anko.a.a_2.a.a(context, rootView)
        layout = rootView as RelativeLayout
    }

    // Resolves the sender's display name off the main thread and shows it in the given view
    private fun showSenderName(message: ZangiMessage, textView: TextView) {
        val thread = Thread(Runnable {
            val phoneNumber = PhoneNumbers.addPlusPrefix(message.from)
            var str: String? = phoneNumber
            val senderProfile = NotificationEngine.getInstance().zangiProfileService.getUserProfile(phoneNumber)
            val profileService = NotificationEngine.getInstance().zangiProfileService
            val profile = profileService.profile

            if (senderProfile != null && profile != null && senderProfile.number.equals(profile.number)) {
                str = context!!.resources.getString(R.string.you)

                context!!.runOnUiThread {
                    textView.text = str
                }
                return@Runnable
            }
            val contact = NotificationEngine.getInstance().contactService.getContactByNumber(phoneNumber)
            if (contact != null) {
                str = contact.name
                context!!.runOnUiThread {
                    textView.text = str
                }
            } else if (senderProfile != null) {
                val number = senderProfile.number
                str = ProfileServiceImpl.getDisplayNameOrDefault(senderProfile, number)
                if (str == null) {
                    str = number
                }
                context!!.runOnUiThread {
                    textView.text = str
                }
            } else {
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
