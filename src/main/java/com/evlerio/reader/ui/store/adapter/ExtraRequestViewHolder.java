package com.evlerio.reader.ui.store.adapter;

import android.view.View;

import androidx.annotation.NonNull;

import com.evlerio.reader.ui.store.data.ExtraRequestItem;

public abstract class ExtraRequestViewHolder<T extends ExtraRequestItem> extends BaseViewHolder<T> implements ExtraRequestItem.DataChangeObserver {
    // bindView sets mData before onBindView runs, so the item observed last is kept here.
    private ExtraRequestItem mObserved;

    public ExtraRequestViewHolder(@NonNull View itemView) {
        super(itemView);
    }

    @Override
    protected void onBindView(T data) {
        if (mObserved != null) {
            mObserved.removeObserver(this);
        }
        super.onBindView(data);
        mObserved = mData;

        if (mData != null) {
            // The observer is added on each bind and attach and removed on detach, so the holder
            // listens only while bound and attached.
            mData.addObserver(this);
        }
    }

    @Override
    protected void onViewAttachedToWindow() {
        if (mData != null) {
            mData.addObserver(this);
        }
    }

    @Override
    protected void onViewDetachedFromWindow() {
        if (mData != null) {
            mData.removeObserver(this);
        }
    }
}
