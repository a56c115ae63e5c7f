/*
 * Holds one status record for a message: its id, the conversation jid, a user id, an integer
 * status code and the time of that status. The constructor sets all five values, and each can be
 * changed later with its setter.
 */
package com.zalrebex.zangi.core.model.sms.info;

public class MessageStatusInfo {

    private String msgId;
    private String convJid;
    private String userId;
    private int msgStatus;
    private long statusTime;

    /**
     * Stores the values exactly as passed, with no checks, so null strings and any status code or
     * time are kept.
     */
    public MessageStatusInfo(String msgId, String convJid, String userId, int msgStatus, long statusTime) {
        this.msgId = msgId;
        this.convJid = convJid;
        this.userId = userId;
        this.msgStatus = msgStatus;
        this.statusTime = statusTime;
    }

    public String getConvJid() {
        return convJid;
    }

    public void setConvJid(String convJid) {
        this.convJid = convJid;
    }

    public String getMsgId() {
        return msgId;
    }

    public void setMsgId(String msgId) {
        this.msgId = msgId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public int getMsgStatus() {
        return msgStatus;
    }

    public void setMsgStatus(int msgStatus) {
        this.msgStatus = msgStatus;
    }

    public long getStatusTime() {
        return statusTime;
    }

    public void setStatusTime(long statusTime) {
        this.statusTime = statusTime;
    }

    /**
     * Prints all five fields and quotes the three strings.
     */
    @Override
    public String toString() {
        return "MessageStatusInfo{" +
                "msgId='" + msgId + '\'' +
                ", convJid='" + convJid + '\'' +
                ", userId='" + userId + '\'' +
                ", msgStatus=" + msgStatus +
                ", statusTime=" + statusTime +
                '}';
    }
}
