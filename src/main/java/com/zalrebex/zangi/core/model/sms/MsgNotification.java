/*
 * Carries a message notification's content across Android Parcel boundaries: title, text, image
 * and action urls, an enabled flag, and the chat it opens. writeToParcel and readFromParcel handle
 * the same eight fields in the same order, sending the two booleans as bytes. CREATOR rebuilds an
 * instance through the Parcel constructor.
 */
package com.zalrebex.zangi.core.model.sms;

import android.os.Parcel;
import android.os.Parcelable;

public class MsgNotification implements Parcelable {

    private String title;
    private String text;
    private String imageUrl;
    private String actionUrl;
    private boolean enabled;

    public MsgNotification() {}

    public MsgNotification(Parcel source) {
        readFromParcel(source);
    }

    /**
     * Android looks up this static CREATOR field to unparcel the class. createFromParcel and
     * newArray delegate to buildFromParcel and buildArray, which build the object or an array of
     * the requested size with null slots.
     */
    public static final Creator CREATOR = new Creator<MsgNotification>() {
        @Override
        public MsgNotification createFromParcel(Parcel parcel) {
            return buildFromParcel(parcel);
        }

        @Override
        public MsgNotification[] newArray(int size) {
            return buildArray(size);
        }

        public MsgNotification buildFromParcel(Parcel source) {
            return new MsgNotification(source);
        }

        public MsgNotification[] buildArray(int size) {
            return new MsgNotification[size];
        }
    };

    /**
     * The field order must match writeToParcel exactly, because Parcel values carry no names;
     * adding a field on one side only shifts every later read. A boolean reads true only when its
     * byte equals 1.
     */
    private void readFromParcel(Parcel source) {
        this.title = source.readString();
        this.text = source.readString();
        this.imageUrl = source.readString();
        this.actionUrl = source.readString();
        this.enabled = source.readByte() == 1;
        this.chatJid = source.readString();
        this.number = source.readString();
        this.group = source.readByte() == 1;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(text);
        dest.writeString(imageUrl);
        dest.writeString(actionUrl);
        dest.writeByte((byte) (enabled ? 1 : 0));
        dest.writeString(chatJid);
        dest.writeString(number);
        dest.writeByte((byte) (group ? 1 : 0));
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getActionUrl() {
        return actionUrl;
    }

    public void setActionUrl(String actionUrl) {
        this.actionUrl = actionUrl;
    }

    public boolean getEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Returns 0 because writeToParcel writes only strings and bytes, with no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    // The chat the notification opens: its jid, the number shown, and whether it is a group chat.
    private String chatJid;
    private String number;
    private boolean group;

    public String getChatJid() {
        return chatJid;
    }

    public void setChatJid(String chatJid) {
        this.chatJid = chatJid;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public boolean isGroup() {
        return group;
    }

    public void setGroup(boolean group) {
        this.group = group;
    }
}
