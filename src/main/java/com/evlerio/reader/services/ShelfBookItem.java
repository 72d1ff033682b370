package com.evlerio.reader.services;

import android.os.Parcel;

/**
 * A book on the shelf. state: 0 not on the device, 1 downloading, 2 ready to read. format is the
 * BookFormat ordinal; isDkStoreBook and isLinear are 0 or 1. progress is the reading percentage,
 * -1 before the first opening. bookPath is "" when the builder is given none (a recent book offered
 * for restoring has none).
 */
public class ShelfBookItem extends ShelfBaseItem {
    public ShelfBookId bookId;

    public String author;

    public float progress;

    public String coverLocalUri;

    public String onlineCoverUri;

    public int newChapterCount;

    public int state;

    public float downloadProgress;

    public int format;

    public int isDkStoreBook;

    public long fileSize;

    public int isLinear;

    public String bookPath;

    private ShelfBookItem(Builder builder) {
        super(builder);
        bookId = builder.mBookId;
        author = builder.mAuthor;
        progress = builder.mProgress;
        coverLocalUri = builder.mCoverLocalUri;
        onlineCoverUri = builder.mOnlineCoverUri;
        newChapterCount = builder.mNewChapterCount;
        state = builder.mState;
        downloadProgress = builder.mDownloadProgress;
        format = builder.mFormat;
        isDkStoreBook = builder.mIsDkStoreBook;
        fileSize = builder.mFileSize;
        isLinear = builder.mIsLinear;
        bookPath = builder.mBookPath;
    }

    ShelfBookItem(Parcel in) {
        super(in);
        bookId = in.readParcelable(ShelfBookId.class.getClassLoader());
        author = in.readString();
        progress = in.readFloat();
        coverLocalUri = in.readString();
        onlineCoverUri = in.readString();
        newChapterCount = in.readInt();
        state = in.readInt();
        downloadProgress = in.readFloat();
        format = in.readInt();
        isDkStoreBook = in.readInt();
        fileSize = in.readLong();
        isLinear = in.readInt();
        bookPath = in.readString();
    }

    @Override
    int getItemKind() {
        return KIND_BOOK;
    }

    @Override
    protected void writeItemToParcel(Parcel dest, int flags) {
        dest.writeParcelable(bookId, flags);
        dest.writeString(author);
        dest.writeFloat(progress);
        dest.writeString(coverLocalUri);
        dest.writeString(onlineCoverUri);
        dest.writeInt(newChapterCount);
        dest.writeInt(state);
        dest.writeFloat(downloadProgress);
        dest.writeInt(format);
        dest.writeInt(isDkStoreBook);
        dest.writeLong(fileSize);
        dest.writeInt(isLinear);
        dest.writeString(bookPath);
    }

    public static final Creator<ShelfBookItem> CREATOR = new Creator<ShelfBookItem>() {
        @Override
        public ShelfBookItem createFromParcel(Parcel in) {
            // Skips the kind tag written by ShelfBaseItem.writeToParcel.
            in.readInt();
            return new ShelfBookItem(in);
        }

        @Override
        public ShelfBookItem[] newArray(int size) {
            return new ShelfBookItem[size];
        }
    };

    public static class Builder extends ShelfBaseItem.Builder<Builder> {
        ShelfBookId mBookId;
        String mAuthor;
        float mProgress = -1f;
        String mCoverLocalUri;
        String mOnlineCoverUri;
        int mNewChapterCount;
        int mState;
        float mDownloadProgress;
        int mFormat;
        int mIsDkStoreBook;
        long mFileSize;
        int mIsLinear;
        String mBookPath = "";

        public Builder bookId(ShelfBookId bookId) {
            mBookId = bookId;
            return this;
        }

        public Builder author(String author) {
            mAuthor = author;
            return this;
        }

        public Builder progress(float progress) {
            mProgress = progress;
            return this;
        }

        public Builder coverLocalUri(String coverLocalUri) {
            mCoverLocalUri = coverLocalUri;
            return this;
        }

        public Builder onlineCoverUri(String onlineCoverUri) {
            mOnlineCoverUri = onlineCoverUri;
            return this;
        }

        public Builder newChapterCount(int newChapterCount) {
            mNewChapterCount = newChapterCount;
            return this;
        }

        public Builder state(int state) {
            mState = state;
            return this;
        }

        public Builder downloadProgress(float downloadProgress) {
            mDownloadProgress = downloadProgress;
            return this;
        }

        public Builder format(int format) {
            mFormat = format;
            return this;
        }

        public Builder isDkStoreBook(int isDkStoreBook) {
            mIsDkStoreBook = isDkStoreBook;
            return this;
        }

        public Builder fileSize(long fileSize) {
            mFileSize = fileSize;
            return this;
        }

        public Builder isLinear(int isLinear) {
            mIsLinear = isLinear;
            return this;
        }

        public Builder bookPath(String bookPath) {
            mBookPath = bookPath;
            return this;
        }

        public ShelfBookItem build() {
            return new ShelfBookItem(this);
        }
    }
}
