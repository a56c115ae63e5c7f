/*
 * Plain data holder for one message in a device-to-device transfer, filled and read through its
 * getters and setters. No setter checks or converts anything, so each field holds exactly what was
 * set. toString lists the identifying fields and gives data only as a length, so logging a message
 * with an attached file does not print its whole Base64 payload.
 */
package com.zalrebex.zangi.screens.P2PConnection;

/**
 * A message as sent to another device in a Wi-Fi transfer (as JSON): flags travel as "0"/"1" texts,
 * a file's bytes as Base64 text in data.
 */
public class ZangiMessageP2P {
    private String chat;
    private String from;
    private String to;
    /**
     * Stored as a number, unlike seen and delivery, which carry their flags as text.
     */
    private int isRecived;
    private String msg;
    private String msgId;
    private String msgInfo;
    private String msgType;
    private String seen;
    private String delivery;
    /**
     * Boxed, so it can be null; toString then prints "null".
     */
    private Long time;
    /**
     * Primitive, so it reads 0 until set.
     */
    private long fileSize;
    /**
     * Can be very long, since it holds a whole file as Base64 text.
     */
    private String data;

    public String getChat() {
        return chat;
    }

    public void setChat(String chat) {
        this.chat = chat;
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public String getTo() {
        return to;
    }

    public void setTo(String to) {
        this.to = to;
    }

    public int getIsRecived() {
        return isRecived;
    }

    public void setIsRecived(int isRecived) {
        this.isRecived = isRecived;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public String getMsgId() {
        return msgId;
    }

    public void setMsgId(String msgId) {
        this.msgId = msgId;
    }

    public String getMsgInfo() {
        return msgInfo;
    }

    public void setMsgInfo(String msgInfo) {
        this.msgInfo = msgInfo;
    }

    public String getMsgType() {
        return msgType;
    }

    public void setMsgType(String msgType) {
        this.msgType = msgType;
    }

    public String getSeen() {
        return seen;
    }

    public void setSeen(String seen) {
        this.seen = seen;
    }

    public String getDelivery() {
        return delivery;
    }

    public void setDelivery(String delivery) {
        this.delivery = delivery;
    }

    public Long getTime() {
        return time;
    }

    public void setTime(Long time) {
        this.time = time;
    }

    public long getFileSize() {
        return fileSize;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    @Override
    public String toString() {
        // The data field is printed as its length, or 0 when null: a message carrying 4000 Base64
        // characters logs as "data=4000 chars".
        return "ZangiMessageP2P{chat=" + chat + ", from=" + from + ", to=" + to + ", msgId=" + msgId + ", msgType=" + msgType
                + ", isRecived=" + isRecived + ", seen=" + seen + ", delivery=" + delivery + ", time=" + time
                + ", fileSize=" + fileSize + ", data=" + (data == null ? 0 : data.length()) + " chars}";
    }
}
