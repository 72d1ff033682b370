package com.evlerio.reader.services;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * Identity of a shelf book as seen across the AIDL boundary: the local book uuid and the id the
 * book has in the cloud. Either may be empty; the local one is preferred.
 */
public class ShelfBookId implements Parcelable {
    private final String mLocalBookId;
    private final String mCloudBookId;

    public ShelfBookId(String localBookId, String cloudBookId) {
        mLocalBookId = localBookId == null ? "" : localBookId;
        mCloudBookId = cloudBookId == null ? "" : cloudBookId;
    }

    private ShelfBookId(Parcel in) {
        mLocalBookId = in.readString();
        mCloudBookId = in.readString();
    }

    public String getLocalBookId() {
        return mLocalBookId;
    }

    /**
     * The local id when there is one, otherwise the cloud id.
     */
    public String getValidBookId() {
        return TextUtils.isEmpty(mLocalBookId) ? mCloudBookId : mLocalBookId;
    }

    public boolean isValid() {
        return !TextUtils.isEmpty(getValidBookId());
    }

    /**
     * Two ids name the same book when any non-empty part of one equals a part of the other.
     */
    public boolean isEqual(ShelfBookId other) {
        if (other == null) {
            return false;
        }
        if (this == other) {
            return true;
        }
        return matches(mLocalBookId, other) || matches(mCloudBookId, other);
    }

    private static boolean matches(String id, ShelfBookId other) {
        return !TextUtils.isEmpty(id)
                && (TextUtils.equals(id, other.mLocalBookId) || TextUtils.equals(id, other.mCloudBookId));
    }

    @Override
    public String toString() {
        return getValidBookId();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mLocalBookId);
        dest.writeString(mCloudBookId);
    }

    public static final Creator<ShelfBookId> CREATOR = new Creator<ShelfBookId>() {
        @Override
        public ShelfBookId createFromParcel(Parcel in) {
            return new ShelfBookId(in);
        }

        @Override
        public ShelfBookId[] newArray(int size) {
            return new ShelfBookId[size];
        }
    };
}
