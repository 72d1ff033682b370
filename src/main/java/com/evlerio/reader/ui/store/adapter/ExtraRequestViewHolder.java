package com.evlerio.reader.ui.store.adapter;

import android.view.View;

import androidx.annotation.NonNull;

import com.evlerio.reader.ui.store.data.ExtraRequestItem;

public abstract class ExtraRequestViewHolder<T extends ExtraRequestItem> extends BaseViewHolder<T> implements ExtraRequestItem.DataChangeObserver {
    public ExtraRequestViewHolder(@NonNull View itemView) {
        super(itemView);
    }

    @Override
    protected void onBindView(T data) {
        super.onBindView(data);

        if (mData != null) {
            // The observer is added on each bind and removed on detach, so the holder listens only
            // while bound and attached.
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
