/*
 * Adapter delegate that claims CenterTitleItem entries and builds a holder around an
 * asynchronously inflated container for the centered-title layout. The nested holder finds its
 * TextView once inflation finishes. It then binds the item's title through bindHideableTextView,
 * which hides the view when there is no title.
 */
package com.evlerio.reader.ui.store.fiction.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.evlerio.reader.ui.store.adapter.BaseAdapterDelegate;
import com.evlerio.reader.ui.store.adapter.BaseViewHolder;
import com.evlerio.reader.ui.store.data.FeedItem;
import com.evlerio.reader.ui.store.fiction.data.CenterTitleItem;
import com.evlerio.store.R;

/**
 * 居中显示的标题
 */
public class CenterTitleAdapterDelegate extends BaseAdapterDelegate {

    @Override
    protected boolean isForFeedItem(FeedItem item) {
        // The instanceof check also claims subclasses of CenterTitleItem.
        return item instanceof CenterTitleItem;
    }

    @NonNull
    @Override
    protected BaseViewHolder createViewHolder(@NonNull ViewGroup parent) {
        return new CenterTitleViewHolder(new BaseViewHolder.AsyncContentContainer(parent, R.layout.store__feed_center_title));
    }

    static class CenterTitleViewHolder extends BaseViewHolder<CenterTitleItem> {

        private TextView mTitle;

        public CenterTitleViewHolder(@NonNull View itemView) {
            super(itemView);

            //这里需要包裹runnable是因为有异步加载的情况
            runAfterViewInflated(new Runnable() {
                @Override
                public void run() {
                    mTitle = itemView.findViewById(R.id.store_feed_center_title);
                }
            });
        }

        @Override
        public void onBindView(CenterTitleItem data) {
            super.onBindView(data);
            // This relies on the inflation runnable having run first, because otherwise mTitle is
            // still unset.
            bindHideableTextView(data.title, mTitle);
        }
    }
}
