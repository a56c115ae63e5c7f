/*
 * Plain holder for a conversation row's name, avatar and number views; it sets none of them
 * itself.
 */
package com.zalrebex.zangi.screens.image;

import android.widget.ImageView;
import android.widget.TextView;

public class ConversationRowHolder {
    public TextView nameView;
    public ImageView avatarView;
    public TextView numberView;
}
