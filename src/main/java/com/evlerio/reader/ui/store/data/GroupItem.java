package com.evlerio.reader.ui.store.data;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.evlerio.reader.ui.store.data.cms.Advertisement;
import com.evlerio.reader.ui.store.utils.AdMoreUrlUtils;

/**
 * The header of a module: its title, an optional title image and a "more" link.
 */
public class GroupItem extends AdItem {
    public boolean hasMore;
    public String moreUrl;
    public int mTitleRes = 0;

    public GroupItem(@NonNull Advertisement ad, String pageTrackInfo) {
        super(ad, pageTrackInfo);
        hasMore = hasMoreData(ad);
    }

    /**
     * A module has more when it names a list to open (its more url).
     */
    public boolean hasMoreData(Advertisement ad) {
        moreUrl = AdMoreUrlUtils.getMoreUrl(ad, false);
        return !TextUtils.isEmpty(moreUrl);
    }

    @Override
    public boolean areContentsTheSame(FeedItem newItem) {
        if (!super.areContentsTheSame(newItem) || !(newItem instanceof GroupItem)) {
            return false;
        }
        GroupItem item = (GroupItem) newItem;
        return hasMore == item.hasMore && mTitleRes == item.mTitleRes && TextUtils.equals(moreUrl, item.moreUrl);
    }
}
