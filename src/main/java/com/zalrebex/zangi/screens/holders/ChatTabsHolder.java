/*
 * Holds the two tab labels of a chat list header row, looked up once when the holder is built so
 * the adapter can style them or attach listeners without searching the view tree again.
 */
package com.zalrebex.zangi.screens.holders;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.simusamobi.voip.R;

/**
 * Built by a RecyclerView adapter for the tabs row; the layout it is given must contain both tab
 * ids.
 */
public class ChatTabsHolder extends RecyclerView.ViewHolder {

    private TextView allChats;
    private TextView groupChats;

    public ChatTabsHolder(View view) {
        super(view);
        allChats = (TextView) view.findViewById(R.id.all_chats);
        groupChats = (TextView) view.findViewById(R.id.group_chats);
    }

    public TextView getGroupChatsView() {
        return groupChats;
    }

    public TextView getAllChatsView() {
        return allChats;
    }
}
