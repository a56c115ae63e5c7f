/*
 * Extends the base conversation holder with the avatar, unread badge, muted and group icons, draft
 * text, divider and selection check image of a full conversation history row. The base constructor
 * runs first, so the shared name and last-message views are already styled when these lookups
 * happen.
 */
package com.zalrebex.zangi.screens.holders;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.simusamobi.voip.R;

public class ConversationItemHolder extends ConversationBaseHolder {
    public ImageView profilePic;
    public RelativeLayout containerLayout;
    public TextView unreadBadge;
    public TextView messageText;
    public View dividerLine;
    public ImageView mutedIcon;
    public ImageView groupIcon;
    public TextView draftText;
    public ImageView selectedCheckBox;

    public ConversationItemHolder(View view) {
        super(view);

        profilePic = (ImageView) view.findViewById(R.id.profile_pic);
        containerLayout = (RelativeLayout) view.findViewById(R.id.container_hist_item_row);
        unreadBadge = (TextView) view.findViewById(R.id.conversation_history_item_badge);
        // Uses the same id as the base lastMessage field, so both fields point at the same view
        // and it already carries the font applied by the base class.
        messageText = (TextView) view.findViewById(R.id.last_message);
        dividerLine = view.findViewById(R.id.divider_line);
        mutedIcon = (ImageView) view.findViewById(R.id.muted_icon);
        groupIcon = (ImageView) view.findViewById(R.id.group_icon);
        draftText = (TextView) view.findViewById(R.id.draft_tv);
        // An ImageView rather than a CheckBox, so the caller shows selection by changing its image
        // or visibility.
        selectedCheckBox = (ImageView) view.findViewById(R.id.selected_item_chech_box);
    }
}
