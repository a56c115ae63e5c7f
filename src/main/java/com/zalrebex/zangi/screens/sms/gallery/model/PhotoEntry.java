/*
 * Describes one gallery photo by bucket id, image id, time taken, file path, orientation and an
 * editable caption. It travels as a Parcelable, with writeToParcel and the parcel constructor
 * sharing one field order, and getType marks it as a PHOTO_ENTRY.
 */
package com.zalrebex.zangi.screens.sms.gallery.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.zalrebex.zangi.core.enums.ContactType;
import com.zalrebex.zangi.core.util.HasType;

public class PhotoEntry implements Parcelable, HasType {
    public PhotoEntry() {
    }

    /**
     * Sets every field except caption.
     */
    public PhotoEntry(int bucketId, int imageId, long dateTaken, String path, int orientation) {
        this.bucketId = bucketId;
        this.imageId = imageId;
        this.dateTaken = dateTaken;
        this.path = path;
        this.orientation = orientation;
    }

    public int bucketId;
    public int imageId;
    public long dateTaken;
    public String path;
    /**
     * Neither public constructor sets it, so it stays empty until setCaption is called; it is the
     * last field written to the parcel.
     */
    private String caption = "";
    public int orientation;


    /**
     * Order must mirror writeToParcel exactly: bucketId, imageId, dateTaken, path, orientation,
     * caption. Swapping two reads shifts every value that follows.
     */
    protected PhotoEntry(Parcel in) {
        bucketId = in.readInt();
        imageId = in.readInt();
        dateTaken = in.readLong();
        path = in.readString();
        orientation = in.readInt();
        caption = in.readString();

    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    @Override
    public ContactType getType() {
        return ContactType.PHOTO_ENTRY;
    }

    public static final Creator<PhotoEntry> CREATOR = new Creator<PhotoEntry>() {
        @Override
        public PhotoEntry createFromParcel(Parcel in) {
            return new PhotoEntry(in);
        }

        @Override
        public PhotoEntry[] newArray(int size) {
            return new PhotoEntry[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Leaves out caption, so two entries that differ only in caption print the same.
     */
    @Override
    public String toString() {
        return "PhotoEntry{" +
                "bucketId=" + bucketId +
                ", imageId=" + imageId +
                ", dateTaken=" + dateTaken +
                ", path='" + path + '\'' +
                ", orientation=" + orientation +
                '}';
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(bucketId);
        dest.writeInt(imageId);
        dest.writeLong(dateTaken);
        dest.writeString(path);
        dest.writeInt(orientation);
        dest.writeString(caption);
    }
}
