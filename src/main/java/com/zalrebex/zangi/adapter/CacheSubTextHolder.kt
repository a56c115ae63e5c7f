/*
 * Holds one recycler row whose only bound view is the TextView with id cache_sub_text, which
 * setText overwrites.
 */
package com.zalrebex.zangi.adapter

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import com.simusamobi.voip.R

class CacheSubTextHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    private val subText: TextView = itemView.findViewById<View>(R.id.cache_sub_text) as TextView

    fun setText(text: String) {
        subText.text = text
    }
}
