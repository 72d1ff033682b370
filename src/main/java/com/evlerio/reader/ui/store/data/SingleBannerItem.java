/*
 * A banner ad item whose hideHeader flag, 1 in the extend block, blanks the title and description
 * its getters return.
 */
package com.evlerio.reader.ui.store.data;

import androidx.annotation.NonNull;

import com.evlerio.reader.ui.store.data.cms.Advertisement;

public class SingleBannerItem extends AdItem {
    private boolean mHideHeader;

    public SingleBannerItem(@NonNull Advertisement ad, String trackId) {
        super(ad, trackId);
        mHideHeader = ad.extend.hideHeader == 1;
    }

    public String getTitle() {
        return mHideHeader ? "" : title;
    }

    public String getDesc() {
        return mHideHeader ? "" : this.desc;
    }

    @Override
    public boolean areContentsTheSame(FeedItem feedItem) {
        // The hide flag is checked on top of the base comparison, so two banners that differ only
        // in that flag are not equal.
        if (!super.areContentsTheSame(feedItem)) {
            return false;
        }
        if (!(feedItem instanceof SingleBannerItem)) {
            return false;
        }
        SingleBannerItem other = (SingleBannerItem) feedItem;
        return mHideHeader == other.mHideHeader;
    }
}
