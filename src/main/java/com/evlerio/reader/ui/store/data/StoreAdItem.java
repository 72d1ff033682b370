/*
 * A feed item that carries an advertisement and reports the ad's up id as its ad id. Its content
 * check always returns false, so it never matches another item's content.
 */
package com.evlerio.reader.ui.store.data;

import androidx.annotation.NonNull;

import com.evlerio.reader.ui.store.data.cms.Advertisement;

/**
 * 展示广告的载体item
 */
public class StoreAdItem extends FeedItem {
    private final Advertisement mAd;

    public StoreAdItem(@NonNull Advertisement ad, String trackId) {
        super(trackId);
        mAd = ad;
    }

    public String getAdId() {
        return mAd.getUpId();
    }

    @Override
    public boolean areContentsTheSame(FeedItem feedItem) {
        return false;
    }
}
