package com.zalrebex.zangi.screens.sms;

import com.zalrebex.zangi.core.model.sms.ZangiMessage;

import java.util.List;

public interface ChatMessageCallback {

    void onMessagesLoaded(List<ZangiMessage> messages);

    void onTextReceived(String text);

    void onClear();

    void onMediaUpdated(long messageId, int bytesWritten, int totalBytes);

    void onPositionSelected(int position);
}
