/*
 * A list item that holds at most three AdItem entries, the span passed to ListItem.
 */
package com.evlerio.reader.ui.store.data;

import androidx.annotation.NonNull;

import com.evlerio.reader.ui.store.data.cms.Advertisement;

public class Grid3BookItem extends ListItem<AdItem> {

    public Grid3BookItem(@NonNull Advertisement ad, String trackId) {
        super(ad, trackId, 3);
    }
}
