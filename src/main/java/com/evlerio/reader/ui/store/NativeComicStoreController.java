/*
 * Sets up a native comic store page on top of NativeStoreController. It supplies a
 * ComicDataFactory for page data and registers the comic and grid adapter delegates that render
 * the feed. It also tells the base class which feed items to preload and at what cover size. Cover
 * sizes are read from dimension resources once, when the instance is built, and kept as
 * two-element pixel arrays. The other overrides return fixed identifiers, a store name and a
 * relative URL path.
 */
package com.evlerio.reader.ui.store;

import com.evlerio.core.app.ManagedContextBase;
import com.evlerio.reader.ui.store.adapter.grid.Grid3BookItemAdapterDelegate;
import com.evlerio.reader.ui.store.adapter.grid.GridAdapterDelegate;
import com.evlerio.reader.ui.store.comic.ComicDataFactory;
import com.evlerio.reader.ui.store.comic.adapter.Horizontal2ComicAdapterDelegate;
import com.evlerio.reader.ui.store.comic.adapter.Horizontal3ComicAdapterDelegate;
import com.evlerio.reader.ui.store.comic.adapter.HorizontalComicAdapterDelegate;
import com.evlerio.reader.ui.store.comic.data.ComicBookItem;
import com.evlerio.reader.ui.store.comic.data.Horizontal2ComicBookItem;
import com.evlerio.reader.ui.store.comic.data.Horizontal3ComicBookItem;
import com.evlerio.reader.ui.store.data.FeedItem;
import com.evlerio.reader.ui.store.data.ListItem;
import com.evlerio.store.R;
import com.hannesdorfmann.adapterdelegates4.AdapterDelegatesManager;

import java.util.Collections;
import java.util.List;

public class NativeComicStoreController extends NativeStoreController {

    /**
     * Index 0 is the width and index 1 the height. Field initializers run after the superclass
     * constructor returns, so getResources() is called during construction. The same array is
     * handed back on every preload call.
     */
    final int[] mHorizontal1CoverSize = {getResources().getDimensionPixelSize(R.dimen.store__grid1_comic_cover_width),
            getResources().getDimensionPixelSize(R.dimen.store__grid1_comic_cover_height)};
    final int[] mHorizontal2CoverSize = {getResources().getDimensionPixelSize(R.dimen.store__grid2_comic_cover_width),
            getResources().getDimensionPixelSize(R.dimen.store__grid2_comic_cover_height)};
    final int[] mHorizontal3CoverSize = {getResources().getDimensionPixelSize(R.dimen.store__grid3_comic_cover_width),
            getResources().getDimensionPixelSize(R.dimen.store__grid3_comic_cover_height)};

    public NativeComicStoreController(ManagedContextBase context, StorePageScrollListener listener) {
        super(context, listener);
    }

    @Override
    protected UIDataFactory getUIDataFactory() {
        return new ComicDataFactory();
    }

    @Override
    protected void initAdapterDelegates(AdapterDelegatesManager manager) {
        // AdapterDelegatesManager gives each list position to the first registered delegate whose
        // isForViewType accepts the item. The order of these calls therefore decides which
        // delegate wins when more than one could accept an item.
        manager.addDelegate(new Horizontal3ComicAdapterDelegate())
                .addDelegate(new Horizontal2ComicAdapterDelegate())
                .addDelegate(new HorizontalComicAdapterDelegate())
                .addDelegate(new GridAdapterDelegate())
                .addDelegate(new Grid3BookItemAdapterDelegate());
    }

    @Override
    protected List getPreloadItems(FeedItem item) {
        // A single comic becomes a one-element list. A list item hands back its own inner list
        // directly. Any other item yields an empty list, so nothing is preloaded for it.
        if (item instanceof ComicBookItem) {
            return Collections.singletonList(item);
        }
        if (item instanceof ListItem) {
            return ((ListItem) item).mItemList;
        }
        return Collections.emptyList();
    }

    @Override
    protected int[] getPreloadSize(FeedItem item) {
        // The checks run in order and the first match wins. Any item that matches none of the
        // three types falls back to the two-column size rather than null.
        if (item instanceof ComicBookItem) {
            return mHorizontal1CoverSize;
        }
        if (item instanceof Horizontal2ComicBookItem) {
            return mHorizontal2CoverSize;
        }
        if (item instanceof Horizontal3ComicBookItem) {
            return mHorizontal3CoverSize;
        }
        return mHorizontal2CoverSize;
    }

    @Override
    protected int getChannelId() {
        return 1769;
    }

    @Override
    public String getStoreName() {
        return "ComicStore";
    }

    @Override
    public String getStoreUrl() {
        return "/hs/market/comic";
    }

    @Override
    protected int getUserType() {
        return 5;
    }
}
