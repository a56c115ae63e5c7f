/*
 * Single-method callback that passes a single ChatItem to its implementer.
 */
package com.zalrebex.zangi.callbacks;

import com.zalrebex.zangi.types.ChatItem;

public interface ItemCallback {
    void onItem(ChatItem item);
}
