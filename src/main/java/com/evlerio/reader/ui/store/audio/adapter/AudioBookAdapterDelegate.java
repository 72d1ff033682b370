/*
 * Routes both audio book items and audio album items to one list-row holder, so the two share a
 * layout and AudioBookListItemViewHolder chooses per item which fields to show.
 */
package com.evlerio.reader.ui.store.audio.adapter;

import android.view.ViewGroup;

import androidx.annotation.NonNull;

import com.evlerio.reader.ui.store.adapter.BaseAdapterDelegate;
import com.evlerio.reader.ui.store.adapter.BaseViewHolder;
import com.evlerio.reader.ui.store.audio.data.AudioAlbumItem;
import com.evlerio.reader.ui.store.audio.data.AudioBookItem;
import com.evlerio.reader.ui.store.data.FeedItem;
import com.evlerio.store.R;

public class AudioBookAdapterDelegate extends BaseAdapterDelegate {

    @Override
    protected boolean isForFeedItem(FeedItem viewData) {
        // Accepts either type; the holder's onBindView branches on the runtime type.
        return viewData instanceof AudioBookItem || viewData instanceof AudioAlbumItem;
    }

    @NonNull
    @Override
    protected BaseViewHolder createViewHolder(@NonNull ViewGroup parent) {
        return new AudioBookListItemViewHolder(
                new BaseViewHolder.AsyncContentContainer(parent, R.layout.store__feed_audio_list_item));
    }
}
