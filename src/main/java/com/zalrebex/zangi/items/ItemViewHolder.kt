/*
 * Plain RecyclerView holder that only wraps an item view, with no fields or binding.
 */
package com.zalrebex.zangi.items

import android.support.v7.widget.RecyclerView
import android.view.View

class ItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
