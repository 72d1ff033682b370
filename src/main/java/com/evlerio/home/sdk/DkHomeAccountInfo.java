/*
 * Immutable account summary that DkHomeImpl.getAccountInfo assembles through the nested builder
 * and returns across the binder as a Parcelable. The builder collects fields with chained setters,
 * and build() copies them into final fields. The receiving side rebuilds the object through
 * CREATOR, which reads the parcel in the same order writeToParcel wrote it.
 */
package com.evlerio.home.sdk;

import android.os.Parcel;
import android.os.Parcelable;

public class DkHomeAccountInfo implements Parcelable {
    public final String mUserId;
    public final String mNickName;
    public final String mIconUrl;
    public final long mTotalReadTime;
    public final long mTotalCompletedBook;
    public final long mTotalBook;
    public final long mNoteCount;


    /**
     * Reads three strings then four longs in exactly the order writeToParcel writes them;
     * reordering either side shifts values into the wrong fields.
     */
    protected DkHomeAccountInfo(Parcel in) {
        mUserId = in.readString();
        mNickName = in.readString();
        mIconUrl = in.readString();
        mTotalReadTime = in.readLong();
        mTotalCompletedBook = in.readLong();
        mTotalBook = in.readLong();
        mNoteCount = in.readLong();
    }


    /**
     * Required by Parcelable on the receiving process; each call creates a new object from the
     * parcel.
     */
    public static final Creator<DkHomeAccountInfo> CREATOR = new Creator<DkHomeAccountInfo>() {
        @Override
        public DkHomeAccountInfo createFromParcel(Parcel in) {
            return new DkHomeAccountInfo(in);
        }

        @Override
        public DkHomeAccountInfo[] newArray(int size) {
            return new DkHomeAccountInfo[size];
        }
    };

    /**
     * Copies every builder field; the builder's mTotalCompletedBooks lands in mTotalCompletedBook.
     */
    public DkHomeAccountInfo(Buider buider) {
        mUserId = buider.mUserId;
        mNickName = buider.mNickName;
        mIconUrl = buider.mIconUrl;
        mTotalReadTime = buider.mTotalReadTime;
        mTotalCompletedBook = buider.mTotalCompletedBooks;
        mTotalBook = buider.mTotalBook;
        mNoteCount = buider.mNoteCount;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mUserId);
        dest.writeString(mNickName);
        dest.writeString(mIconUrl);
        dest.writeLong(mTotalReadTime);
        dest.writeLong(mTotalCompletedBook);
        dest.writeLong(mTotalBook);
        dest.writeLong(mNoteCount);
    }

    /**
     * Unset strings default to empty and counts to zero, so a built object carries null only where
     * a setter was given null; each setter returns this for chaining.
     */
    public static class Buider {
        private String mUserId = "";
        private String mNickName = "";
        private String mIconUrl = "";
        private long mTotalReadTime = 0;
        private long mTotalCompletedBooks = 0;
        private long mTotalBook = 0;
        private long mNoteCount = 0;

        public Buider userId(String userId) {
            mUserId = userId;
            return this;
        }

        public Buider nickName(String nickName) {
            mNickName = nickName;
            return this;
        }

        public Buider iconUrl(String iconUrl) {
            mIconUrl = iconUrl;
            return this;
        }

        public Buider totalReadTime(long totalReadTime) {
            mTotalReadTime = totalReadTime;
            return this;
        }

        public Buider totalCompletedBooks(long totalCompletedBooks) {
            mTotalCompletedBooks = totalCompletedBooks;
            return this;
        }

        public Buider noteCount(long noteCount) {
            mNoteCount = noteCount;
            return this;
        }

        public Buider totalBook(long totalBook) {
            mTotalBook = totalBook;
            return this;
        }

        /**
         * Package-private, so only code in this package can finish a build.
         */
        DkHomeAccountInfo build() {
            return new DkHomeAccountInfo(this);
        }
    }
}
