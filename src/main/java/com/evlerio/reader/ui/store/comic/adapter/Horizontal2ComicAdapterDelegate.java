/*
 * Routes Horizontal2ComicBookItem entries of the store feed to a two-card comic row. isForFeedItem
 * accepts only that type, and createViewHolder wraps the store__feed_comic_horizontal_2 layout in
 * an AsyncContentContainer on the parent and hands it to Horizontal2ComicViewHolder.
 */
package com.evlerio.reader.ui.store.comic.adapter;

import android.view.ViewGroup;

import androidx.annotation.NonNull;

import com.evlerio.reader.ui.store.adapter.BaseAdapterDelegate;
import com.evlerio.reader.ui.store.adapter.BaseViewHolder;
import com.evlerio.reader.ui.store.comic.data.Horizontal2ComicBookItem;
import com.evlerio.reader.ui.store.comic.viewholder.Horizontal2ComicViewHolder;
import com.evlerio.reader.ui.store.data.FeedItem;
import com.evlerio.store.R;

public class Horizontal2ComicAdapterDelegate extends BaseAdapterDelegate {

    @Override
    protected boolean isForFeedItem(FeedItem item) {
        // An instanceof test, so a null item or any other FeedItem returns false.
        return item instanceof Horizontal2ComicBookItem;
    }

    @NonNull
    @Override
    protected BaseViewHolder createViewHolder(@NonNull ViewGroup parent) {
        return new Horizontal2ComicViewHolder(new BaseViewHolder.AsyncContentContainer(parent, R.layout.store__feed_comic_horizontal_2));
    }
}
