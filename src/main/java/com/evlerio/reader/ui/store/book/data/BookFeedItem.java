/*
 * Book-backed feed entry that only chooses the discount text. It uses reformCoupon when it has
 * text, otherwise the advertisement's extend max discount, and passes everything else to
 * BookInfoItem.
 */
package com.evlerio.reader.ui.store.book.data;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.evlerio.reader.ui.store.data.cms.Advertisement;
import com.evlerio.reader.ui.store.data.cms.Book;

public class BookFeedItem extends BookInfoItem {

    public BookFeedItem(
            @NonNull Book book,
            String pageTrackInfo,
            String reformCoupon,
            Advertisement advertisement,
            int ctypeUsed
    ) {
        // TextUtils.isEmpty is true for null as well as for a zero-length string, so both fall
        // back to the advertisement. advertisement must be non-null on that path.
        super(book, pageTrackInfo, TextUtils.isEmpty(reformCoupon) ? advertisement.getExtendMaxDiscount() : reformCoupon, advertisement, ctypeUsed);
    }
}
