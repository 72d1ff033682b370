/*
 * Shared constants for the discovery feed: item type tags, statistics event names, a network error
 * code and the list cap.
 */
package com.evlerio.reader.ui.discovery;

import com.evlerio.reader.DkApp;
import com.evlerio.readercore.R;

public class DiscoveryConstant {
    public static final String TYPE_TITLE = "title";
    public static final String TYPE_EXCERPT = "excerpt";
    public static final String TYPE_COMMENT = "comment";
    public static final String TYPE_FEED = "feed";
    public static final String TYPE_IDEA = "idea";
    public static final String LOG_EVENT_CLOUD_REQUEST = "discovery__cloud_request";
    public static final String LOG_EVENT_ITEM_EXPOSURE = "discovery__item_exposure";
    public static final String LOG_EVENT_PAGE_DURATION = "discovery__page_duration";
    public static final int ERROR_NET = 1001;

    /**
     * Looked up once when the class loads, so the app instance and its resources must exist by
     * then.
     */
    public static final String EXCERPT_PREFIX = DkApp.get().getString(R.string.discovery__list_item__excerpt_prefix);
    public static final String COLLECT_PREFIX = DkApp.get().getString(R.string.discovery__list_item__collect_prefix);

    /**
     * Upper bound on items the discovery list keeps after a load-more; the oldest items are
     * dropped from the top.
     */
    public static final int MAX_CACHE_SIZE = 100;

}
