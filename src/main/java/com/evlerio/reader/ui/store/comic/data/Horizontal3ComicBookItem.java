/*
 * Holds three ComicBookItem entries taken from one Advertisement and mark, as a ListItem with
 * capacity 3. Horizontal3ComicViewHolder reads slots 0 to 2.
 */
package com.evlerio.reader.ui.store.comic.data;

import androidx.annotation.NonNull;

import com.evlerio.reader.ui.store.data.ListItem;
import com.evlerio.reader.ui.store.data.cms.Advertisement;

public class Horizontal3ComicBookItem extends ListItem<ComicBookItem> {
    public Horizontal3ComicBookItem(@NonNull Advertisement data, String mark) {
        super(data, mark, 3);
    }
}
