/*
 * Routes Horizontal3ComicBookItem entries of the store feed to a three-card comic row.
 * isForFeedItem accepts only that type, and createViewHolder builds an AsyncContentContainer for
 * the store__feed_comic_horizontal_3 layout under the parent and passes it to
 * Horizontal3ComicViewHolder.
 */
package com.evlerio.reader.ui.store.comic.adapter;

import android.view.ViewGroup;

import androidx.annotation.NonNull;

import com.evlerio.reader.ui.store.adapter.BaseAdapterDelegate;
import com.evlerio.reader.ui.store.adapter.BaseViewHolder;
import com.evlerio.reader.ui.store.comic.data.Horizontal3ComicBookItem;
import com.evlerio.reader.ui.store.comic.viewholder.Horizontal3ComicViewHolder;
import com.evlerio.reader.ui.store.data.FeedItem;
import com.evlerio.store.R;

public class Horizontal3ComicAdapterDelegate extends BaseAdapterDelegate {

    @Override
    protected boolean isForFeedItem(FeedItem item) {
        // Uses instanceof, so null and every other FeedItem type are rejected.
        return item instanceof Horizontal3ComicBookItem;
    }

    @NonNull
    @Override
    protected BaseViewHolder createViewHolder(@NonNull ViewGroup parent) {
        return new Horizontal3ComicViewHolder(new BaseViewHolder.AsyncContentContainer(parent,
                R.layout.store__feed_comic_horizontal_3));
    }
}
