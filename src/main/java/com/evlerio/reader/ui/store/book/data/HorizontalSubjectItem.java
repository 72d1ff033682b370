/*
 * Builds one horizontal row of book-subject entries from an advertisement and reports whether the
 * row fits a two- or three-item layout. The constructor reads the declared size from
 * ad.extend.version. create fills the row from the ad's data list and checks the real count
 * against that size. isTargetType then lets callers pick the matching layout by count.
 */
package com.evlerio.reader.ui.store.book.data;

import androidx.annotation.NonNull;

import com.evlerio.reader.ui.store.data.ListItem;
import com.evlerio.reader.ui.store.data.cms.Advertisement;
import com.evlerio.reader.ui.store.data.cms.Data;

/**
 * 水平专区
 */
public class HorizontalSubjectItem extends ListItem<BookSubjectItem> {
    public static final int TYPE_DOUBLE = 2;
    public static final int TYPE_THREE = 3;

    /**
     * Expected item count as text, compared with the real count at the end of create.
     */
    private final String mType;

    public HorizontalSubjectItem(@NonNull Advertisement ad, String pageInfo, int index) {
        super(ad, pageInfo, index);
        mType = ad.extend.version;
    }

    /**
     * Returns true only when exactly 2 or 3 subjects were added and mType spells that same number;
     * e.g. three subjects with version "3" pass, three with "2" fail, and four always fail.
     */
    public boolean create(Advertisement ad) {
        if (ad == null || ad.dataInfo == null || ad.dataInfo.datas == null) {
            return false;
        } else {
            int index = 0;
            for (Data data : ad.dataInfo.datas) {
                if (data instanceof Advertisement) {
                    Advertisement bookSubject = (Advertisement) data;
                    addItem(new BookSubjectItem(bookSubject, ad.getShowCover(), pageTrackInfo, index));
                }
                // index advances for every data entry, not only added subjects, so each item keeps
                // its position in the original list.
                index++;
            }
        }

        return (TYPE_DOUBLE == mItemList.size() || TYPE_THREE == mItemList.size()) && mType.equals(String.valueOf(mItemList.size()));
    }

    public boolean isTargetType(int type) {
        return mItemList.size() == type;
    }
}
