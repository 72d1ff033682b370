/*
 * Holds the two bookshelf ad slot ids and tests an id against them; a null id matches neither.
 */
package com.evlerio.reader.ui.bookshelf.ad;

import android.text.TextUtils;

public class BookshelfAdUtils {
    /**
     * 底部广告的id
     */
    public static final String BOTTOM_ID = "1.45.a.2";
    /**
     * 嵌入式广告的id
     */
    public static final String INLINE_AD_ID = "1.45.a.3";

    public static boolean isBookshelfAd(String adId) {
        return TextUtils.equals(BOTTOM_ID, adId) || TextUtils.equals(INLINE_AD_ID, adId);
    }
}
