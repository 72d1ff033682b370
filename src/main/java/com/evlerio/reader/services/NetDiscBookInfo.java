package com.evlerio.reader.services;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A net-disc file to be downloaded onto the shelf: its id, name, download link, size and the local
 * path it is saved to.
 */
public class NetDiscBookInfo implements Parcelable {
    public String mId;

    public String mFileName;

    public String mDlink;

    public long mSize;

    public String mPath;

    public NetDiscBookInfo() {
    }

    private NetDiscBookInfo(Parcel in) {
        mId = in.readString();
        mFileName = in.readString();
        mDlink = in.readString();
        mSize = in.readLong();
        mPath = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mId);
        dest.writeString(mFileName);
        dest.writeString(mDlink);
        dest.writeLong(mSize);
        dest.writeString(mPath);
    }

    public static final Creator<NetDiscBookInfo> CREATOR = new Creator<NetDiscBookInfo>() {
        @Override
        public NetDiscBookInfo createFromParcel(Parcel in) {
            return new NetDiscBookInfo(in);
        }

        @Override
        public NetDiscBookInfo[] newArray(int size) {
            return new NetDiscBookInfo[size];
        }
    };
}
