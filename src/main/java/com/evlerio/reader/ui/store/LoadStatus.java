package com.evlerio.reader.ui.store;

import android.content.Context;

import com.evlerio.store.R;

/**
 * Load state of a store feed, with the text the feed's footer shows for it.
 */
public enum LoadStatus {
    LOADING_REFRESH(R.string.store__feed_footer__refreshing),
    LOADING_MORE(R.string.store__feed_footer__loading),
    LOADED(0),
    NO_MORE(R.string.store__feed_footer__no_more),
    ERROR(R.string.store__feed_footer__error);

    private final int mTextId;

    LoadStatus(int textId) {
        mTextId = textId;
    }

    /**
     * The footer's text; empty once a page has loaded.
     */
    public String getLoadingText(Context context) {
        return mTextId == 0 ? "" : context.getString(mTextId);
    }
}
