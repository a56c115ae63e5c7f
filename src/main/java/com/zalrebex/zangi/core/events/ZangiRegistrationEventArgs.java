/*
 * Carries one registration event in a broadcast as a Parcelable. writeToParcel and the Parcel
 * constructor both use the order event name, signalling code, phrase, so the two must change
 * together. getType and getEventType return the same field.
 */
package com.zalrebex.zangi.core.events;

import android.os.Parcel;
import android.os.Parcelable;

/** A registration event: its type, the signalling code and the server's phrase. */
public class ZangiRegistrationEventArgs extends ZangiEventArgs {
    private final AppEventType eventType;
    private final short sipCode;
    private final String phrase;

    public ZangiRegistrationEventArgs(AppEventType eventType, short sipCode, String phrase) {
        this.eventType = eventType;
        this.sipCode = sipCode;
        this.phrase = phrase;
    }

    protected ZangiRegistrationEventArgs(Parcel in) {
        this.eventType = AppEventType.valueOf(in.readString());
        // writeInt widens the short and this cast narrows it back; because it began as a short,
        // the round trip is exact, e.g. -1 stays -1.
        this.sipCode = (short) in.readInt();
        this.phrase = in.readString();
    }

    public AppEventType getEventType() {
        return eventType;
    }

    public AppEventType getType() {
        return eventType;
    }

    public short getSipCode() {
        return sipCode;
    }

    public String getPhrase() {
        return phrase;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // name() requires a non-null event type; the phrase may be null.
        dest.writeString(eventType.name());
        dest.writeInt(sipCode);
        dest.writeString(phrase);
    }

    public static final Parcelable.Creator<ZangiRegistrationEventArgs> CREATOR = new Parcelable.Creator<ZangiRegistrationEventArgs>() {
        public ZangiRegistrationEventArgs createFromParcel(Parcel in) {
            return new ZangiRegistrationEventArgs(in);
        }

        public ZangiRegistrationEventArgs[] newArray(int size) {
            return new ZangiRegistrationEventArgs[size];
        }
    };
}
