/*
 * Builds a reply-preview bar in code with Anko: a clickable RelativeLayout holding a thin vertical
 * line, a bold one-line title and a one-line message text. The init block builds every view at
 * construction, so the view fields are filled before any setter runs. setMessage stores the
 * message and starts a background thread that works out the sender's name, then posts that name
 * back to the UI thread for the title. A click on the container reaches the listener only while a
 * message is set.
 */
package com.zalrebex.zangi.screens

import android.content.Context
import android.graphics.Typeface
import android.os.Build
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import com.zalrebex.zangi.NotificationEngine
import com.zalrebex.zangi.core.model.sms.ZangiMessage
import com.zalrebex.zangi.core.services.impl.ProfileServiceImpl
import com.zalrebex.zangi.core.util.PhoneNumbers
import com.simusamobi.voip.R
import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.backgroundResource
import org.jetbrains.anko.bottomPadding
import org.jetbrains.anko.dimen
import org.jetbrains.anko.dip
import org.jetbrains.anko.leftPadding
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.relativeLayout
import org.jetbrains.anko.runOnUiThread
import org.jetbrains.anko.sdk25.coroutines.onClick
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textView
import org.jetbrains.anko.topPadding
import org.jetbrains.anko.view

class ReplyView2(_context: Context) {
    /**
     * Root of the bar for the caller to attach. buildViews fills it during construction, so it is
     * non-null afterwards, as are the three child views below.
     */
    var container: RelativeLayout? = null
        private set
    var blueLine: View? = null
        private set
    var titleView: TextView? = null
        private set
    var messageView: TextView? = null
        private set

    private var message: ZangiMessage? = null

    /**
     * Stays null until the caller assigns it. The click handler calls it with a safe call, so
     * clicks with no listener are dropped.
     */
    var listener: OnReplyViewClickListener? = null
        set(value) {
            field = value
        }

    val context: Context? = _context

    interface OnReplyViewClickListener {
        fun onReplyViewClick(replyView: ReplyView2)
    }

    init {
        // This must run before any setter, because setMessageText and setMessage dereference the
        // views with !! and would throw if the views had not been built.
        buildViews(context!!)
    }

    fun setMessageText(text: CharSequence?) {
        messageView!!.text = text
    }

    fun getMessage(): ZangiMessage? {
        return message
    }

    /**
     * Throws NullPointerException when no message is set. Call getMessage first if the bar may be
     * empty.
     */
    fun getMessageId(): Long {
        return message!!.id
    }


    /**
     * With null, the title is cleared at once. Otherwise the name arrives later from a background
     * thread, so the message field is updated before the title shows the new name.
     */
    fun setMessage(message: ZangiMessage?) {
        if (message != null) {
            setSenderName(message, titleView!!)
        } else {
            titleView!!.text = ""
        }
        this.message = message
    }

