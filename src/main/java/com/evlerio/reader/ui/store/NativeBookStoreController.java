/*
 * Book store feed controller built on NativeStoreController. It supplies a BookDataFactory,
 * registers the delegates for the book feed's row types, and tells the base which feed items to
 * preload and at which cover size. Cover sizes are read once from dimension resources in the
 * constructor, and unlike the audio store they have separate widths and heights. Channel id, store
 * name, URL path and user type are constants.
 */
package com.evlerio.reader.ui.store;

import com.evlerio.core.app.ManagedContextBase;
import com.evlerio.reader.ui.store.adapter.grid.Grid3BookItemAdapterDelegate;
import com.evlerio.reader.ui.store.adapter.grid.GridAdapterDelegate;
import com.evlerio.reader.ui.store.audio.adapter.AudioBookAdapterDelegate;
import com.evlerio.reader.ui.store.book.BookDataFactory;
import com.evlerio.reader.ui.store.book.adapter.BookAnnounceAdapterDelegate;
import com.evlerio.reader.ui.store.book.adapter.BookFeedAdapterDelegate;
import com.evlerio.reader.ui.store.book.adapter.BookHighCommentDelegate;
import com.evlerio.reader.ui.store.book.adapter.BookScrollBannerAdapterDelegate;
import com.evlerio.reader.ui.store.book.adapter.Horizontal2RecommendAdapterDelegate;
import com.evlerio.reader.ui.store.book.adapter.Horizontal2SubjectAdapterDelegate;
import com.evlerio.reader.ui.store.book.adapter.Horizontal2VipFreeAdapterDelegate;
import com.evlerio.reader.ui.store.book.adapter.Horizontal3SubjectAdapterDelegate;
import com.evlerio.reader.ui.store.book.adapter.Horizontal4PutawayAdapterDelegate;
import com.evlerio.reader.ui.store.book.adapter.Horizontal4VipFreeAdapterDelegate;
import com.evlerio.reader.ui.store.book.data.BookFeedItem;
import com.evlerio.reader.ui.store.book.data.Horizontal4PutawayBookItem;
import com.evlerio.reader.ui.store.data.FeedItem;
import com.evlerio.reader.ui.store.data.ListItem;
import com.evlerio.store.R;
import com.hannesdorfmann.adapterdelegates4.AdapterDelegatesManager;

import java.util.Collections;
import java.util.List;

public class NativeBookStoreController extends NativeStoreController {
    /**
     * Each array holds {width, height} in pixels. The big size serves Horizontal4PutawayBookItem
     * and BookFeedItem, and the small size serves everything else.
     */
    final int[] mBookBigCoverSize;
    final int[] mBookSmallCoverSize;

    public NativeBookStoreController(ManagedContextBase context, StorePageScrollListener listener) {
        super(context, listener);
        int bigCoverWidth = getResources().getDimensionPixelSize(R.dimen.store__feed_book_big_cover_width);
        int bigCoverHeight = getResources().getDimensionPixelSize(R.dimen.store__feed_book_big_cover_height);
        int smallCoverWidth = getResources().getDimensionPixelSize(R.dimen.store__feed_book_cover_width);
        int smallCoverHeight = getResources().getDimensionPixelSize(R.dimen.store__feed_book_cover_height);
        this.mBookBigCoverSize = new int[]{bigCoverWidth, bigCoverHeight};
        this.mBookSmallCoverSize = new int[]{smallCoverWidth, smallCoverHeight};
    }

    protected void onActive(boolean active) {
        super.onActive(active);
    }

    protected UIDataFactory getUIDataFactory() {
        return new BookDataFactory();
    }

    /**
     * Thirteen delegates, including the audio-book delegate, so audio book items can also appear
     * in this feed. The manager uses the first registered delegate that claims an item, so
     * registration order decides ties.
     */
    protected void initAdapterDelegates(AdapterDelegatesManager delegatesManager) {
        delegatesManager.addDelegate(new AudioBookAdapterDelegate()).addDelegate(new Horizontal2SubjectAdapterDelegate()).addDelegate(new Horizontal3SubjectAdapterDelegate()).addDelegate(new Horizontal2RecommendAdapterDelegate()).addDelegate(new Horizontal4PutawayAdapterDelegate()).addDelegate(new Horizontal2VipFreeAdapterDelegate()).addDelegate(new BookScrollBannerAdapterDelegate()).addDelegate(new BookAnnounceAdapterDelegate()).addDelegate(new BookFeedAdapterDelegate()).addDelegate(new BookHighCommentDelegate()).addDelegate(new GridAdapterDelegate()).addDelegate(new Grid3BookItemAdapterDelegate()).addDelegate(new Horizontal4VipFreeAdapterDelegate());
    }

    /**
     * BookFeedItem is tested before ListItem, so an item that is both is preloaded as a single
     * item rather than through its list. A ListItem yields its own mItemList, and any other item
     * yields an empty list.
     */
    protected List getPreloadItems(FeedItem item) {
        if (item instanceof BookFeedItem) {
            return Collections.singletonList(item);
        }
        if (item instanceof ListItem) {
            return ((ListItem) item).mItemList;
        }
        return Collections.emptyList();
    }

    /**
     * For example, a putaway row or a feed book gets the big width by height, while a ListItem row
     * of any other kind gets the small width by height.
     */
    protected int[] getPreloadSize(FeedItem item) {
        if ((item instanceof Horizontal4PutawayBookItem) || (item instanceof BookFeedItem)) {
            return this.mBookBigCoverSize;
        }
        return this.mBookSmallCoverSize;
    }

    protected int getChannelId() {
        return 2036;
    }

    public String getStoreName() {
        return "BookStore";
    }

    public String getStoreUrl() {
        return "/hs/market/publish";
    }

    protected int getUserType() {
        return 1;
    }
}
