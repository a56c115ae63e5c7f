/*
 * Records one call event: its call type, date, duration, display name, text, label, entry id, last
 * activity time and an extra string, plus a media type. Java serialization writes every field
 * except the media type.
 */
package com.zalrebex.zangi.core.model.recent;

import com.zalrebex.zangi.core.media.MediaType;

import java.io.Serializable;

public class RecentCallEntry implements Serializable {

    /**
     * transient, so serialization skips it and a deserialized entry has media null.
     */
    private transient MediaType media;
    private CallType callType;
    /**
     * displayName and extra start as empty strings rather than null, so reading them before any
     * setter returns "".
     */
    private String displayName = "";
    private String text;
    private String label;

    public void setLabel(String label) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }

    /**
     * entryId, date and duration are primitive longs, so each reads 0 until set.
     */
    private long entryId;

    public long getEntryId() {
        return entryId;
    }

    public void setEntryId(long entryId) {
        this.entryId = entryId;
    }

    private long date;
    private long duration;
    /**
     * Starts at -1 rather than 0, so an entry never given a last activity time reads -1.
     */
    private long lastActivity = -1;
    private String extra = "";

    public void setMedia(MediaType media) {
        this.media = media;
    }

    public CallType getCallType() {
        return callType;
    }

    public void setCallType(CallType callType) {
        this.callType = callType;
    }

    public long getDate() {
        return date;
    }

    public void setDate(long date) {
        this.date = date;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }

    public long getLastActivity() {
        return lastActivity;
    }

    public void setLastActivity(long lastActivity) {
        this.lastActivity = lastActivity;
    }

    public String getExtra() {
        return extra;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }
}
