// Stand-in for the MMKV key-value store (com.tencent.mmkv): hands a store to another process by
// its id; the processes of this host share one JVM, so the id finds the same store there.
package com.tencent.mmkv;

import android.os.Parcel;
import android.os.Parcelable;

public final class ParcelableMMKV implements Parcelable {
    private final String mId;

    public ParcelableMMKV(MMKV mmkv) {
        mId = mmkv.mmapID();
    }

    private ParcelableMMKV(String id) {
        mId = id;
    }

    /**
     * The store this stands for, or null when it is not known here.
     */
    public MMKV toMMKV() {
        return MMKV.findStore(mId);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mId);
    }

    public static final Creator<ParcelableMMKV> CREATOR = new Creator<ParcelableMMKV>() {
        @Override
        public ParcelableMMKV createFromParcel(Parcel source) {
            return new ParcelableMMKV(source.readString());
        }

        @Override
        public ParcelableMMKV[] newArray(int size) {
            return new ParcelableMMKV[size];
        }
    };
}
