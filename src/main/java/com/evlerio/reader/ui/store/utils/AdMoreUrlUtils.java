package com.evlerio.reader.ui.store.utils;

import android.net.Uri;
import android.text.TextUtils;

import com.evlerio.reader.ui.store.data.cms.Advertisement;

/**
 * The "more" link of a module: the list of all of its books, relative to the web root.
 */
public class AdMoreUrlUtils {

    /**
     * Null when the module shows all it has (no list id and no more books than shown). The link
     * carries a query, so callers may append "&..." parameters; withType adds the module's type.
     */
    public static String getMoreUrl(Advertisement ad, boolean withType) {
        if (ad == null) {
            return null;
        }
        boolean hasList = !TextUtils.isEmpty(ad.id);
        boolean hasMoreBooks = ad.dataInfo != null && ad.dataInfo.total > ad.dataInfo.count && ad.dataInfo.count > 0;
        if (!hasList && !hasMoreBooks) {
            return null;
        }
        String listId = hasList ? ad.id : ad.adId;
        String url = "/store/v0/android/list/" + Uri.encode(listId == null ? "" : listId) + "?ad_id=" + Uri.encode(ad.adId == null ? "" : ad.adId);
        if (withType) {
            url += "&ad_type=" + Uri.encode(ad.getExtendType());
        }
        return url;
    }
}
