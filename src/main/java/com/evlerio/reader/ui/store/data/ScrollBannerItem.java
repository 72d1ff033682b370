/*
 * A scrolling banner list built from the ad's nested advertisements. It keeps each one that has a
 * banner URL as a SingleBannerItem, with no span cap, and reports an empty track value instead of
 * joining its children's values.
 */
package com.evlerio.reader.ui.store.data;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.evlerio.reader.ui.store.data.cms.Advertisement;
import com.evlerio.reader.ui.store.data.cms.Data;

public class ScrollBannerItem extends ListItem<SingleBannerItem> {
    public ScrollBannerItem(@NonNull Advertisement ad, String trackId) {
        super(ad, trackId);
        if (ad.dataInfo != null && ad.dataInfo.datas != null) {
            for (Data data : ad.dataInfo.datas) {
                if (data instanceof Advertisement) {
                    Advertisement banner = (Advertisement) data;
                    // A banner without an image is skipped, and data that is not an Advertisement
                    // is ignored.
                    if (TextUtils.isEmpty(banner.bannerUrl)) {
                        continue;
                    }
                    addItem(new SingleBannerItem(banner, trackId));
                }
            }
        }
    }

    @Override
    public String getTrackValue() {
        return "";
    }
}
