/*
 * Holds the payload of one incoming event: a text message, optional JSON text, optional raw bytes,
 * or file details (a tid, a sender, a file name and a size). Each event is tagged with an
 * RtmpEventType, and four of the constructors also attach a MessageType. Every constructor fills
 * only the fields its arguments cover and leaves the rest null or zero, so a caller must know
 * which getters carry data for the event it received. Integer codes become enum values at
 * construction through the two fromCode lookups, and after that only setByteData can change an
 * instance.
 */
package com.zalrebex.zangi.core;

import java.nio.charset.Charset;

public class MessageEvent {

    private RtmpEventType eventType;
    private String tid;
    private String message;
    private String fileName;
    private int fileSize;
    private String from;
    private MessageType instMessageType;
    private String json;
    private byte[] byteData;

    public MessageEvent(String message, int eventType) {
        this.message = message;
        this.eventType = RtmpEventType.fromCode(eventType);
    }

    public MessageEvent(byte[] message, int eventType) {
        // Decodes the bytes with the platform default charset, while the constructors below name
        // UTF-8 explicitly.
        this.message = new String(message);
        this.eventType = RtmpEventType.fromCode(eventType);
    }

    public MessageEvent(byte[] message, int eventType, int instMessageType) {
        this.message = new String(message, Charset.forName("UTF-8"));
        this.eventType = RtmpEventType.fromCode(eventType);
        // MessageType.fromCode returns null for a code with no constant, for example 18, so
        // getInstMessageType can return null.
        this.instMessageType = MessageType.fromCode(instMessageType);
    }

    public MessageEvent(String message, int eventType, int instMessageType) {
        this.message = message;
        this.eventType = RtmpEventType.fromCode(eventType);
        this.instMessageType = MessageType.fromCode(instMessageType);
    }

    public MessageEvent(byte[] message, byte[] json, int eventType, int instMessageType) {
        // A null array leaves the matching field null instead of reaching the String constructor.
        if (message != null) {
            this.message = new String(message, Charset.forName("UTF-8"));
        }
        if (json != null) {
            this.json = new String(json, Charset.forName("UTF-8"));
        }
        this.eventType = RtmpEventType.fromCode(eventType);
        this.instMessageType = MessageType.fromCode(instMessageType);
    }

    public MessageEvent(byte[] message, byte[] json, byte[] data, int eventType, int instMessageType) {
        if (message != null) {
            this.message = new String(message, Charset.forName("UTF-8"));
        }
        if (json != null) {
            this.json = new String(json, Charset.forName("UTF-8"));
        }
        if (data != null) {
            // The array is kept by reference and not copied, so any later change the caller makes
            // shows through getByteData.
            this.byteData = data;
        }
        this.eventType = RtmpEventType.fromCode(eventType);
        this.instMessageType = MessageType.fromCode(instMessageType);
    }

    /**
     * Sets only tid, from, the two file fields and the event type; message, json, byteData and
     * instMessageType stay null.
     */
    public MessageEvent(String tid, String from, String fileName, int fileSize, int eventType) {
        this.tid = tid;
        this.from = from;
        this.fileName = fileName;
        this.fileSize = fileSize;
        this.eventType = RtmpEventType.fromCode(eventType);
    }

    public String getMessage() {
        return message;
    }

    public RtmpEventType getEventType() {
        return eventType;
    }

    public String getFileName() {
        return fileName;
    }

    public int getFileSize() {
        return fileSize;
    }

    public String getFrom() {
        return from;
    }

    public String getTid() {
        return tid;
    }

    public MessageType getInstMessageType() {
        return instMessageType;
    }

    public String getJson() {
        return json;
    }

    /**
     * Returns the stored array itself, so writing into it changes this event's data.
     */
    public byte[] getByteData() {
        return byteData;
    }

    public void setByteData(byte[] byteData) {
        this.byteData = byteData;
    }
}
