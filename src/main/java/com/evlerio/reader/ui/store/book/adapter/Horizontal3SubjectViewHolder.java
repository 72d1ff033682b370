package com.evlerio.reader.ui.store.book.adapter;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.evlerio.reader.ui.store.adapter.BaseViewHolder;
import com.evlerio.reader.ui.store.book.data.BookSubjectItem;
import com.evlerio.reader.ui.store.book.data.HorizontalSubjectItem;

/**
 * Holds the three-subject card created by Horizontal3SubjectAdapterDelegate. It looks up no child
 * views of its own, and onBindView passes the item straight to the base holder.
 */
public class Horizontal3SubjectViewHolder extends BaseViewHolder<HorizontalSubjectItem> {
    public Horizontal3SubjectViewHolder(@NonNull View itemView) {
        super(itemView);
    }

    @Override
    public void onBindView(HorizontalSubjectItem feedItem) {
        super.onBindView(feedItem);
    }

    private void bindItem(BookCoverCardViewHolder cardHolder, TextView titleTv, BookSubjectItem bookSubjectItem) {

    }
}
