/*
 * Carries one MediaStore row as public fields and is passed between components as a Parcelable.
 * writeToParcel and the Parcel constructor must handle the fields in the same order, with selected
 * stored as a byte of 1 or 0. CREATOR rebuilds items through that constructor.
 */
package com.lorvetor.newgallery.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Represents a single item (image or video)
 * from the MediaStore.
 */
public class MediaItem implements Parcelable {

    public String uri;
    public String path;
    public String mimeType;
    public String displayName;
    public long duration;
    public String id;
    public long size;
    public String dateTaken;
    public String latitude;
    public String longitude;
    public boolean selected = false;

    public MediaItem() {

    }

    /**
     * The read order must match writeToParcel exactly, so a new field has to be added at the same
     * place in both.
     */
    protected MediaItem(Parcel in) {
        uri = in.readString();
        path = in.readString();
        mimeType = in.readString();
        displayName = in.readString();
        duration = in.readLong();
        id = in.readString();
        size = in.readLong();
        dateTaken = in.readString();
        latitude = in.readString();
        longitude = in.readString();
        // Any non-zero byte reads as true.
        selected = in.readByte() != 0;
    }

    public static final Creator<MediaItem> CREATOR = new Creator<MediaItem>() {
        @Override
        public MediaItem createFromParcel(Parcel in) {
            return new MediaItem(in);
        }

        @Override
        public MediaItem[] newArray(int size) {
            return new MediaItem[size];
        }
    };

    private boolean hasVideoMimeType() {
        // A null mime counts as not video, and startsWith is case-sensitive, so only a lowercase
        // video prefix matches.
        return mimeType != null && mimeType.startsWith("video");
    }

    public boolean isSelected() {
        return selected;
    }

    public boolean setSelected(boolean selected) {
        // Returns true only when the flag actually changes, e.g. setSelected(true) on an already
        // selected item returns false and leaves it unchanged.
        if (this.selected == selected) return false;

        this.selected = selected;
        return true;
    }

    public String getPath() {
        return this.path;
    }

    public boolean isVideo() {
        return hasVideoMimeType();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uri);
        dest.writeString(path);
        dest.writeString(mimeType);
        dest.writeString(displayName);
        dest.writeLong(duration);
        dest.writeString(id);
        dest.writeLong(size);
        dest.writeString(dateTaken);
        dest.writeString(latitude);
        dest.writeString(longitude);
        dest.writeByte((byte) (selected ? 1 : 0));
    }
}
