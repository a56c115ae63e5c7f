package com.zalrebex.zangi.core.events;

import android.os.Parcel;
import android.os.Parcelable;

import com.zalrebex.zangi.core.media.MediaType;
import com.zalrebex.zangi.core.signal.ZangiAVSessionUI;

/**
 * A call event for the call screens: the session id, the event, the call's media, a phrase (payload text from the
 * signalling layer, e.g. the video state) and the call's UI snapshot. Broadcast with the action
 * "com.simusamobi.voip.ACTION_UI_EVENT"; the senders and receivers name the extra differently, all the same key.
 */
public class ZangiUIEventArgs extends ZangiEventArgs {
    public static final String EXTRA_KEY = ZangiEventArgs.EXTRA_ARGS;
    public static final String EXTRA_UI_ARGS = EXTRA_KEY;
    public static final String EXTRA_UI_EVENT = EXTRA_KEY;
    public static final String EXTRA_EVENT_ARGS = EXTRA_KEY;

    private final String sessionId;
    private final UiEventType eventType;
    private final MediaType mediaType;
    private final String phrase;
    private final ZangiAVSessionUI sessionUI;

    public ZangiUIEventArgs(String sessionId, UiEventType eventType, MediaType mediaType, String phrase, ZangiAVSessionUI sessionUI) {
        this.sessionId = sessionId;
        this.eventType = eventType;
        this.mediaType = mediaType;
        this.phrase = phrase;
        this.sessionUI = sessionUI;
    }

    protected ZangiUIEventArgs(Parcel in) {
        this.sessionId = in.readString();
        this.eventType = UiEventType.valueOf(in.readString());
        String media = in.readString();
        this.mediaType = media == null ? null : MediaType.valueOf(media);
        this.phrase = in.readString();
        this.sessionUI = in.readParcelable(ZangiAVSessionUI.class.getClassLoader());
    }

    public String getSessionId() {
        return sessionId;
    }

    /** The call's id: the session id. */
    public String getCallId() {
        return sessionId;
    }

    public UiEventType getEventType() {
        return eventType;
    }

    public UiEventType getType() {
        return eventType;
    }

    public MediaType getMediaType() {
        return mediaType;
    }

    public String getPhrase() {
        return phrase;
    }

    /** The payload text, as the video screen reads it. */
    public String getValue() {
        return phrase;
    }

    public ZangiAVSessionUI getAvSessionUI() {
        return sessionUI;
    }

    public ZangiAVSessionUI getSession() {
        return sessionUI;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(sessionId);
        dest.writeString(eventType.name());
        dest.writeString(mediaType == null ? null : mediaType.name());
        dest.writeString(phrase);
        dest.writeParcelable(sessionUI, flags);
    }

    public static final Parcelable.Creator<ZangiUIEventArgs> CREATOR = new Parcelable.Creator<ZangiUIEventArgs>() {
        public ZangiUIEventArgs createFromParcel(Parcel in) {
            return new ZangiUIEventArgs(in);
        }

        public ZangiUIEventArgs[] newArray(int size) {
            return new ZangiUIEventArgs[size];
        }
    };
}
