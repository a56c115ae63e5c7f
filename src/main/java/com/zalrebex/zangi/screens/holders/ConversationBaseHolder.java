/*
 * Base holder for conversation rows that looks up the name, data and last-message views once and
 * applies the app font to both text views at creation time, so subclasses and adapters get styled
 * views.
 */
package com.zalrebex.zangi.screens.holders;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.zalrebex.zangi.utils.ViewUtils;
import com.simusamobi.voip.R;

public class ConversationBaseHolder extends RecyclerView.ViewHolder {

    public TextView displayName;
    public View dataText;
    public TextView lastMessage;

    public ConversationBaseHolder(View view) {
        super(view);
        displayName = (TextView) view.findViewById(R.id.display_name);
        // Kept as a plain View, so callers must cast it to use it as text.
        dataText = view.findViewById(R.id.data_text_id);
        lastMessage = (TextView) view.findViewById(R.id.last_message);

        // Font is applied here, once per holder, rather than on each bind.
        ViewUtils.applyFont(displayName);
        ViewUtils.applyFont(lastMessage);
    }
}
