/*
 * Holds the header data of one instant message as a Serializable bean: its message type, sender,
 * alias, message id, integer status and last activity time. Every accessor reads or writes its
 * field directly.
 */
package com.zalrebex.zangi.core.model.sms;

import com.zalrebex.zangi.core.MessageType;

import java.io.Serializable;

public class InstantMessage implements Serializable {
    private final static  String TAG = "InstantMessage";
    private MessageType instMessageType;
    /**
     * Starts at -1 rather than 0, so a message whose last activity was never set reads -1.
     */
    private long lastActivity = -1;
    private String from;
    private String alias;
    private String msgId;
    /**
     * A raw int that reads 0 until set; nothing in this class limits its range or maps it to
     * names.
     */
    private int status;

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public long getLastActivity() {
        return lastActivity;
    }

    public void setLastActivity(long lastActivity) {
        this.lastActivity = lastActivity;
    }

    public MessageType getInstMessageType() {
        return instMessageType;
    }

    public void setInstMessageType(MessageType instMessageType) {
        this.instMessageType = instMessageType;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public String getMsgId() {
        return msgId;
    }

    public void setMsgId(String msgId) {
        this.msgId = msgId;
    }
}
