/*
 * Builds one chats-list row in code: an avatar, a column with the name and last message, and a
 * side column with the time and unread count. configureItem binds a Conversation. It shows a quick
 * name at once, then replaces it with a sender name computed on the app executor and highlighted
 * with the current search key. A long press goes to the delegate, and setItemSelected tints the
 * background.
 */
package com.zalrebex.zangi.items

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.text.Html
import android.text.SpannableString
import android.text.format.DateUtils
import android.text.style.BackgroundColorSpan
import android.view.Gravity
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.simusamobi.voip.R
import com.zalrebex.zangi.ZangiApplication
import com.zalrebex.zangi.core.model.sms.Conversation
import com.zalrebex.zangi.utils.EmoticonHelper

/** One chat in the chats list: avatar, name, last message, time, unread count; long press selects it. */
class ConversationListItem(context: Context) : LinearLayout(context) {

    interface OnItemLongClickListener {
        fun onItemLongClick(listItem: ConversationListItem)
    }

    private val avatar = ImageView(context)
    private val name = TextView(context)
    private val lastMessage = TextView(context)
    private val time = TextView(context)
    private val unread = TextView(context)
    private var conversation: Conversation? = null
    private var searchKey: String? = null
    private var delegate: OnItemLongClickListener? = null

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        val d = resources.displayMetrics.density
        setPadding((12 * d).toInt(), (8 * d).toInt(), (12 * d).toInt(), (8 * d).toInt())
        layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
        // the ids the list's holders (ConversationBaseHolder, ConversationItemHolder) look up
        avatar.id = R.id.profile_pic
        name.id = R.id.display_name
        lastMessage.id = R.id.last_message
        time.id = R.id.data_text_id
        unread.id = R.id.conversation_history_item_badge
        avatar.setImageResource(R.drawable.default_contact_avatar)
        addView(avatar, LayoutParams((48 * d).toInt(), (48 * d).toInt()))
        val texts = LinearLayout(context)
        texts.orientation = VERTICAL
        texts.setPadding((12 * d).toInt(), 0, 0, 0)
        name.setTypeface(null, Typeface.BOLD)
        name.setTextColor(Color.BLACK)
        name.maxLines = 1
        lastMessage.maxLines = 1
        texts.addView(name)
        texts.addView(lastMessage)
        // Zero width with weight 1 lets the text column take whatever space the avatar and side
        // column leave, so the time and count stay on the row.
        addView(texts, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        val side = LinearLayout(context)
        side.orientation = VERTICAL
        side.gravity = Gravity.END
        time.textSize = 12f
        unread.setTextColor(Color.WHITE)
        unread.setBackgroundColor(Color.rgb(0x2B, 0x8C, 0xE8))
        unread.setPadding((6 * d).toInt(), 0, (6 * d).toInt(), 0)
        side.addView(time)
        side.addView(unread)
        addView(side)
        isLongClickable = true
        // Returning true consumes the long press even when there is no delegate, so no click
        // follows it.
        setOnLongClickListener {
            delegate?.onItemLongClick(this)
            true
        }
    }

    fun getConversation(): Conversation? = conversation

    fun setDelegate(delegate: OnItemLongClickListener?) {
        this.delegate = delegate
    }

    fun setSearchKey(key: String?) {
        searchKey = key
    }

    fun setItemSelected(selected: Boolean) {
        setBackgroundColor(if (selected) Color.argb(40, 0x2B, 0x8C, 0xE8) else Color.TRANSPARENT)
    }

    /** Shows the chat; its name is looked up off the main thread. */
    fun configureItem(c: Conversation) {
        conversation = c
        // Set at once so a reused row never shows the previous chat's name while the lookup runs.
        // The jid stands in when there is no display name.
        name.text = c.getDisplayName() ?: c.getJid()
        ZangiApplication.getAppExecutor().execute {
            val title = EmoticonHelper.getSenderName(context, c)
            // The row may be rebound to another conversation before this runs. The identity check
            // drops a stale result, and the search highlight is applied only here.
            post { if (conversation === c) name.text = highlight(title) }
        }
        val last = c.getLastMessage()
        val body = last?.msg ?: ""
        val html = StringBuilder()
        // HTML parsing happens only when replaceSmileysInto returns true after writing into html;
        // otherwise the plain body is shown.
        lastMessage.text = if (EmoticonHelper.replaceSmileysInto(body, html))
            Html.fromHtml(html.toString(), Html.FROM_HTML_MODE_LEGACY, HtmlImageGetter(resources, true), null) else body
        val at = c.getLastUpdateTime()
        // A time of 0 or less counts as unknown and leaves the label empty. Otherwise the time is
        // shown relative to now at minute resolution, for example "5 minutes ago".
        time.text = if (at > 0) DateUtils.getRelativeTimeSpanString(at, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS) else ""
        val count = c.getUnreadCount()
        unread.text = count.toString()
        // GONE rather than INVISIBLE, so a zero count takes no space in the side column.
        unread.visibility = if (count > 0) VISIBLE else GONE
    }

    private fun highlight(text: String): CharSequence {
        val key = searchKey
        // With no search key, the text comes back unchanged, just as it does below when the key is
        // not found.
        if (key.isNullOrEmpty()) return text
        // Lowercasing both sides makes the match case-insensitive. For the title "Anna Lee" and
        // the key "lee", the span covers index 5 up to 8.
        val at = text.lowercase().indexOf(key.lowercase())
        if (at < 0) return text
        val s = SpannableString(text)
        s.setSpan(BackgroundColorSpan(Color.YELLOW), at, at + key.length, 0)
        return s
    }

    companion object {
        private var recyclingEnabled = false

        fun setRecyclingEnabled(enabled: Boolean) {
            recyclingEnabled = enabled
        }
    }
}
