package com.zalrebex.zangi.callbacks;

import com.zalrebex.zangi.items.ChatItem;

public interface ItemCallback {
    void onItem(ChatItem item);
}
