/*
 * Wraps an Advertisement as a list of AdItem entries through ListItem and reports an empty track
 * value.
 */
package com.evlerio.reader.ui.store.data;

import androidx.annotation.NonNull;

import com.evlerio.reader.ui.store.data.cms.Advertisement;

public class BannerItem extends ListItem<AdItem> {

    public BannerItem(@NonNull Advertisement ad, String pageTrackInfo) {
        super(ad, pageTrackInfo);
    }

    @Override
    public String getTrackValue() {
        return "";
    }
}
