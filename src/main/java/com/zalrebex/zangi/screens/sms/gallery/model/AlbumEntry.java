/*
 * Holds one gallery album: a bucket id and name, a cover photo, and the list of PhotoEntry items
 * that addPhoto appends to. It can be passed between Android components as a Parcelable.
 * writeToParcel and the parcel constructor handle the fields in one fixed order, and getType
 * reports the entry as an ALBUM_ENTRY.
 */
package com.zalrebex.zangi.screens.sms.gallery.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.zalrebex.zangi.core.enums.ContactType;
import com.zalrebex.zangi.core.util.HasType;

import java.util.ArrayList;

public class AlbumEntry implements Parcelable, HasType {

    public AlbumEntry() {
    }

    public AlbumEntry(int bucketId, String bucketName, PhotoEntry coverPhoto) {
        this.bucketId = bucketId;
        this.bucketName = bucketName;
        this.coverPhoto = coverPhoto;
    }

    public int bucketId;
    public String bucketName;
    public PhotoEntry coverPhoto;
    /**
     * Starts empty for the two public constructors; the parcel constructor replaces it with the
     * list read back.
     */
    public ArrayList<PhotoEntry> photos = new ArrayList<>();

    /**
     * Reads fields in the same order writeToParcel writes them: int, string, cover photo, then
     * photo list. Changing one side without the other misreads every later field.
     */
    protected AlbumEntry(Parcel in) {
        bucketId = in.readInt();
        bucketName = in.readString();
        coverPhoto = in.readParcelable(PhotoEntry.class.getClassLoader());
        photos = in.createTypedArrayList(PhotoEntry.CREATOR);
    }

    public static final Creator<AlbumEntry> CREATOR = new Creator<AlbumEntry>() {
        @Override
        public AlbumEntry createFromParcel(Parcel in) {
            return new AlbumEntry(in);
        }

        @Override
        public AlbumEntry[] newArray(int size) {
            return new AlbumEntry[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(bucketId);
        dest.writeString(bucketName);
        dest.writeParcelable(coverPhoto, flags);
        dest.writeTypedList(photos);
    }

    @Override
    public ContactType getType() {
      return  ContactType.ALBUM_ENTRY;
    }

    @Override
    public String toString() {
        return "AlbumEntry{" +
                "bucketId=" + bucketId +
                ", bucketName='" + bucketName + '\'' +
                ", coverPhoto=" + coverPhoto +
                ", photos=" + photos +
                '}';
    }

    public void addPhoto(PhotoEntry p) {
        photos.add(p);
    }
}
