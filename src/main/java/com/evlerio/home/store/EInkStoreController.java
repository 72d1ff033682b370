/*
 * Adapts the shared native store feed to e-ink screens, with no pull-to-refresh and empty preload
 * lists. The constructor gives the feed's EInkRecyclerView this controller's StoreUIDataFactory,
 * pads the end of the feed, and drives a custom scroll bar from the feed's scroll state. The
 * remaining overrides supply the pieces the base controller asks for: the repository, the loading
 * view, the error view, the channel id from the config, and the adapter delegates for each row
 * type.
 */
package com.evlerio.home.store;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.evlerio.common.ui.ErrorView;
import com.evlerio.core.app.ManagedContextBase;
import com.evlerio.home.R;
import com.evlerio.home.store.adapter.Horizontal4ComicAdapterDelegate;
import com.evlerio.home.store.adapter.StoreBannerAdapterDelegate;
import com.evlerio.home.store.ui.EInkRecyclerView;
import com.evlerio.home.store.ui.StoreLoadingView;
import com.evlerio.reader.ui.store.NativeStoreController;
import com.evlerio.reader.ui.store.StoreLoading;
import com.evlerio.reader.ui.store.StoreRepository;
import com.evlerio.reader.ui.store.StoreUtils;
import com.evlerio.reader.ui.store.UIDataFactory;
import com.evlerio.reader.ui.store.book.adapter.Horizontal2RecommendAdapterDelegate;
import com.evlerio.reader.ui.store.book.adapter.Horizontal4PutawayAdapterDelegate;
import com.evlerio.reader.ui.store.data.FeedItem;
import com.evlerio.reader.ui.store.fiction.adapter.Horizontal2FictionAdapterDelegate;
import com.evlerio.reader.ui.store.fiction.adapter.Horizontal4FictionAdapterDelegate;
import com.hannesdorfmann.adapterdelegates4.AdapterDelegatesManager;

import java.util.Collections;
import java.util.List;

public class EInkStoreController extends NativeStoreController {

    private StoreConifg mConfig;
    private StoreUIDataFactory mUIDataFactory = null;

    public EInkStoreController(ManagedContextBase context, StorePageScrollListener storePageScrollListener, StoreConifg storeConifg) {
        super(context, storePageScrollListener);
        mConfig = storeConifg;
        ((EInkRecyclerView) mStoreFeed).setDataFactory((StoreUIDataFactory) getUIDataFactory());
        // A page of blank below the footer lets a page jump put any group at the top, the last one too.
        mStoreFeed.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
                outRect.bottom = parent.getChildAdapterPosition(view) == state.getItemCount() - 1 ? parent.getHeight() : 0;
            }
        });

        final View scrollBar = findViewById(R.id.store_feed_scroll_bar);
        // Recomputed on every scroll, so the bar follows the content and hides when all of it
        // fits.
        mStoreFeed.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                int scrollRange = mStoreFeed.computeVerticalScrollRange();
                int height = mStoreFeed.getHeight();
                // When the content fits in the view the bar is hidden, which also keeps the
                // mapping below from dividing by zero or by a negative range.
                if (scrollRange <= height) {
                    scrollBar.setVisibility(View.GONE);
                } else {
                    scrollBar.setVisibility(View.VISIBLE);
                    int offset = mStoreFeed.computeVerticalScrollOffset();
                    // Maps the scroll offset to the bar's position. With height 1000, bar 100 and
                    // range 3000, offset 0 gives 0 and offset 2000 gives 900.
                    int movatetion = offset * (height - scrollBar.getHeight())
                            / (scrollRange - height);
                    scrollBar.setTranslationY(movatetion);
                }
            }
        });
    }

    @Override
    protected void onActive(boolean first) {
        super.onActive(first);
        // Refreshes on every activation, the first one included.
        refresh(true);
    }

    @Override
    protected UIDataFactory getUIDataFactory() {
        // The factory is created once and then reused. The constructor casts the result to
        // StoreUIDataFactory, and the cast holds because this override returns only that type.
        if (mUIDataFactory == null) {
            mUIDataFactory = new StoreUIDataFactory();
        }
        return mUIDataFactory;
    }

    @Override
    protected StoreRepository getStoreRepository(int cacheSize, int bufferSize, UIDataFactory UIDataFactory) {
        // Uses the e-ink repository, whose store service adds the account token cookie to
        // requests.
        return new EinkStoreRepository(cacheSize, bufferSize, UIDataFactory);
    }


    @Override
    protected StoreLoading newLoading() {
        return new StoreLoadingView(getContext());
    }

    @Override
    protected int getChannelId() {
        // The channel comes from the config passed to the constructor, so that config must be
        // non-null.
        return mConfig.getChannelId();
    }

    @Override
    protected void initAdapterDelegates(AdapterDelegatesManager manager) {
        // Registers one delegate per feed row layout, with the banner last; each delegate decides
        // which items it renders.
        manager.addDelegate(new Horizontal2RecommendAdapterDelegate())
                .addDelegate(new Horizontal4PutawayAdapterDelegate())
                .addDelegate(new Horizontal2FictionAdapterDelegate())
                .addDelegate(new Horizontal4FictionAdapterDelegate())
                .addDelegate(new Horizontal4ComicAdapterDelegate())
                .addDelegate(new StoreBannerAdapterDelegate());
    }

    @Override
    protected void initErrorView() {
        // The error view is stored in mErrorView for the base controller and added as the last
        // child of the content root. Its refresh control reloads the feed.
        ViewGroup root = (ViewGroup) getContentView();
        ErrorView errorView = new ErrorView(getContext());
        mErrorView = errorView;
        errorView.getRefreshView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refresh();
            }
        });
        root.addView(mErrorView);
    }

    @Override
    protected boolean enablePullRefresh() {
        // Pull-to-refresh is off; reloads come from activation and from the error view's refresh
        // control.
        return false;
    }

    @Override
    protected List getPreloadItems(FeedItem feedItem) {
        // An empty list means no items are named for preloading.
        return Collections.emptyList();
    }

    @Override
    protected int[] getPreloadSize(FeedItem feedItem) {
        return new int[0];
    }

    @Override
    protected int getPlaceHolderHeight() {
        // The placeholder height equals the store page header height.
        return StoreUtils.get().getPageHeaderHeight(getContext());
    }

    @Override
    public String getStoreName() {
        return null;
    }

    @Override
    public String getStoreUrl() {
        return null;
    }

    @Override
    protected int getUserType() {
        return 0;
    }
}
