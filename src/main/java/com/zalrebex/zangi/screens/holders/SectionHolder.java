/*
 * Holds the single title view of a section divider row in a RecyclerView list.
 */
package com.zalrebex.zangi.screens.holders;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.simusamobi.voip.R;

public class SectionHolder extends RecyclerView.ViewHolder {

    public TextView sectionName;

    public SectionHolder(View view) {
        super(view);
        sectionName = (TextView) view.findViewById(R.id.section_name);
    }
}
