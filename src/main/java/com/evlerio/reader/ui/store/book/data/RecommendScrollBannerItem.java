/*
 * Holds a row of ad entries built from one advertisement, passing the ad and page info straight to
 * the base item.
 */
package com.evlerio.reader.ui.store.book.data;

import androidx.annotation.NonNull;

import com.evlerio.reader.ui.store.data.AdItem;
import com.evlerio.reader.ui.store.data.ListItem;
import com.evlerio.reader.ui.store.data.cms.Advertisement;

public class RecommendScrollBannerItem extends ListItem<AdItem> {

    public RecommendScrollBannerItem(@NonNull Advertisement ad, String pageInfo) {
        super(ad, pageInfo);
    }

    /**
     * Gives this row an empty track value instead of one derived from the ad.
     */
    @Override
    public String getTrackValue() {
        return "";
    }
}
