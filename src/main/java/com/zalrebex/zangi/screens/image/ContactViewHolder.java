/*
 * Holds the views of one contact row in a RecyclerView so that binding code does not repeat
 * findViewById. It also applies the app font to the name view when the holder is created.
 */
package com.zalrebex.zangi.screens.image;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalrebex.zangi.utils.ViewUtils;
import com.simusamobi.voip.R;

public class ContactViewHolder extends RecyclerView.ViewHolder {
    public TextView contactNameView;
    public ImageView avatarView;
    public TextView numberView;
    public TextView zangiIconView;
    public View dividerView;
    public LinearLayout laterLayout;

    public ContactViewHolder(View view) {
        super(view);
        // Each lookup is cast without a check; a layout without one of these ids leaves that field
        // null.
        contactNameView = (TextView) view.findViewById(R.id.contact_name);
        numberView = (TextView) view.findViewById(R.id.number);
        zangiIconView = (TextView) view.findViewById(R.id.zangi_icon);
        avatarView = (ImageView) view.findViewById(R.id.avatar_icon);
        dividerView = (View) view.findViewById(R.id.contact_item_divider);
        laterLayout = (LinearLayout) view.findViewById(R.id.later_layout);
        ViewUtils.applyFont(contactNameView);
    }
}
