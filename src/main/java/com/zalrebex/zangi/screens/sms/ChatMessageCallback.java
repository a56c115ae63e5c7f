/*
 * Declares callbacks that deliver loaded messages and report search results: the key, no match, a
 * match count, and a message to jump to.
 */
package com.zalrebex.zangi.screens.sms;

import com.zalrebex.zangi.core.model.sms.ZangiMessage;

import java.util.List;

public interface ChatMessageCallback {

    void onMessagesLoaded(List<ZangiMessage> messages);

    void setSearchKey(String searchKey);

    void onNotFound();

    void goToMessage(long messageId, int index, int count);

    void onFound(int count);
}
