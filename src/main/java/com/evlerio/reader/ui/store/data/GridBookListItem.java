package com.evlerio.reader.ui.store.data;

import androidx.annotation.NonNull;

import com.evlerio.reader.ui.store.data.cms.Advertisement;

/**
 * The list has no size limit, and tracking reports the whole group as one value built from track,
 * type and trackId.
 */
public class GridBookListItem extends ListItem<BookItem> {
    public final String recommend;

    public GridBookListItem(@NonNull Advertisement ad, String trackId) {
        super(ad, trackId);
        this.recommend = ad.extend.recommend;
    }

    @Override
    public String getTrackValue() {
        // The whole group of books is tracked as a single item
        return "pos:" + this.track + "*cnt:" + type + "_" + trackId;
    }
}
