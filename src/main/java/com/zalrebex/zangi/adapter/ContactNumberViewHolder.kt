/*
 * Holds the number, label and zangi-marker text views found by resource id in a contact number
 * row; the row's layout must define all three ids.
 */
package com.zalrebex.zangi.adapter

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView

import com.simusamobi.voip.R

/**
 * ViewHolder containing contact number item's views
 *
 */
class ContactNumberViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    val numberView: TextView = itemView.findViewById(R.id.contact_number)
    val zangiLabel: TextView = itemView.findViewById(R.id.number_is_zangi)
    val labelView: TextView = itemView.findViewById(R.id.contact_number_label)
}
