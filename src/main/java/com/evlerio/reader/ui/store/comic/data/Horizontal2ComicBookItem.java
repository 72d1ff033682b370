/*
 * Holds two ComicBookItem entries taken from one Advertisement and mark, as a ListItem with
 * capacity 2. Horizontal2ComicViewHolder reads slots 0 and 1.
 */
package com.evlerio.reader.ui.store.comic.data;

import androidx.annotation.NonNull;

import com.evlerio.reader.ui.store.data.ListItem;
import com.evlerio.reader.ui.store.data.cms.Advertisement;

public class Horizontal2ComicBookItem extends ListItem<ComicBookItem> {
    public Horizontal2ComicBookItem(@NonNull Advertisement data, String mark) {
        super(data, mark, 2);
    }
}
