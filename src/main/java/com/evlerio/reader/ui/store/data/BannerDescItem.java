/*
 * Adds title and desc fields to an AdItem and requires both to match, after the AdItem checks, for
 * content equality.
 */
package com.evlerio.reader.ui.store.data;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.evlerio.reader.ui.store.data.cms.Advertisement;

public class BannerDescItem extends AdItem {
    /**
     * These fields hide the inherited title and desc, and both copies receive the same values from
     * the ad.
     */
    public String title;
    public String desc;

    public BannerDescItem(@NonNull Advertisement ad, String pageTrackInfo) {
        super(ad, pageTrackInfo);
        this.title = ad.title;
        this.desc = ad.desc;
    }

    @Override
    public boolean areContentsTheSame(FeedItem newItem) {
        if (super.areContentsTheSame(newItem) == false) {
            return false;
        }
        if ((newItem instanceof BannerDescItem) == false) {
            return false;
        }
        BannerDescItem item = (BannerDescItem) newItem;
        return TextUtils.equals(title, item.title) && TextUtils.equals(desc, item.desc);
    }
}
