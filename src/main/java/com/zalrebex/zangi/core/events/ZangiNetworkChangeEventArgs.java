/*
 * Wraps one NetworkChangeType for broadcasts, parcelled as the enum's name() text alone. Because
 * writeToParcel calls name(), a null type cannot be written, and reading a name that is not a
 * NetworkChangeType constant makes valueOf throw.
 */
package com.zalrebex.zangi.core.events;

import android.os.Parcel;
import android.os.Parcelable;

/** A network change: connected or connection failed. */
public class ZangiNetworkChangeEventArgs extends ZangiEventArgs {
    private final NetworkChangeType type;

    public ZangiNetworkChangeEventArgs(NetworkChangeType type) {
        this.type = type;
    }

    protected ZangiNetworkChangeEventArgs(Parcel in) {
        this.type = NetworkChangeType.valueOf(in.readString());
    }

    public NetworkChangeType getType() {
        return type;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(type.name());
    }

    /**
     * Android finds this factory by the field name CREATOR when it unparcels the event.
     */
    public static final Parcelable.Creator<ZangiNetworkChangeEventArgs> CREATOR = new Parcelable.Creator<ZangiNetworkChangeEventArgs>() {
        public ZangiNetworkChangeEventArgs createFromParcel(Parcel in) {
            return new ZangiNetworkChangeEventArgs(in);
        }

        public ZangiNetworkChangeEventArgs[] newArray(int size) {
            return new ZangiNetworkChangeEventArgs[size];
        }
    };
}
