package com.evlerio.reader.services;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * An entry of the shelf's main list as sent over AIDL: a book (ShelfBookItem) or a category
 * (ShelfCategoryItem). The parcel starts with a kind tag, so a list of mixed items can be read back
 * with this class's CREATOR.
 */
public abstract class ShelfBaseItem implements Parcelable {
    static final int KIND_BOOK = 1;
    static final int KIND_CATEGORY = 2;

    public String title;

    public long lastReadTime;

    protected ShelfBaseItem() {
    }

    protected ShelfBaseItem(Builder<?> builder) {
        this.title = builder.mTitle;
        this.lastReadTime = builder.mLastReadTime;
    }

    /**
     * Reads the fields after the kind tag.
     */
    protected ShelfBaseItem(Parcel in) {
        title = in.readString();
        lastReadTime = in.readLong();
    }

    abstract int getItemKind();

    /**
     * Writes the fields of the subclass after the common ones.
     */
    protected abstract void writeItemToParcel(Parcel dest, int flags);

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(getItemKind());
        dest.writeString(title);
        dest.writeLong(lastReadTime);
        writeItemToParcel(dest, flags);
    }

    public static final Creator<ShelfBaseItem> CREATOR = new Creator<ShelfBaseItem>() {
        @Override
        public ShelfBaseItem createFromParcel(Parcel in) {
            int kind = in.readInt();
            if (kind == KIND_CATEGORY) {
                return new ShelfCategoryItem(in);
            }
            return new ShelfBookItem(in);
        }

        @Override
        public ShelfBaseItem[] newArray(int size) {
            return new ShelfBaseItem[size];
        }
    };

    /**
     * Builder base; each setter returns the concrete builder so the calls chain in any order.
     */
    @SuppressWarnings("unchecked")
    public abstract static class Builder<B extends Builder<B>> {
        String mTitle;
        long mLastReadTime;

        public B title(String title) {
            mTitle = title;
            return (B) this;
        }

        public B lastReadTime(long lastReadTime) {
            mLastReadTime = lastReadTime;
            return (B) this;
        }
    }
}
