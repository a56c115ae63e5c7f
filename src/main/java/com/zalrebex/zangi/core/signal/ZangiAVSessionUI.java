/*
 * Carries the state of one call session between Android components by writing its identifiers,
 * flags and timestamp into a Parcel and rebuilding them through CREATOR. Further call details
 * travel as a JSON string that getCallInfo turns into a CallInfo on demand. writeToParcel and
 * readFromParcel must keep the same field order, because a Parcel stores values by position and
 * not by name.
 */
package com.zalrebex.zangi.core.signal;

import android.os.Parcel;
import android.os.Parcelable;

import com.zalrebex.zangi.core.util.Logger;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

public class ZangiAVSessionUI implements Parcelable {

    protected static String logTag = "ZangiAVSessionUI";

    private Boolean enabled = false;

    private String callId = null;

    private String username = null;

    private String callNumber = null;

    private boolean hasCredit = false;

    private boolean blocked = false;

    private boolean internal = false;

    /**
     * May be null, but a null timestamp is written to the parcel as 0, so after a round trip it
     * comes back as 0 rather than null.
     */
    private Long timestamp;

    /** Serialized {@link CallInfo} as JSON. */
    private String callInfoJson = null;

    public ZangiAVSessionUI() {
    }

    public ZangiAVSessionUI(Parcel in) {
        readFromParcel(in);
    }

    public boolean isInternal() {
        return internal;
    }

    public void setInternal(boolean internal) {
        this.internal = internal;
    }

    public boolean isBlocked() {
        return blocked;
    }

    public void setBlocked(boolean blocked) {
        this.blocked = blocked;
    }

    public String getCallNumber() {
        return callNumber;
    }

    public void setCallNumber(String callNumber) {
        this.callNumber = callNumber;
    }

    public void setEnabled(Boolean enabled) {
        this.enabled = enabled;
    }

    public void setCallId(String callId) {
        this.callId = callId;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setHasCredit(boolean hasCredit) {
        this.hasCredit = hasCredit;
    }

    public void setCallInfoJson(String callInfoJson) {
        this.callInfoJson = callInfoJson;
    }

    /**
     * Parses callInfoJson with a new ObjectMapper on every call, so each call returns a new
     * CallInfo and edits to it never change the stored JSON. Any parse failure, such as malformed
     * JSON, is logged together with the raw text and returns null.
     */
    public CallInfo getCallInfo() {
        ObjectMapper mapper = new ObjectMapper();
        CallInfo callInfo = null;
        try {

            callInfo = (CallInfo) mapper.readValue(callInfoJson, new TypeReference<CallInfo>() {
            });
        } catch (Exception e) {
            Logger.log(logTag, "CALL INFO FAIL!!!!!" + callInfoJson);
            Logger.error(logTag, e.getMessage(), e);
            callInfo = null;
        }
        return callInfo;
    }

    public String getCallId() {
        return callId;
    }

    public String getUsername() {
        return username;
    }

    public boolean isHasCredit() {
        return hasCredit;
    }

    public Long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Long timestamp) {
        this.timestamp = timestamp;
    }

    /**
     * Android looks up this static field by name to rebuild instances from a Parcel. The untyped
     * interface methods delegate to the typed helpers, which build each instance through the
     * Parcel constructor.
     */
    public static final Parcelable.Creator<ZangiAVSessionUI> CREATOR = new Parcelable.Creator() {
        public ZangiAVSessionUI createFromParcelTyped(Parcel in) {
            return new ZangiAVSessionUI(in);
        }

        public ZangiAVSessionUI[] newArrayTyped(int size) {
            return new ZangiAVSessionUI[size];
        }

        @Override
        public Object createFromParcel(Parcel parcel) {
            return createFromParcelTyped(parcel);
        }

        @Override
        public Object[] newArray(int i) {
            return newArrayTyped(i);
        }
    };

    /**
     * Reads four strings, four flag bytes and one long in exactly the order writeToParcel wrote
     * them. A flag byte counts as true only when it equals 1.
     */
    private void readFromParcel(Parcel in) {
        callId = in.readString();
        username = in.readString();
        callNumber = in.readString();
        callInfoJson = in.readString();
        hasCredit = in.readByte() == 1;
        enabled = in.readByte() == 1;
        blocked = in.readByte() == 1;
        internal = in.readByte() == 1;
        timestamp = in.readLong();
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(callId);
        parcel.writeString(username);
        parcel.writeString(callNumber);
        parcel.writeString(callInfoJson);
        parcel.writeByte((byte) (hasCredit ? 1 : 0));
        parcel.writeByte((byte) (enabled.booleanValue() ? 1 : 0));
        parcel.writeByte((byte) (blocked ? 1 : 0));
        parcel.writeByte((byte) (internal ? 1 : 0));
        // Parcel.writeLong takes a primitive long and unboxing a null Long would throw, so a null
        // timestamp is written as 0L.
        parcel.writeLong(timestamp != null ? timestamp : 0L);
    }

    @Override
    public int describeContents() {
        // Zero means the parcel holds no special objects such as file descriptors.
        return 0;
    }
}
