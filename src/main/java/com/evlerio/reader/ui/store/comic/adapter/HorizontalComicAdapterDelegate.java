/*
 * Routes single ComicBookItem entries of the store feed to a one-comic row. createViewHolder wraps
 * the store__feed_comic_horizontal_1 layout in an AsyncContentContainer and gives it to
 * Horizontal1ComicViewHolder, which fills the title, description, category line and a nested cover
 * card.
 */
package com.evlerio.reader.ui.store.comic.adapter;

import android.view.ViewGroup;

import androidx.annotation.NonNull;

import com.evlerio.reader.ui.store.adapter.BaseAdapterDelegate;
import com.evlerio.reader.ui.store.adapter.BaseViewHolder;
import com.evlerio.reader.ui.store.comic.data.ComicBookItem;
import com.evlerio.reader.ui.store.comic.viewholder.Horizontal1ComicViewHolder;
import com.evlerio.reader.ui.store.data.FeedItem;
import com.evlerio.store.R;

public class HorizontalComicAdapterDelegate extends BaseAdapterDelegate {

    @Override
    protected boolean isForFeedItem(FeedItem item) {
        // The instanceof test also accepts any subclass of ComicBookItem; null gives false.
        return item instanceof ComicBookItem;
    }

    @NonNull
    @Override
    protected BaseViewHolder createViewHolder(@NonNull ViewGroup parent) {
        return new Horizontal1ComicViewHolder(new BaseViewHolder.AsyncContentContainer(parent,
                R.layout.store__feed_comic_horizontal_1));
    }
}
