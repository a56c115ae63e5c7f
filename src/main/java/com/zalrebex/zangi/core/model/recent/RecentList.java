/*
 * Declares a Parcelable type with no fields. describeContents returns 0, so no special contents
 * are reported.
 */
package com.zalrebex.zangi.core.model.recent;

import android.os.Parcel;
import android.os.Parcelable;

public class RecentList implements Parcelable {
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {

    }
}
