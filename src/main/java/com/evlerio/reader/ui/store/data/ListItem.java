/*
 * An ad item that holds a list of child feed items, capped at a span given to the constructor and
 * effectively uncapped at Integer.MAX_VALUE by default. Its track value joins the children's
 * values, and its content check compares the two lists.
 */
package com.evlerio.reader.ui.store.data;

import androidx.annotation.NonNull;

import com.evlerio.reader.ui.store.data.cms.Advertisement;

import java.util.ArrayList;
import java.util.List;

public class ListItem<T extends FeedItem> extends AdItem {
    public List<T> mItemList = new ArrayList<>();
    private final int SPAN;

    public ListItem(@NonNull Advertisement ad, String trackId) {
        this(ad, trackId, Integer.MAX_VALUE);
    }

    public ListItem(@NonNull Advertisement ad, String trackId, int span) {
        super(ad, trackId);
        this.SPAN = span;
    }

    public T getItem(int index) {
        // An index at or past the end returns null instead of throwing.
        if (index < mItemList.size()) {
            return mItemList.get(index);
        }
        return null;
    }

    public boolean addItem(T item) {
        // Once full, the item is dropped and false returned; with span 2 the third add is
        // rejected.
        if (mItemList.size() < SPAN) {
            return mItemList.add(item);
        }
        return false;
    }

    @Override
    public String getTrackValue() {
        StringBuilder builder = new StringBuilder();
        for (T item : mItemList) {
            builder.append(item.getTrackValue()).append('!');
        }
        // Values are joined with '!' and the trailing separator is cut, so two children give "a!b"
        // and an empty list gives "".
        return builder.length() == 0 ? "" : builder.substring(0, builder.length() - 1);
    }

    @Override
    public boolean areContentsTheSame(FeedItem feedItem) {
        if (!(feedItem instanceof ListItem)) {
            return false;
        }
        ListItem item = (ListItem) feedItem;
        // List equality relies on each child's equals, element by element in order.
        return mItemList.equals(item.mItemList);
    }
}