    fun buildViews(context: Context) {

        container = context.relativeLayout {
            isClickable = true
            // Width fills the parent and both height and minimum height use reply_view_height.
            // RIGHT_OF mic_background only has an effect when the parent RelativeLayout holds a
            // view with that id.
            layoutParams = RelativeLayout.LayoutParams(matchParent, dimen(R.dimen.reply_view_height)).apply {
                minimumHeight = dimen(R.dimen.reply_view_height)
                topMargin = dip(7)
                bottomMargin = dip(0)
                backgroundColor = resources.getColor(R.color.color_dark_gray_full_trans)
                addRule(RelativeLayout.ALIGN_PARENT_TOP)
                addRule(RelativeLayout.RIGHT_OF, R.id.mic_background)
            }
            onClick {
                // isClickable is true, so taps on an empty bar are consumed here and never reach
                // views underneath.
                if (message != null) {
                    listener?.onReplyViewClick(this@ReplyView2)
                }
            }
            // A 2dp wide strip pinned to the left edge. The title and message both anchor RIGHT_OF
            // its id, blue_line.
            blueLine = view {
                id = R.id.blue_line
                backgroundResource = R.drawable.reply_line_shape

            }.lparams(dip(2), matchParent) {
                addRule(RelativeLayout.ALIGN_PARENT_LEFT)
                leftPadding = dip(5)
                topPadding = dip(5)
                bottomPadding = dip(4)
            }
            titleView = textView {
                id = R.id.reply_title
                maxLines = 1
                setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.reply_text_size))
                gravity = Gravity.CENTER_VERTICAL
                typeface = Typeface.DEFAULT_BOLD
                ellipsize = TextUtils.TruncateAt.END
                textColor = resources.getColor(R.color.app_main_color)
            }.lparams(matchParent, matchParent) {
                addRule(RelativeLayout.ALIGN_PARENT_TOP)
                // setMarginStart is only available from API 17
                val startMargin = dip(7)
                // On API 17 and newer the start margin follows layout direction; older versions
                // fall back to a fixed left margin of the same 7dp.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    marginStart = startMargin
                } else {
                    leftMargin = startMargin
                }
                // A negative margin of -3dp lifts the title slightly above the container's top
                // edge.
                topMargin = dip(-3)
                addRule(RelativeLayout.RIGHT_OF, R.id.blue_line)
            }

            messageView = textView {
                id = R.id.reply_message
                // The is_rtl boolean resource picks END or START gravity, and both keep the text
                // bottom-aligned.
                if (resources.getBoolean(R.bool.is_rtl)) {
                    gravity = Gravity.END or Gravity.BOTTOM
                } else {
                    gravity = Gravity.START or Gravity.BOTTOM
                }
                setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.reply_text_size))
                ellipsize = TextUtils.TruncateAt.END
                setSingleLine(true)

            }.lparams(matchParent, matchParent) {
                // setMarginStart is only available from API 17
                val startMargin = dip(7)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    marginStart = startMargin
                } else {
                    leftMargin = startMargin
                }
                endMargin = dip(7)
                addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
                addRule(RelativeLayout.RIGHT_OF, R.id.blue_line)
                // A margin of -1dp lets the text sit one dip below the container's bottom edge.
                bottomMargin = dip(-1)
            }
        }
    }

    // Resolves the sender's display name off the UI thread, then shows it in the given view
    private fun setSenderName(message: ZangiMessage, textView: TextView) {
        // Name lookup order: own profile gives the "you" string, then a matching contact's name,
        // then the profile's display name or its number, and otherwise the number from
        // PhoneNumbers.addPlusPrefix.
        val thread = Thread(Runnable {

            var displayName: String? = message.from
            displayName = PhoneNumbers.addPlusPrefix(displayName)

            var profile = NotificationEngine.getInstance().zangiProfileService.getProfileByNumber(displayName)
            var myProfile = NotificationEngine.getInstance().zangiProfileService.profile

            // Both profiles must be non-null before their numbers are compared. If either is
            // missing, the own-profile case is skipped.
            if ( (profile != null && myProfile != null) && profile.number == myProfile.number) {
                displayName = context!!.resources.getString(R.string.you)
                // TextView changes must run on the main thread, so every branch posts the result
                // through runOnUiThread.
                context!!.runOnUiThread {
                    textView.text = displayName
                }
                // Returning here skips the contact lookup once the sender is known to be the local
                // user.
                return@Runnable
            }

            var contact = NotificationEngine.getInstance().contactService.getContactByNumber(displayName)

            if (contact != null) {
                displayName = contact.name
                context!!.runOnUiThread {
                    textView.text = displayName
                }
            } else {
                if (profile != null) {
                    var tmp = profile.number
                    displayName = ProfileServiceImpl.getDisplayNameOrDefault(profile, tmp)
                    // getDisplayNameOrDefault may still return null, and then the profile's raw
                    // number is shown.
                    if (displayName == null){
                        displayName = tmp
                    }
                    context!!.runOnUiThread {
                        textView.text = displayName
                    }
                } else {
                    context!!.runOnUiThread {
                        textView.text = displayName
                    }
                }
            }
        })
        thread.start()
    }
}
