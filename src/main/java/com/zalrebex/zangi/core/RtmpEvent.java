/*
 * Carries one call or signaling event: string fields such as call id, call number, display name,
 * publish and play names, STUN address, settings and call type, plus a flag, two timestamps and a
 * reason code. Two constructors build events from incoming data, one from Strings and one from raw
 * byte arrays, and mark them non-local. The six-argument constructor builds a locally created
 * event and marks it local. After construction, only setCallType and the in-place rewrite done by
 * getCallNumber change an instance.
 */
package com.zalrebex.zangi.core;

import java.io.Serializable;

public class RtmpEvent implements Serializable {

    private String callId;
    private RtmpEventType eventType;
    private String messageType;
    private String callNumber;
    private String displayName;
    private String publishName;
    private String playName;
    private boolean local;
    private String stunIp;
    private boolean bData;
    private String settings;
    private String callType;
    private long callTime;
    private long registerTime;
    private int reason;

    public String getCallType() {
        return callType;
    }

    public void setCallType(String callType) {
        this.callType = callType;
    }

    public RtmpEvent(String messageType, String callNumber, String displayName, String callId, String publishName, String playName, String stunIp, String settings, String callType, boolean bData, int eventType, long callTime, long registerTime, int reason) {
        this.messageType = messageType;
        this.callNumber = callNumber;
        this.displayName = displayName;
        this.callId = callId;
        this.publishName = publishName;
        this.playName = playName;
        this.stunIp = stunIp;
        this.bData = bData;
        this.eventType = RtmpEventType.fromCode(eventType);
        // Events built from the full argument list count as non-local; isLocal tells them apart
        // from events made by the six-argument constructor.
        local = false;
        this.settings = settings;
        this.callType = callType;
        this.callTime = callTime;
        this.registerTime = registerTime;
        this.reason = reason;
    }

    /**
     * Takes the same fields as the String constructor, but decodes each byte array with the
     * platform default charset; a null array leaves its field null.
     */
    public RtmpEvent(byte[] messageType, byte[] callNumber, byte[] displayName, byte[] callId, byte[] publishName, byte[] playName, byte[] stunIp, byte[] settings, byte[] callType, boolean bData, int eventType, long callTime, long registerTime, int reason) {
        if (messageType != null) {
            this.messageType = new String(messageType);
        }
        if (callNumber != null) {
            this.callNumber = new String(callNumber);
        }
        if (displayName != null) {
            this.displayName = new String(displayName);
        }
        if (callId != null) {
            this.callId = new String(callId);
        }
        if (publishName != null) {
            this.publishName = new String(publishName);
        }
        if (playName != null) {
            this.playName = new String(playName);
        }
        if (stunIp != null) {
            this.stunIp = new String(stunIp);
        }
        if (settings != null) {
            this.settings = new String(settings);
        }
        if (callType != null) {
            this.callType = new String(callType);
        }
        this.bData = bData;
        this.eventType = RtmpEventType.fromCode(eventType);
        local = false;
        this.callTime = callTime;
        this.registerTime = registerTime;
        this.reason = reason;
    }

    /**
     * Sets only the named fields, so displayName, stunIp, settings and callType stay null, bData
     * stays false, and both times and the reason stay zero.
     */
    public RtmpEvent(String messageType, String callNumber, String callId, String publishName, String playName, RtmpEventType eventType) {
        this.messageType = messageType;
        this.callNumber = callNumber;
        this.callId = callId;
        this.publishName = publishName;
        this.playName = playName;
        this.eventType = eventType;
        local = true;
    }

    public boolean isLocal() {
        return local;
    }

    public String getMessageType() {
        return messageType;
    }

    public String getCallNumber() {
        if (callNumber != null && callNumber.startsWith("sip:")) {
            // indexOf finds the first @, so any text from that character onward is dropped, even
            // if it holds more @ signs.
            int first = callNumber.indexOf("@");
            // a SIP address without a domain part keeps everything after the scheme
            if (first < 0) {
                first = callNumber.length();
            }
            // Start index 4 skips exactly the four characters of the sip: prefix checked above.
            callNumber = callNumber.substring(4, first);
        }
        return callNumber;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getCallId() {
        return callId;
    }

    public String getPublishName() {
        return publishName;
    }

    public String getPlayName() {
        return playName;
    }

    public RtmpEventType getEventType() {
        return eventType;
    }

    public String getStunIp() {
        return stunIp;
    }

    public boolean isbData() {
        return bData;
    }

    public String getSettings() {
        return settings;
    }

    public long getCallTime() {
        return callTime;
    }

    public long getRegisterTime() {
        return registerTime;
    }

    public int getReason() {
        return reason;
    }
}
