/*
 * Records one edit on an image as a Parcelable: the path, its color and stroke width, the view
 * size it was recorded at, an action type and optional text. The parcel constructor reads fields
 * in exactly the order writeToParcel writes them, so both must change together.
 */
package com.zalrebex.zangi.screens.sms.gallery.imageedit;

import android.os.Parcel;
import android.os.Parcelable;

public class DrawingAction implements Parcelable {
    public PathParcelable path;
    public int color;
    public int width;
    public int height;
    public float strokeWidth;
    public DrawingActionType type;
    public String text = "";

    /**
     * text is not set here and stays empty unless assigned afterwards.
     */
    public DrawingAction(PathParcelable path, int width, int height, int color, float strokeWidth, DrawingActionType type) {
        this.path = path;
        this.width = width;
        this.height = height;
        this.color = color;
        this.strokeWidth = strokeWidth;
        this.type = type;
    }

    protected DrawingAction(Parcel in) {
        path = in.readParcelable(PathParcelable.class.getClassLoader());
        color = in.readInt();
        width = in.readInt();
        height = in.readInt();
        strokeWidth = in.readFloat();
        text = in.readString();
        int typeInt = in.readInt();
        // -1 stands for a null type and other values are ordinals, so reordering DrawingActionType
        // constants changes how stored values map back.
        type = typeInt == -1 ? null : DrawingActionType.values()[typeInt];
    }

    public PathParcelable getPath() {
        return path;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(path, flags);
        dest.writeInt(color);
        dest.writeInt(width);
        dest.writeInt(height);
        dest.writeFloat(strokeWidth);
        dest.writeString(text);
        dest.writeInt(type == null ? -1 : type.ordinal());
    }

    /**
     * This is the factory Android requires for rebuilding instances from a parcel; both methods
     * delegate to the helpers below.
     */
    public static final Creator<DrawingAction> CREATOR = new Creator<DrawingAction>() {
        @Override
        public DrawingAction createFromParcel(Parcel parcel) {
            return this.readFromParcel(parcel);
        }

        @Override
        public DrawingAction[] newArray(int i) {
            return this.newDrawingActionArray(i);
        }

        public DrawingAction readFromParcel(Parcel parcel) {
            return new DrawingAction(parcel);
        }

        public DrawingAction[] newDrawingActionArray(int i) {
            return new DrawingAction[i];
        }
    };

    public enum DrawingActionType {
        DRAW, TEXT
    }
}
