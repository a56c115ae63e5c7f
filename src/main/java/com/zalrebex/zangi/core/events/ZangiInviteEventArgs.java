/*
 * Carries one call event from the signalling layer inside a broadcast as a Parcelable.
 * writeToParcel and the Parcel constructor use one fixed order: session id, event name, media
 * name, payload. The two must change together. Enums travel as their name() text and are rebuilt
 * with valueOf. The media type may be null and is written as a null string, but the event type
 * must not be, since name() is called on it unconditionally.
 */
package com.zalrebex.zangi.core.events;

import android.os.Parcel;
import android.os.Parcelable;

import com.zalrebex.zangi.core.media.MediaType;

/** A call event from the signalling layer: the call's session id, the event, the call's media and a payload text. */
public class ZangiInviteEventArgs extends ZangiEventArgs {
    /**
     * Hides the base EXTRA_KEY with the same value, so either name finds these args in an intent.
     */
    public static final String EXTRA_KEY = ZangiEventArgs.EXTRA_ARGS;

    private final String sessionId;
    private final CallEventType eventType;
    private final MediaType mediaType;
    private final String payload;

    public ZangiInviteEventArgs(String sessionId, CallEventType eventType, MediaType mediaType, String payload) {
        this.sessionId = sessionId;
        this.eventType = eventType;
        this.mediaType = mediaType;
        this.payload = payload;
    }

    protected ZangiInviteEventArgs(Parcel in) {
        this.sessionId = in.readString();
        // valueOf throws if the text is not a CallEventType name, so a parcel written with a
        // different set of constants fails here.
        this.eventType = CallEventType.valueOf(in.readString());
        String media = in.readString();
        // A null string stands for no media type, matching what writeToParcel writes.
        this.mediaType = media == null ? null : MediaType.valueOf(media);
        this.payload = in.readString();
    }

    public String getSessionId() {
        return sessionId;
    }

    public CallEventType getEventType() {
        return eventType;
    }

    public MediaType getMediaType() {
        return mediaType;
    }

    public String getPayload() {
        return payload;
    }

    /** The payload text (Kotlin callers read it as `info`). */
    public String getInfo() {
        return payload;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(sessionId);
        dest.writeString(eventType.name());
        dest.writeString(mediaType == null ? null : mediaType.name());
        dest.writeString(payload);
    }

    /**
     * Android's Parcelable unmarshalling looks this field up by the name CREATOR, so it must stay
     * public static.
     */
    public static final Parcelable.Creator<ZangiInviteEventArgs> CREATOR = new Parcelable.Creator<ZangiInviteEventArgs>() {
        public ZangiInviteEventArgs createFromParcel(Parcel in) {
            return new ZangiInviteEventArgs(in);
        }

        public ZangiInviteEventArgs[] newArray(int size) {
            return new ZangiInviteEventArgs[size];
        }
    };
}
