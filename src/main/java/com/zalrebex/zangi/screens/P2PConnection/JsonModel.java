/*
 * Plain data holder for a message count plus lists of P2P conversations and messages. Both lists
 * start empty rather than null. The setters store the given list itself, so caller and model share
 * it.
 */
package com.zalrebex.zangi.screens.P2PConnection;

import java.util.ArrayList;
import java.util.List;

public class JsonModel {

    /**
     * Stored separately from messages.size(). Nothing here keeps the two in step.
     */
    private int messageCount;
    private List<ZangiConversationP2P> conversations = new ArrayList<>();
    private List<ZangiMessageP2P> messages = new ArrayList<>();

    public int getMessageCount() {
        return messageCount;
    }

    public void setMessageCount(int messageCount) {
        this.messageCount = messageCount;
    }

    public List<ZangiConversationP2P> getConversations() {
        return conversations;
    }

    public void setConversations(List<ZangiConversationP2P> conversations) {
        this.conversations = conversations;
    }

    public List<ZangiMessageP2P> getMessages() {
        return messages;
    }

    public void setMessages(List<ZangiMessageP2P> messages) {
        this.messages = messages;
    }

}
