/*
 * Shows a list of InfoNumberItemSource entries, each in an InfoNumberItem view that reports taps
 * back to this adapter. Taps, long presses and the more action are forwarded to the listener as
 * clicked, removed and edited. They are dropped when the view has no source or the listener is
 * gone. updateItems replaces the whole list, while showSingleItem narrows it to one entry, and
 * both redraw every row.
 */
package com.zalrebex.zangi.adapter

import android.annotation.SuppressLint
import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.ViewGroup
import com.zalrebex.zangi.items.InfoNumberItem
import com.zalrebex.zangi.items.InfoNumberItemSource
import com.zalrebex.zangi.items.ItemViewHolder
import java.lang.ref.WeakReference

class InfoNumberAdapter(private val context: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), InfoNumberItem.InfoNumberItemActionListener {
    /**
     * Starts empty, so nothing is shown until updateItems or showSingleItem supplies rows.
     */
    private var items: List<InfoNumberItemSource> = ArrayList()
    /**
     * Weakly held; callbacks stop once the listener is garbage-collected.
     */
    private var listener: WeakReference<InfoNumberActionListener>? = null

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        bindItemView(holder as ItemViewHolder, position)
    }

    fun setListener(listener: WeakReference<InfoNumberActionListener>?) {
        this.listener = listener
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return createItemHolder(parent, viewType)
    }

    interface InfoNumberActionListener {
        fun onSourceClicked(source: InfoNumberItemSource)
        fun onSourceRemoved(source: InfoNumberItemSource)
        fun onSourceEdited(source: InfoNumberItemSource)
    }

    override fun getItemCount(): Int {
        return items.size
    }

    /**
     * Every row uses the same view class, so viewType is ignored.
     */
    fun createItemHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
        val view = InfoNumberItem(context)
        view.delegate = WeakReference(this)
        return ItemViewHolder(view)
    }

    @SuppressLint("SetTextI18n")
    fun bindItemView(holder: ItemViewHolder, position: Int) {
        val item = holder.itemView as InfoNumberItem
        item.configureItem(items[position])
    }

    fun updateItems(items: List<InfoNumberItemSource>) {
        this.items = items
        notifyDataSetChanged()
    }

    fun showSingleItem(item: InfoNumberItemSource) {
        val list: MutableList<InfoNumberItemSource> = ArrayList()
        list.add(item)
        this.items = list
        notifyDataSetChanged()
    }

    /**
     * The elvis return leaves without calling the listener when the view has no source; the two
     * handlers below behave the same way.
     */
    override fun onItemClick(item: InfoNumberItem) {
        listener?.get()?.onSourceClicked(item.itemSource ?: return)
    }

    override fun onItemLongClick(item: InfoNumberItem) {
        listener?.get()?.onSourceRemoved(item.itemSource ?: return)
    }

    override fun onMoreClick(item: InfoNumberItem) {
        listener?.get()?.onSourceEdited(item.itemSource ?: return)
    }
}
