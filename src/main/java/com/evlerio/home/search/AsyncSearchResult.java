/*
 * A callback pair that reports either a shelf search result or an error code with a message.
 */
package com.evlerio.home.search;

import com.evlerio.home.bookshelf.ShelfSearchInfo;

public interface AsyncSearchResult
{
    public void onSearchBooks(ShelfSearchInfo info);

    public void onSearchError(int errCode, String errMsg);
}
