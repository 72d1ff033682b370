/*
 * Supplies the single footer row placed after the last feed item, and keeps its text and click
 * handler in the delegate so callers can change them whether or not a footer holder exists or is
 * on screen. The delegate tracks only the most recently created holder. It pushes text to that
 * holder on bind and on updateLoadingText unless the holder has been recycled.
 */
package com.evlerio.reader.ui.store.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.evlerio.reader.ui.store.data.FeedItem;
import com.evlerio.store.R;
import com.hannesdorfmann.adapterdelegates4.AdapterDelegate;

import java.util.List;

public class FooterAdapterDelegate extends AdapterDelegate<List<FeedItem>> {
    private Boolean mIsRecycled = false;
    private FooterViewHolder mViewHolder;
    private String mText = "";
    private View.OnClickListener mOnClickListener;
    @Override
    protected boolean isForViewType(@NonNull List<FeedItem> items, int position) {
        // Claims only position items.size(), one past the last item, which BaseAdapterDelegate
        // never claims.
        return position == items.size();
    }

    @NonNull
    @Override
    protected RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent) {
        mViewHolder = new FooterViewHolder(parent);
        // Forwards to whatever listener is set at click time, so setOnClickListener works before
        // or after the holder is created.
        mViewHolder.mRootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mOnClickListener != null) {
                    mOnClickListener.onClick(view);
                }
            }
        });

        return mViewHolder;
    }

    public void updateLoadingText(String text) {
        // The text is stored first, so a later bind shows it even if no holder can take it now.
        mText = text;
        updateText();
    }

    public void setOnClickListener(View.OnClickListener onClickListener) {
        mOnClickListener = onClickListener;
    }

    @Override
    protected void onViewRecycled(@NonNull RecyclerView.ViewHolder holder) {
        super.onViewRecycled(holder);
        if (holder == mViewHolder) {
            mIsRecycled = true;
        }
    }

    @Override
    protected void onBindViewHolder(@NonNull List<FeedItem> items, int position, @NonNull RecyclerView.ViewHolder holder, @NonNull List<Object> payloads) {
        mIsRecycled = false;
        updateText();
    }

    private void updateText() {
        if (mViewHolder != null && !mIsRecycled) {
            mViewHolder.updateText(mText);
        }
    }

    private class FooterViewHolder extends BaseViewHolder {
        TextView mTextView;
        public FooterViewHolder(@NonNull ViewGroup parent) {
            super(new BaseViewHolder.AsyncContentContainer(parent, R.layout.store__feed_footer));
            runAfterViewInflated(new Runnable() {
                @Override
                public void run() {
                    // Queued first in the constructor, so with FIFO order mTextView is found
                    // before any queued setText runs.
                    mTextView = itemView.findViewById(R.id.store_feed_footer);
                }
            });
        }

        public void updateText(String text) {
            runAfterViewInflated(new Runnable() {
                @Override
                public void run() {
                    mTextView.setText(text);
                }
            });
        }
    }
}
