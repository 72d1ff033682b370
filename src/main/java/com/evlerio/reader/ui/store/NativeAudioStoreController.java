/*
 * Audio store feed controller built on NativeStoreController. It supplies an AudioDataFactory,
 * registers the delegates that render audio feed rows, and tells the base which feed items to
 * preload and at what cover size. Both cover sizes are read once from dimension resources in the
 * constructor and are square. Channel id, store name, URL path and user type are constants.
 */
package com.evlerio.reader.ui.store;

import com.evlerio.core.app.ManagedContextBase;
import com.evlerio.reader.ui.store.adapter.grid.Grid3BookItemAdapterDelegate;
import com.evlerio.reader.ui.store.adapter.grid.GridAdapterDelegate;
import com.evlerio.reader.ui.store.audio.AudioDataFactory;
import com.evlerio.reader.ui.store.audio.adapter.AudioBookAdapterDelegate;
import com.evlerio.reader.ui.store.audio.adapter.Horizontal3AudioAdapterDelegate;
import com.evlerio.reader.ui.store.audio.data.AudioAlbumItem;
import com.evlerio.reader.ui.store.audio.data.AudioBookItem;
import com.evlerio.reader.ui.store.audio.data.Horizontal3AudioItem;
import com.evlerio.reader.ui.store.data.FeedItem;
import com.evlerio.store.R;
import com.hannesdorfmann.adapterdelegates4.AdapterDelegatesManager;

import java.util.Collections;
import java.util.List;

public class NativeAudioStoreController extends NativeStoreController {
    /**
     * Each array holds {width, height} in pixels, with both values equal. The big size serves
     * Horizontal3AudioItem rows and the small size serves every other item.
     */
    final int[] mBigCoverSize;
    final int[] mSmallCoverSize;

    public NativeAudioStoreController(ManagedContextBase context, StorePageScrollListener listener) {
        super(context, listener);
        int bigCoverWidth = getResources().getDimensionPixelSize(R.dimen.store__grid_audio_cover_size);
        int smallCoverWidth = getResources().getDimensionPixelSize(R.dimen.store__list_audio_cover_size);
        this.mBigCoverSize = new int[]{bigCoverWidth, bigCoverWidth};
        this.mSmallCoverSize = new int[]{smallCoverWidth, smallCoverWidth};
    }

    protected void onActive(boolean active) {
        super.onActive(active);
    }

    protected UIDataFactory getUIDataFactory() {
        return new AudioDataFactory();
    }

    /**
     * Each delegate gets its own view type, and the manager uses the first registered delegate
     * that claims an item, so registration order decides ties.
     */
    protected void initAdapterDelegates(AdapterDelegatesManager delegatesManager) {
        delegatesManager.addDelegate(new Horizontal3AudioAdapterDelegate()).addDelegate(new AudioBookAdapterDelegate()).addDelegate(new GridAdapterDelegate()).addDelegate(new Grid3BookItemAdapterDelegate());
    }

    /**
     * An audio book or album yields itself, and a Horizontal3AudioItem yields its own mItemList.
     * Any other item yields an empty list, so nothing is preloaded for it.
     */
    protected List getPreloadItems(FeedItem item) {
        if ((item instanceof AudioBookItem) || (item instanceof AudioAlbumItem)) {
            return Collections.singletonList(item);
        }
        if (item instanceof Horizontal3AudioItem) {
            return ((Horizontal3AudioItem) item).mItemList;
        }
        return Collections.emptyList();
    }

    /**
     * Every item that is not a Horizontal3AudioItem, including those with nothing to preload, gets
     * the small square size.
     */
    protected int[] getPreloadSize(FeedItem item) {
        return item instanceof Horizontal3AudioItem ? this.mBigCoverSize : this.mSmallCoverSize;
    }

    protected int getChannelId() {
        return 1775;
    }

    public String getStoreName() {
        return "AudioStore";
    }

    public String getStoreUrl() {
        return "/hs/market/audio";
    }

    protected int getUserType() {
        return 7;
    }
}
