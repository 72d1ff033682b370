/*
 * A list item that holds at most two AdItem entries, the span passed to ListItem.
 */
package com.evlerio.reader.ui.store.data;

import androidx.annotation.NonNull;

import com.evlerio.reader.ui.store.data.cms.Advertisement;

public class Grid2BookItem extends ListItem<AdItem> {
    public boolean mIsFirst;

    public Grid2BookItem(@NonNull Advertisement ad, String trackId) {
        super(ad, trackId, 2);
    }
}
