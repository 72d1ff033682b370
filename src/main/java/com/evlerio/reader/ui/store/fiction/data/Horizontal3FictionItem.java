/*
 * List of FictionItem children built from an advertisement, passing 3 to the ListItem constructor.
 */
package com.evlerio.reader.ui.store.fiction.data;

import androidx.annotation.NonNull;

import com.evlerio.reader.ui.store.data.ListItem;
import com.evlerio.reader.ui.store.data.cms.Advertisement;

public class Horizontal3FictionItem extends ListItem<FictionItem> {
    public Horizontal3FictionItem(@NonNull Advertisement advertisement, String trackRef) {
        super(advertisement, trackRef, 3);
    }
}
