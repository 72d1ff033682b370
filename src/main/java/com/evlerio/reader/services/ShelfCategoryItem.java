package com.evlerio.reader.services;

import android.os.Parcel;

import java.util.LinkedList;
import java.util.List;

/**
 * A shelf category with its books. lastReadTime is the latest one among its books.
 */
public class ShelfCategoryItem extends ShelfBaseItem {
    public List<ShelfBookItem> mShelfBookItems;

    private ShelfCategoryItem(Buider builder) {
        super(builder);
        mShelfBookItems = builder.mShelfBookItems == null
                ? new LinkedList<ShelfBookItem>() : builder.mShelfBookItems;
    }

    ShelfCategoryItem(Parcel in) {
        super(in);
        List<ShelfBookItem> items = in.createTypedArrayList(ShelfBookItem.CREATOR);
        mShelfBookItems = items == null ? new LinkedList<ShelfBookItem>() : items;
    }

    @Override
    int getItemKind() {
        return KIND_CATEGORY;
    }

    @Override
    protected void writeItemToParcel(Parcel dest, int flags) {
        dest.writeTypedList(mShelfBookItems);
    }

    public static final Creator<ShelfCategoryItem> CREATOR = new Creator<ShelfCategoryItem>() {
        @Override
        public ShelfCategoryItem createFromParcel(Parcel in) {
            // Skips the kind tag written by ShelfBaseItem.writeToParcel.
            in.readInt();
            return new ShelfCategoryItem(in);
        }

        @Override
        public ShelfCategoryItem[] newArray(int size) {
            return new ShelfCategoryItem[size];
        }
    };

    public static class Buider extends ShelfBaseItem.Builder<Buider> {
        List<ShelfBookItem> mShelfBookItems;

        public Buider shelfBookItems(List<ShelfBookItem> shelfBookItems) {
            mShelfBookItems = shelfBookItems;
            return this;
        }

        public ShelfCategoryItem build() {
            return new ShelfCategoryItem(this);
        }
    }
}
