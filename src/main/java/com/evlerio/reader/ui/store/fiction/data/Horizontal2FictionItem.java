/*
 * List of FictionItem children built from an advertisement, passing 2 to the ListItem constructor.
 */
package com.evlerio.reader.ui.store.fiction.data;

import androidx.annotation.NonNull;

import com.evlerio.reader.ui.store.data.ListItem;
import com.evlerio.reader.ui.store.data.cms.Advertisement;

public class Horizontal2FictionItem extends ListItem<FictionItem> {
    public Horizontal2FictionItem(@NonNull Advertisement advertisement, String trackRef) {
        super(advertisement, trackRef, 2);
    }
}
