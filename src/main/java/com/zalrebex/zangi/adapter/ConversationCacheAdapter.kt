/*
 * Shows one row per conversation in the list given to updateItems, with the conversation's display
 * name and its formatted total cache size. Conversations passed to the constructor are indexed by
 * jid once. Each bind looks up the row's jid in that index and falls back to the number taken from
 * the jid when no conversation matches.
 */
package com.zalrebex.zangi.adapter

import android.app.Activity
import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.zalrebex.zangi.core.model.sms.Conversation
import com.zalrebex.zangi.core.model.sms.info.ConversationSize
import com.zalrebex.zangi.core.util.PhoneNumbers
import com.simusamobi.voip.R
import org.jetbrains.anko.AnkoContext

/**
 * The cache-usage list (CacheUsageFragment): one row per chat with the size of its cached media,
 * drawn by [CacheListItemUi].
 */
class ConversationCacheAdapter(private val context: Context, private val activity: Activity, conversations: List<Conversation>?) :
        RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private val conversationsByJid = HashMap<String?, Conversation>()
    private var items: List<ConversationSize> = ArrayList()

    init {
        // A later conversation with the same jid replaces the earlier one. A null list leaves the
        // map empty, so every row shows a number.
        conversations?.forEach { conversationsByJid[it.conversationJid] = it }
    }

    fun updateItems(list: List<ConversationSize>?) {
        // A null list becomes empty, which gives zero rows.
        items = list ?: ArrayList()
    }

    override fun getItemCount(): Int = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = CacheListItemUi(context).createView(AnkoContext.create(context, parent))
        return object : RecyclerView.ViewHolder(view) {}
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = items[position]
        val view = holder.itemView
        val conversation = conversationsByJid[item.jid]
        view.findViewById<TextView>(R.id.cache_name).text = conversation?.displayName ?: PhoneNumbers.getNumberFromJid(item.jid)
        val sizeView = view.findViewById<TextView>(R.id.cache_size)
        sizeView.text = PhoneNumbers.formatFileSize(item.total)
        // Both visibilities are set on each bind, so a recycled row always shows the size and
        // hides the progress view.
        sizeView.visibility = View.VISIBLE
        view.findViewById<View>(R.id.cache_progress_adapter).visibility = View.GONE
    }
}
