/*
 * Feed entry for one book category, built from an advertisement and a BookCategory. It keeps the
 * category id, the label and a caller-supplied position, and links to the VIP library filtered by
 * that category. Two entries count as unchanged only when the base check passes and label, id and
 * position all match.
 */
package com.evlerio.reader.ui.store.book.data;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.evlerio.reader.ui.store.data.FeedItem;
import com.evlerio.reader.ui.store.data.NormalAdItem;
import com.evlerio.reader.ui.store.data.cms.Advertisement;

public class BookCategoryItem extends NormalAdItem {
    public final String mCategoryId;
    public final String mLabel;
    public final int mPosition;

    public BookCategoryItem(Advertisement advertisement, @NonNull BookCategory category, int position, String pageTrackInfo) {
        super(advertisement, pageTrackInfo);
        mCategoryId = category.category_id;
        mLabel = category.label;
        mPosition = position;
    }

    @Override
    public String getActionUrl() {
        // For category_id "12" this yields "/hs/user/vip/library?category_id=12&prefer=1". prefer
        // is always 1.
        return "/hs/user/vip/library?category_id=" + mCategoryId + "&prefer=1";
    }

    @Override
    public boolean areContentsTheSame(FeedItem newItem) {
        // The base comparison runs first, then the type check, and only then the cast and the
        // field checks.
        if (!super.areContentsTheSame(newItem)) {
            return false;
        }
        if (!(newItem instanceof BookCategoryItem)) {
            return false;
        }
        BookCategoryItem item = (BookCategoryItem) newItem;
        return TextUtils.equals(mLabel, item.mLabel) &&
                TextUtils.equals(mCategoryId, item.mCategoryId) &&
                mPosition == item.mPosition;
    }
}
