/*
 * Feed item that carries only a title, copied from an advertisement and compared by text when the
 * list diffs.
 */
package com.evlerio.reader.ui.store.fiction.data;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.evlerio.reader.ui.store.data.FeedItem;
import com.evlerio.reader.ui.store.data.cms.Advertisement;

public class CenterTitleItem extends FeedItem {
    public String title;

    public CenterTitleItem(@NonNull Advertisement advertisement, String trackRef) {
        super(trackRef);
        this.title = advertisement.title;
    }

    @Override
    public boolean areContentsTheSame(FeedItem other) {
        if (!super.areContentsTheSame(other)) {
            return false;
        }

        if (!(other instanceof CenterTitleItem)) {
            return false;
        }
        // TextUtils.equals treats two null titles as equal.
        return TextUtils.equals(this.title, ((CenterTitleItem) other).title);
    }
}
