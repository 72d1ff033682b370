/*
 * Banner list item whose header text the advertisement can switch off: when its extend.hideHeader
 * flag equals 1, the title and description read as empty strings.
 */
package com.evlerio.home.store.data;

import androidx.annotation.NonNull;

import com.evlerio.reader.ui.store.data.AdItem;
import com.evlerio.reader.ui.store.data.cms.Advertisement;

public class StoreBannerItem extends AdItem {

    private boolean mHideHeader;

    public StoreBannerItem(@NonNull Advertisement data, String type) {
        super(data, type);
        mHideHeader = data.extend.hideHeader == 1;
    }

    public String getTitle() {
        return mHideHeader ? "" : title;
    }

    public String getDesc() {
        return mHideHeader ? "" : desc;
    }
}
