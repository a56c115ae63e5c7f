/*
 * Shows the chosen forward targets as a horizontal row of item views, and each view is given its
 * position when bound. Each item view reports taps back to this adapter through a weak reference.
 * The adapter then passes the position on to its own weakly held listener.
 */
package com.zalrebex.zangi.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.ViewGroup
import com.zalrebex.zangi.items.ForwardHorizontalListItem
import com.zalrebex.zangi.items.ItemViewHolder
import com.zalrebex.zangi.utils.ForwardItem
import java.lang.ref.WeakReference

/** The avatars of the chosen forward targets, in a row; tapping one takes it out of the selection. */
class ForwardHorizontalAdapter(private val context: Context, private val items: List<ForwardItem>) :
    RecyclerView.Adapter<ItemViewHolder>(), ForwardHorizontalListItem.PositionClickListener {

    interface ItemListener {
        fun onItemRemoved(position: Int)
    }

    private var listener: WeakReference<ItemListener>? = null

    fun setListener(listener: WeakReference<ItemListener>?) {
        this.listener = listener
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
        val view = ForwardHorizontalListItem(context)
        view.delegate = WeakReference(this)
        return ItemViewHolder(view)
    }

    override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {
        (holder.itemView as ForwardHorizontalListItem).configureItem(items[position], position)
    }

    override fun getItemCount(): Int = items.size

    override fun onPositionClick(position: Int) {
        // Positions at or past the end are ignored, and nothing happens once the listener is unset
        // or has been collected.
        if (position < items.size) listener?.get()?.onItemRemoved(position)
    }
}
