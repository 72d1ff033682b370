/*
 * Feed entry type for a row of BookInfoItem books. Its constructor only passes the advertisement,
 * page track info and ctypeUsed to ListItem.
 */
package com.evlerio.reader.ui.store.book.data;

import androidx.annotation.NonNull;

import com.evlerio.reader.ui.store.data.ListItem;
import com.evlerio.reader.ui.store.data.cms.Advertisement;

public class Horizontal2RecommendBookItem extends ListItem<BookInfoItem> {

    public Horizontal2RecommendBookItem(@NonNull Advertisement advertisement,String pageTrackInfo, int ctypeUsed) {
        super(advertisement, pageTrackInfo, ctypeUsed);
    }

}
