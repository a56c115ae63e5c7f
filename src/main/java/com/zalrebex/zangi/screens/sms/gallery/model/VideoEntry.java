/*
 * Describes one gallery video by bucket id, video id, time taken, path, an editable caption and a
 * duration. Like the photo entry it is Parcelable, with writeToParcel and the parcel constructor
 * agreeing on field order, and getType marks it as a VIDEO_ENTRY.
 */
package com.zalrebex.zangi.screens.sms.gallery.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.zalrebex.zangi.core.enums.ContactType;
import com.zalrebex.zangi.core.util.HasType;

public class VideoEntry implements Parcelable, HasType {

    /**
     * Leaves duration at 0, so getDuration reports 0 for videos built this way.
     */
    public VideoEntry(int bucketId, int videoId, long dateTaken, String path) {
        this.bucketId = bucketId;
        this.videoId = videoId;
        this.dateTaken = dateTaken;
        this.path = path;
    }

    public VideoEntry(int bucketId, int videoId, long dateTaken, String path, long duration) {
        this.bucketId = bucketId;
        this.videoId = videoId;
        this.dateTaken = dateTaken;
        this.path = path;
        this.duration = duration;
    }

    public int bucketId;
    public int videoId;
    public long dateTaken;
    public String path;
    private String caption = "";
    /**
     * Set only by the five-argument constructor or by the parcel; there is no setter.
     */
    private long duration;

    /**
     * Reads in the order writeToParcel writes: bucketId, videoId, dateTaken, path, caption,
     * duration.
     */
    protected VideoEntry(Parcel in) {
        bucketId = in.readInt();
        videoId = in.readInt();
        dateTaken = in.readLong();
        path = in.readString();
        caption = in.readString();
        duration = in.readLong();
    }

    /**
     * Only path is set; the ids, dateTaken and duration stay 0 and caption stays empty.
     */
    public VideoEntry(String path) {
        this.path = path;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public long getDuration() {
        return duration;
    }

    public static final Creator<VideoEntry> CREATOR = new Creator<VideoEntry>() {
        @Override
        public VideoEntry createFromParcel(Parcel in) {
            return new VideoEntry(in);
        }

        @Override
        public VideoEntry[] newArray(int size) {
            return new VideoEntry[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(bucketId);
        dest.writeInt(videoId);
        dest.writeLong(dateTaken);
        dest.writeString(path);
        dest.writeString(caption);
        dest.writeLong(duration);
    }

    @Override
    public ContactType getType() {
        return ContactType.VIDEO_ENTRY;
    }
}
