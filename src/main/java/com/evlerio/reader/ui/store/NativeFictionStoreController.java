/*
 * Shared base for the fiction store channels. It registers the fiction and grid adapter delegates
 * and tells NativeStoreController which feed items to preload and at what cover size. Three cover
 * sizes (big, small and middle) are read from dimension resources at construction as
 * width-then-height pixel arrays. Subclasses supply the data factory, channel id, store name, URL
 * and user type. They extend the delegate list by calling super first.
 */
package com.evlerio.reader.ui.store;

import com.evlerio.core.app.ManagedContextBase;
import com.evlerio.reader.ui.store.adapter.grid.Grid3BookItemAdapterDelegate;
import com.evlerio.reader.ui.store.adapter.grid.GridAdapterDelegate;
import com.evlerio.reader.ui.store.data.FeedItem;
import com.evlerio.reader.ui.store.data.ListItem;
import com.evlerio.reader.ui.store.fiction.adapter.CenterTitleAdapterDelegate;
import com.evlerio.reader.ui.store.fiction.adapter.FictionItemAdapterDelegate;
import com.evlerio.reader.ui.store.fiction.adapter.Horizontal2FictionAdapterDelegate;
import com.evlerio.reader.ui.store.fiction.adapter.Horizontal3FictionAdapterDelegate;
import com.evlerio.reader.ui.store.fiction.adapter.Horizontal4FictionAdapterDelegate;
import com.evlerio.reader.ui.store.fiction.adapter.ScrollBannerAdapterDelegate;
import com.evlerio.reader.ui.store.fiction.data.FictionItem;
import com.evlerio.reader.ui.store.fiction.data.Horizontal2FictionItem;
import com.evlerio.reader.ui.store.fiction.data.Horizontal3FictionItem;
import com.evlerio.reader.ui.store.fiction.data.Horizontal4FictionItem;
import com.evlerio.store.R;
import com.hannesdorfmann.adapterdelegates4.AdapterDelegatesManager;

import java.util.Collections;
import java.util.List;

public abstract class NativeFictionStoreController extends NativeStoreController {

    /**
     * Index 0 is the width and index 1 the height. These arrays are built after the superclass
     * constructor returns and are shared by every caller of getPreloadSize.
     */
    final int[] mBigCoverSize = {getResources().getDimensionPixelSize(R.dimen.store__feed_fiction_cover_width_big),
            getResources().getDimensionPixelSize(R.dimen.store__feed_fiction_cover_height_big)};
    final int[] mSmallCoverSize = {getResources().getDimensionPixelSize(R.dimen.store__feed_fiction_cover_width_small),
            getResources().getDimensionPixelSize(R.dimen.store__feed_fiction_cover_height_small)};
    final int[] mMiddleCoverSize = {getResources().getDimensionPixelSize(R.dimen.store__feed_fiction_cover_width),
            getResources().getDimensionPixelSize(R.dimen.store__feed_fiction_cover_height)};

    public NativeFictionStoreController(ManagedContextBase context, StorePageScrollListener listener) {
        super(context, listener);
    }

    @Override
    protected void onActive(boolean active) {
        super.onActive(active);
    }

    @Override
    protected void initAdapterDelegates(AdapterDelegatesManager manager) {
        // The channel subclasses call this before adding their own announcement delegate. These
        // eight therefore come ahead of any channel-specific delegate in the manager.
        manager.addDelegate(new CenterTitleAdapterDelegate())
                .addDelegate(new FictionItemAdapterDelegate())
                .addDelegate(new ScrollBannerAdapterDelegate())
                .addDelegate(new GridAdapterDelegate())
                .addDelegate(new Grid3BookItemAdapterDelegate())
                .addDelegate(new Horizontal2FictionAdapterDelegate())
                .addDelegate(new Horizontal3FictionAdapterDelegate())
                .addDelegate(new Horizontal4FictionAdapterDelegate())
                ;
    }

    @Override
    protected List getPreloadItems(FeedItem item) {
        // A ListItem's inner list is returned directly. A lone FictionItem is wrapped in a
        // one-element immutable list. Anything else yields an empty list, so nothing is preloaded
        // for it.
        if (item instanceof ListItem) {
            return ((ListItem) item).mItemList;
        }
        if (item instanceof FictionItem) {
            return Collections.singletonList(item);
        }
        return Collections.emptyList();
    }

    @Override
    protected int[] getPreloadSize(FeedItem item) {
        // FictionItem and four-column rows share the middle size, two-column rows use the small
        // size and three-column rows the big one. Any other item gets null, unlike the comic
        // store, which falls back to a default size.
        if (item instanceof FictionItem || item instanceof Horizontal4FictionItem) {
            return mMiddleCoverSize;
        }
        if (item instanceof Horizontal2FictionItem) {
            return mSmallCoverSize;
        }
        if (item instanceof Horizontal3FictionItem) {
            return mBigCoverSize;
        }
        return null;
    }
}
