/*
 * Holds a sync time and a list of ZangiContact so the set can pass between Android components as a
 * Parcel or be stored as JSON text through Jackson. For a Parcel, writeToParcel writes the long
 * and then the list, and CREATOR rebuilds the set through the Parcel constructor, which reads them
 * back in the same order. For JSON, serialize and deserialize each build a new ObjectMapper, log
 * any IOException and return null instead of throwing.
 */
package com.zalrebex.zangi.core.model.contact;

import android.os.Parcel;
import android.os.Parcelable;

import com.zalrebex.zangi.core.util.Logger;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ZangiContactsSet implements Parcelable {

    private static final String TAG = "ZangiContactsSet";

    long syncTime;
    List<ZangiContact> contacts;

    public ZangiContactsSet() {
    }

    public ZangiContactsSet(Parcel in) {
        readFromParcel(in);
    }

    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        public Object createFromParcel(Parcel parcel) {
            return parseParcel(parcel);
        }

        public Object[] newArray(int size) {
            return createArray(size);
        }

        public ZangiContactsSet parseParcel(Parcel in) {
            return new ZangiContactsSet(in);
        }

        public ZangiContactsSet[] createArray(int size) {
            return new ZangiContactsSet[size];
        }
    };

    /**
     * Reads in the order writeToParcel writes: the long first, then the list; changing one side
     * alone misreads the parcel. The ZangiContact class loader lets readList recreate the
     * elements.
     */
    private void readFromParcel(Parcel in) {
        syncTime = in.readLong();

        ArrayList<ZangiContact> temp = new ArrayList();
        in.readList(temp, ZangiContact.class.getClassLoader());

        contacts = new ArrayList<ZangiContact>(temp);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(syncTime);

        // contacts must be set before writing, because copying a null list into a new ArrayList
        // throws NullPointerException.
        ArrayList<ZangiContact> temp = new ArrayList<>(contacts);
        dest.writeList(temp);
    }

    /**
     * Jackson reads through the public getters, so the JSON keys are "syncTyme" and "contacts",
     * not the field name syncTime.
     */
    public String serialize() {
        ObjectMapper mapper = new ObjectMapper();
        try {
            return mapper.writeValueAsString(this);
        } catch (IOException e) {
            Logger.error(TAG, e.getMessage(), e);
            return null;
        }
    }

    /**
     * Expects the keys that serialize produces; returns null when Jackson cannot parse the text.
     */
    public static ZangiContactsSet deserialize(String s) {
        ObjectMapper mapper = new ObjectMapper();
        try {
            return mapper.readValue(s, ZangiContactsSet.class);
        } catch (IOException e) {
            Logger.error(TAG, e.getMessage(), e);
            return null;
        }
    }

    /**
     * This getter and setter pair gives the JSON property its name "syncTyme" while storing into
     * syncTime.
     */
    public long getSyncTyme() {
        return syncTime;
    }

    public void setSyncTyme(long syncTyme) {
        this.syncTime = syncTyme;
    }

    public List<ZangiContact> getContacts() {
        return contacts;
    }

    public void setContacts(List<ZangiContact> contacts) {
        this.contacts = contacts;
    }
}
