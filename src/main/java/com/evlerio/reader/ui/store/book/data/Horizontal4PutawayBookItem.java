/*
 * Feed entry type read by Horizontal4PutawayViewHolder, which takes books 0 to 3 from it. Its
 * constructor only passes its arguments to ListItem.
 */
package com.evlerio.reader.ui.store.book.data;

import androidx.annotation.NonNull;

import com.evlerio.reader.ui.store.data.ListItem;
import com.evlerio.reader.ui.store.data.cms.Advertisement;

public class Horizontal4PutawayBookItem extends ListItem<BookInfoItem> {

    public Horizontal4PutawayBookItem(@NonNull Advertisement advertisement, String pageTrackInfo, int ctypeUsed) {
        super(advertisement, pageTrackInfo, ctypeUsed);
    }
}
