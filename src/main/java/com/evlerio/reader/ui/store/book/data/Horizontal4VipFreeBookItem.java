/*
 * Feed entry type matched by Horizontal4VipFreeAdapterDelegate's instanceof check and bound four
 * books at a time. Its constructor only passes its arguments through.
 */
package com.evlerio.reader.ui.store.book.data;

import androidx.annotation.NonNull;

import com.evlerio.reader.ui.store.data.ListItem;
import com.evlerio.reader.ui.store.data.cms.Advertisement;

public class Horizontal4VipFreeBookItem extends ListItem<BookInfoItem> {

    public Horizontal4VipFreeBookItem(@NonNull Advertisement advertisement, String pageTrackInfo, int ctypeUsed) {
        super(advertisement, pageTrackInfo, ctypeUsed);
    }

}
