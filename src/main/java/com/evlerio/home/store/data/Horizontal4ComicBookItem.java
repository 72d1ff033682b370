/*
 * Wraps an advertisement as a list item of comic book entries, handing the data, the type and the
 * number 4 to ListItem.
 */
package com.evlerio.home.store.data;

import androidx.annotation.NonNull;

import com.evlerio.reader.ui.store.comic.data.ComicBookItem;
import com.evlerio.reader.ui.store.data.ListItem;
import com.evlerio.reader.ui.store.data.cms.Advertisement;

public class Horizontal4ComicBookItem extends ListItem<ComicBookItem> {
    public Horizontal4ComicBookItem(@NonNull Advertisement data, String type) {
        super(data, type, 4);
    }
}
