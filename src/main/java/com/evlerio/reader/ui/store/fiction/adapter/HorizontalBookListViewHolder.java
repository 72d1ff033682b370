/*
 * Shows up to four books in one row by wrapping each book slot in the layout in its own
 * BookItemViewHolder. The slots are collected once inflation finishes. onBindView hands the list
 * item's entries to the slots in order, and recycling is passed on to each slot.
 */
package com.evlerio.reader.ui.store.fiction.adapter;

import android.view.View;

import androidx.annotation.NonNull;

import com.evlerio.reader.ui.store.adapter.BaseViewHolder;
import com.evlerio.reader.ui.store.data.BookItem;
import com.evlerio.reader.ui.store.data.ListItem;
import com.evlerio.store.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 横排书籍列表
 */
public class HorizontalBookListViewHolder extends BaseViewHolder<ListItem<BookItem>> {

    /**
     * Holds only the slots found in the layout, in item1 to item4 order; the capacity of 4 matches
     * the largest number of slots.
     */
    private List<BookItemViewHolder> bookCoverCardViewHolderList = new ArrayList<>(4);

    public HorizontalBookListViewHolder(@NonNull final View itemView) {
        super(itemView);
        runAfterViewInflated(new Runnable() {
            @Override
            public void run() {
                initViewHolderList();
            }
        });
    }

    public void initViewHolderList() {
        // The order of these calls fixes which index each slot shows. Missing ids are dropped by
        // add, so a layout with three slots fills indices 0 to 2.
        add(getViewHolder(R.id.store_feed_book_item1));
        add(getViewHolder(R.id.store_feed_book_item2));
        add(getViewHolder(R.id.store_feed_book_item3));
        add(getViewHolder(R.id.store_feed_book_item4));
    }

    private BookItemViewHolder getViewHolder(int id) {
        View view = itemView.findViewById(id);
        if (view == null) {
            // The layout has no view with this id, so this slot is skipped.
            return null;
        }
        return new BookItemViewHolder(view);

    }

    protected void add(BookItemViewHolder viewHolder) {
        if (viewHolder != null) {
            bookCoverCardViewHolderList.add(viewHolder);
        }
    }

    @Override
    public void onBindView(ListItem<BookItem> data) {
        // Slot i receives data.getItem(i). With three slots, the slots get items 0, 1 and 2. If
        // getItem returns null for an index, that card becomes invisible.
        int i = 0;
        for (BookItemViewHolder holder : bookCoverCardViewHolderList) {
            holder.bindView(data.getItem(i));
            i++;
        }
    }

    @Override
    protected void onViewRecycled() {
        super.onViewRecycled();
        // The slot holders are not adapter holders, so recycling has to be passed on to them by
        // hand.
        for (BookItemViewHolder holder: bookCoverCardViewHolderList) {
            holder.notifyViewRecycled();
        }
    }
}
