/*
 * Runs one channel's native store page: a paged RecyclerView feed with pull-to-refresh, a
 * first-load spinner, a lazily inflated error view, floating and layer overlays, a discount notice
 * and a header background. The controller is its own LifecycleOwner and ViewModelStoreOwner. It
 * moves its lifecycle to RESUMED when active and CREATED when inactive, so the StoreViewModel
 * LiveData observers receive updates only while the page is shown. The first activation builds the
 * view model and all observers. Later activations carry out refreshes or reloads that account
 * changes, cache events or the 30-minute timer deferred through flags. Subclasses supply the
 * channel, user type, UI data factory, extra adapter delegates and image preload rules.
 */
package com.evlerio.reader.ui.store;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.ViewModelStore;
import androidx.lifecycle.ViewModelStoreOwner;
import androidx.paging.PagedList;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.GenericRequestBuilder;
import com.bumptech.glide.Glide;
import com.bumptech.glide.ListPreloader;
import com.evlerio.core.app.ManagedContextBase;
import com.evlerio.core.diagnostic.Debugger;
import com.evlerio.core.diagnostic.LogLevel;
import com.evlerio.core.diagnostic.Recorder;
import com.evlerio.core.sys.BasicInflater;
import com.evlerio.core.sys.MainThread;
import com.evlerio.core.ui.Scrollable;
import com.evlerio.core.ui.UiUtils;
import com.evlerio.reader.common.network.NetworkMonitor;
import com.evlerio.reader.domain.account.AccountListener;
import com.evlerio.reader.domain.account.BaseAccount;
import com.evlerio.reader.domain.account.BaseAccountManager;
import com.evlerio.reader.domain.store.DkStoreCacheManager;
import com.evlerio.reader.statistic.BaseReporter;
import com.evlerio.reader.statistic.QaAppLaunchReport;
import com.evlerio.reader.statistic.QaNvStoreFirstLoadReport;
import com.evlerio.reader.ui.general.DkToast;
import com.evlerio.reader.ui.general.LoadingCircleView;
import com.evlerio.reader.ui.general.glide.RecyclerViewPreloader;
import com.evlerio.reader.ui.general.recyclerview.ItemExposureListener;
import com.evlerio.reader.ui.general.recyclerview.ItemVisibilityObserver;
import com.evlerio.reader.ui.store.adapter.FooterAdapterDelegate;
import com.evlerio.reader.ui.store.adapter.HeaderPlaceHolderAdapterDelegate;
import com.evlerio.reader.ui.store.adapter.banner.BannerAdapterDelegate;
import com.evlerio.reader.ui.store.adapter.banner.SingleBannerAdapterDelegate;
import com.evlerio.reader.ui.store.adapter.category.CategoryAdapterDelegate;
import com.evlerio.reader.ui.store.adapter.group.GroupAdapterDelegate;
import com.evlerio.reader.ui.store.book.data.BookInfoItem;
import com.evlerio.reader.ui.store.book.data.DiscountNotifyItem;
import com.evlerio.reader.ui.store.book.view.DiscountNotifyView;
import com.evlerio.reader.ui.store.data.AdItem;
import com.evlerio.reader.ui.store.data.BookItem;
import com.evlerio.reader.ui.store.data.FeedItem;
import com.evlerio.reader.ui.store.data.FloatItem;
import com.evlerio.reader.ui.store.data.LayerItem;
import com.evlerio.reader.ui.store.data.cms.Data;
import com.evlerio.reader.ui.store.data.cms.RecommendResponse;
import com.evlerio.reader.ui.store.fiction.adapter.NewbieEntryAdapterDelegate;
import com.evlerio.reader.ui.store.fiction.data.PageConfig;
import com.evlerio.reader.ui.store.utils.TrackUtils;
import com.evlerio.reader.ui.store.view.PullRefreshHead;
import com.evlerio.reader.ui.store.view.StoreFloatView;
import com.evlerio.store.R;
import com.hannesdorfmann.adapterdelegates4.AbsFallbackAdapterDelegate;
import com.hannesdorfmann.adapterdelegates4.AdapterDelegatesManager;
import com.hannesdorfmann.adapterdelegates4.paging.PagedListDelegationAdapter;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.RefreshHeader;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.constant.RefreshState;
import com.scwang.smartrefresh.layout.listener.SimpleMultiPurposeListener;

import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

/**
 * Scroll positions from the list and from the pull-down header both go through
 * notifyPageScrollListeners, with mScrollOffset as the shared running offset.
 */
public abstract class NativeStoreController extends StoreController
        implements AccountListener, NativeStoreFeature, DkStoreCacheManager.StoreCacheListener,
        LifecycleOwner, ViewModelStoreOwner {
    // The home activity is a plain framework activity: the feed's view model and its observers
    // live as long as this controller and receive while it is active.
    private final LifecycleRegistry mLifecycle = new LifecycleRegistry(this);
    /**
     * Backs the ViewModelProvider in initViewModel, so the StoreViewModel lives as long as this
     * controller rather than any activity.
     */
    private final ViewModelStore mViewModelStore = new ViewModelStore();
    /**
     * 30 × 60 × 1000 = 1,800,000 ms, i.e. 30 minutes; tickReload waits this long after an
     * activation-time refresh before marking the feed for a quiet reload.
     */
    private static final long RELOAD_TIMEOUT = 30 * 60 * 1000L;
    /**
     * Lets the paged adapter diff a newly submitted list against the old one, using FeedItem's own
     * identity and content checks, so only changed rows rebind.
     */
    private static final DiffUtil.ItemCallback<FeedItem> DIFF_CALLBACK = new DiffUtil.ItemCallback<FeedItem>() {
        @Override
        public boolean areItemsTheSame(FeedItem oldItem, FeedItem newItem) {
            return oldItem.areItemsTheSame(newItem);
        }

        @Override
        public boolean areContentsTheSame(FeedItem oldItem, FeedItem newItem) {
            return oldItem.areContentsTheSame(newItem);
        }
    };
    /**
     * 40 dp converted to pixels, for example 120 px at density 3; getPlaceHolderHeight adds it to
     * the page header height.
     */
    protected final int mListViewTop = UiUtils.dip2px(getContext(), 40);

    /**
     * Cleared by the first non-empty feed update, so the one-time startup work in the feed
     * observer runs once per controller.
     */
    private boolean mFirstChanged = true;

    /**
     * Set by onCacheReload or by the tickReload timer; the next non-first activation consumes it
     * with a refresh that shows no loading state.
     */
    private boolean mReloadOnActive = false;
    /**
     * Set by refreshWhenActive while the page is hidden; on activation it wins over
     * mReloadOnActive and clears both flags.
     */
    private boolean mRefreshOnActive = false;

    protected View mErrorView;
    /**
     * Moved by notifyPageScrollListeners to follow the feed, and made visible once a page config
     * with a background URL arrives.
     */
    ImageView mHeaderBg;
    protected StoreAdapter mAdapter;
    protected RecyclerView mStoreFeed;
    private StoreViewModel mStoreViewModel;
    private FooterAdapterDelegate mFooter;
    private SmartRefreshLayout mRefreshLayout;
    private StoreLoading mLoading;
    /**
     * Created on the first activation; later activations call it without a null check, so that
     * path relies on the first activation having run.
     */
    ItemVisibilityObserver mItemVisibilityObserver;
    private boolean hasRecorded = false;

    /**
     * Created lazily by the first non-empty float list; later lists reuse the same view.
     */
    private StoreFloatView mStoreFloatView;

    private DiscountNotifyView mDiscountNotifyView;

    /**
     * The inflater is replaced before setContentView so that the layout is inflated through
     * BasicInflater; initView then looks up views in that layout.
     */
    public NativeStoreController(ManagedContextBase context, StorePageScrollListener storePageScrollListener) {
        super(context,storePageScrollListener);
        getContext().setLayoutInflater(new BasicInflater(getContext()));
        setContentView(R.layout.store__feed_main);
        initView();
    }

    /**
     * Moves the header background up by the scroll offset so it scrolls with the list: scrollY 200
     * gives translationY -200. While the header is pulled down, scrollY is negative and the
     * background moves down.
     */
    @Override
    protected void notifyPageScrollListeners(Scrollable scrollable, int scrollY, int dy) {
        super.notifyPageScrollListeners(scrollable, scrollY, dy);
        mHeaderBg.setTranslationY(-scrollY);
    }

    /**
     * The RecyclerView is set up before the image preloader, because initImagePreload adds a
     * scroll listener to mStoreFeed and reads mAdapter.
     */
    private void initView() {
        ViewGroup rlFirstLoad = findViewById(R.id.store_feed_first_load);
        mLoading = newLoading();
        rlFirstLoad.addView(mLoading.contentView());

        mDiscountNotifyView = findViewById(R.id.store__feed_book_discount_notify);
        mHeaderBg = findViewById(R.id.store_feed_header_bg);
        initRecyclerView();
        initRefreshView();
        initImagePreload();
    }

    /**
     * Inflates the ViewStub, which can only be done once; showErrorView guards against a second
     * call by checking mErrorView. The retry text refreshes only when the network is connected,
     * and otherwise shows a toast.
     */
    protected void initErrorView() {
        mErrorView = ((ViewStub) findViewById(R.id.store_feed_error)).inflate();
        TextView txtContent = mErrorView.findViewById(R.id.general__emtpy_view__line_1);
        txtContent.setText(R.string.general__shared__web_error);
        TextView txtRefresh = mErrorView.findViewById(R.id.general__emtpy_view__line_3);
        txtRefresh.setText(R.string.general__shared__web_refresh);
        txtRefresh.setVisibility(View.VISIBLE);
        txtRefresh.setOnClickListener(v -> {
            if (NetworkMonitor.get().isNetworkConnected()) {
                refresh();
            } else {
                DkToast.makeText(getContext(), R.string.general__shared__network_error, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Pull-to-refresh is turned off while the error view shows, so the retry text is the way to
     * reload.
     */
    private void showErrorView() {
        if (mErrorView == null) {
            initErrorView();
        }
        mErrorView.setVisibility(View.VISIBLE);
        setRefreshEnable(false);
    }

    /**
     * Re-enables pull-to-refresh, still subject to enablePullRefresh.
     */
    private void hideErrorView() {
        if (mErrorView != null) {
            mErrorView.setVisibility(View.GONE);
        }
        setRefreshEnable(true);
    }

    /**
     * Item animations are off, and a fixed size is declared, so swapping paged lists rebinds rows
     * without animating them.
     */
    private void initRecyclerView() {
        mStoreFeed = findViewById(R.id.store_feed);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        mStoreFeed.setLayoutManager(layoutManager);
        layoutManager.setInitialPrefetchItemCount(5);
        mStoreFeed.setItemViewCacheSize(10);
        mStoreFeed.setHasFixedSize(true);
        mStoreFeed.setItemAnimator(null);

        mAdapter = new StoreAdapter();
        mStoreFeed.setAdapter(mAdapter);

        mStoreFeed.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                onPageScrollStateChange(newState);
            }

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // The offset is the running sum of scroll deltas, not a measured position;
                // resetScrollSet and header moves overwrite it.
                mScrollOffset += dy;
                notifyPageScrollListeners(null, mScrollOffset,dy);
            }
        });
    }

    /**
     * Hook for subclasses, given each RecyclerView scroll state change; it does nothing by
     * default.
     */
    protected void onPageScrollStateChange(int newState) {

    }

    private void initRefreshView() {
        mRefreshLayout = findViewById(R.id.store_feed_refresh_layout);
        PullRefreshHead refreshHead = new PullRefreshHead(getContext());
        mRefreshLayout.setRefreshHeader(refreshHead);
        mRefreshLayout.setEnableAutoLoadMore(false);
        mRefreshLayout.setOnMultiPurposeListener(new SimpleMultiPurposeListener() {
            @Override
            public void onRefresh(@NonNull RefreshLayout refreshLayout) {
                refresh();
            }

            @Override
            public void onHeaderMoving(RefreshHeader header, boolean isDragging, float percent, int offset, int headerHeight, int maxDragHeight) {
                // While the header, not the footer, is moving, the page offset becomes -offset.
                // Pulling 80 px down from offset 0 reports scrollY -80 and dy -80, then stores
                // -80.
                if (!mRefreshLayout.getState().isFooter) {
                    notifyPageScrollListeners(null, -offset, -offset - mScrollOffset);
                    mScrollOffset = -offset;
                }
            }

            @Override
            public void onStateChanged(@NonNull RefreshLayout refreshLayout, @NonNull RefreshState oldState, @NonNull RefreshState newState) {
                // Locks the store's switching when the layout leaves the None state and unlocks it
                // on the return to None, so the lock covers a whole pull-and-refresh cycle.
                if (newState != RefreshState.None && oldState == RefreshState.None) {
                    mStoreUtils.lockSwitch(getContext());
                } else if (newState == RefreshState.None && oldState != RefreshState.None) {
                    mStoreUtils.unlockSwitch(getContext());
                }
            }
        });
        // Applies enablePullRefresh on start; load-more from the footer gesture stays off.
        setRefreshEnable(true);
        mRefreshLayout.setEnableLoadMore(false);
    }

    /**
     * Starts the layout's refresh animation, which reaches refresh() through onRefresh; it does
     * nothing if the view is not initialised.
     */
    protected void autoRefresh() {
        if (mRefreshLayout != null) {
            mRefreshLayout.autoRefresh();
        }
    }

    @Override
    public void onAccountDetailChanged(BaseAccount account) {
    }

    /**
     * Login and logoff change what the store shows, so each triggers a refresh now or on the next
     * activation.
     */
    @Override
    public void onAccountLoginedBottomHalf(BaseAccount account) {
        refreshWhenActive();
    }

    @Override
    public void onAccountLoginedTopHalf(BaseAccount account) {

    }

    @Override
    public void onAccountLogoff(BaseAccount account) {
        refreshWhenActive();
    }

    /**
     * The account listener is registered while the controller is attached to its stub; the cache
     * listener is added on first activation; both are removed on detach.
     */
    @Override
    protected void onAttachToStub() {
        super.onAttachToStub();
        BaseAccountManager.get().addAccountListener(this);
    }

    @Override
    protected void onDetachFromStub() {
        super.onDetachFromStub();
        BaseAccountManager.get().removeAccountListener(this);
        DkStoreCacheManager.get().removeCacheListener(this);
    }

    @Override
    public boolean isStoreActive() {
        return isActive();
    }

    @Override
    public void wakeUp() {
    }

    @NonNull
    @Override
    public Lifecycle getLifecycle() {
        return mLifecycle;
    }

    @NonNull
    @Override
    public ViewModelStore getViewModelStore() {
        return mViewModelStore;
    }

    /**
     * The lifecycle goes to RESUMED first so the observers registered below can deliver at once.
     */
    @Override
    protected void onActive(boolean first) {
        super.onActive(first);
        mLifecycle.setCurrentState(Lifecycle.State.RESUMED);
        if (first) {
            DkStoreCacheManager.get().addCacheListener(this);
            // Starts a first-load timing record for this store; a runnable 10 seconds later
            // finishes it with "timeout", and the load-state observer finishes it with "ok" or an
            // error result.
            Debugger.get().startRecord(getStoreName(), new Recorder<QaNvStoreFirstLoadReport>() {
                @Override
                public void fillRecord(QaNvStoreFirstLoadReport report) {
                    report.storeName = getStoreName();
                }
            });
            MainThread.runLater(new Runnable() {
                @Override
                public void run() {
                    Debugger.get().finishRecord(getStoreName(), new Recorder<QaNvStoreFirstLoadReport>() {
                        @Override
                        public void fillRecord(QaNvStoreFirstLoadReport report) {
                            report.result.setValue("timeout");
                        }
                    });
                }
            }, 10 * 1000L);
            // The spinner shows until the first feed list arrives. The visibility observer is
            // created before the view model because the feed observer calls onAdapterUpdated on
            // it.
            showLoading();
            initItemVisibilityObserver();
            initViewModel();
        } else {
            // On a return to the page, exposure tracking resumes and any deferred refresh runs; a
            // pending refresh shows loading, while a pending reload does not.
            mItemVisibilityObserver.updateVisibility(true);
            if (mRefreshOnActive) {
                mRefreshOnActive = false;
                mReloadOnActive = false;
                refresh();
                // Re-arms the 30-minute timer so a long stay sets the reload flag again for a
                // later activation.
                tickReload();
            } else if (mReloadOnActive) {
                mReloadOnActive = false;
                refresh(false);
                tickReload();
            }
            checkVipRewardNotified();
        }
    }

    /**
     * Dropping to CREATED pauses LiveData delivery to the observers until the next onActive; the
     * null check covers deactivation before the observer is created on first activation.
     */
    @Override
    protected void onDeactive() {
        super.onDeactive();
        mLifecycle.setCurrentState(Lifecycle.State.CREATED);
        if (mItemVisibilityObserver != null) {
            mItemVisibilityObserver.updateVisibility(false);
        }
    }

    /**
     * A subclass that returns false from enablePullRefresh keeps pull-to-refresh off no matter
     * what enable asks for.
     */
    private void setRefreshEnable(boolean enable) {
        if (!enablePullRefresh()) {
            mRefreshLayout.setEnableRefresh(false);
        } else {
            mRefreshLayout.setEnableRefresh(enable);
        }
    }

    /**
     * Hook for subclasses to supply a different first-load indicator; its content view is added to
     * the first-load container in initView.
     */
    protected StoreLoading newLoading() {
        return new LoadingCircleView(getContext());
    }

    private void showLoading() {
        mLoading.show();
    }

    private void hideLoading() {
        mLoading.hide();
    }

    /**
     * On each exposure callback, reports the visible slice of the current paged list to
     * TrackUtils, read from the view model at that moment.
     */
    private void initItemVisibilityObserver() {
        mItemVisibilityObserver = new ItemVisibilityObserver(mStoreFeed);
        mItemVisibilityObserver.setItemExposureListener(new ItemExposureListener() {
            @Override
            public void onExposure(int firstPosition, int lastPosition) {
                PagedList<FeedItem> list = mStoreViewModel.getFeedList(getChannelId()).getValue();
                // subList's end index is exclusive, hence the +1. For positions 2–5 the list needs
                // at least 6 items. When the trailing slot is visible, the range is cut at the
                // list size so the trailing slot is left out.
                if (list != null && list.size() > firstPosition) {
                    List<FeedItem> sub = list.subList(firstPosition, Math.min(lastPosition + 1, list.size()));
                    TrackUtils.trackExposure(sub);
                }
            }
        });
    }

    private void initViewModel() {
        // NewInstanceFactory builds StoreViewModel through its no-argument constructor, and the
        // provider caches it in this controller's ViewModelStore.
        mStoreViewModel = new ViewModelProvider(this, new ViewModelProvider.NewInstanceFactory()).get(StoreViewModel.class);
        // The repository is bound before any LiveData for the channel is requested, since every
        // getter below is keyed by the same channel id.
        mStoreViewModel.bindStoreRepository(getChannelId(), getStoreRepository(getChannelId(), getUserType(), getUIDataFactory()));
        mStoreViewModel.getFeedList(getChannelId()).observe(this, new Observer<PagedList<FeedItem>>() {
            @Override
            public void onChanged(@Nullable PagedList<FeedItem> feedItems) {
                if (!hasRecorded) {
                    hasRecorded = true;
                }
                // The adapter diffs the new list against the current one through DIFF_CALLBACK.
                mAdapter.submitList(feedItems);

                hideLoading();
                // An empty list counts as a failed load and shows the error view instead of an
                // empty feed.
                if (feedItems.size() == 0) {
                    showErrorView();
                } else {
                    // Work done once, on the first non-empty list: VIP reward check, UI-ready
                    // report, ready-to-see mark and search hot-word fetch.
                    if (mFirstChanged) {
                        mFirstChanged = false;
                        checkVipRewardNotified();
                        BaseReporter.get().logAppUiInitDone();
                        StoreUtils.get().setReadyToSee();
                        fetchSearchHotWord();
                    }
                    // Records a visit each time a non-empty list is delivered.
                    TrackUtils.trackVisit(getChannelId(), getStoreUrl());
                }
                // Called after every submit, so exposure tracking works against the new list.
                mItemVisibilityObserver.onAdapterUpdated();
            }
        });
        mStoreViewModel.getLoadState(getChannelId())
                .observe(this, new Observer<LoadStatus>() {
                    @Override
                    public void onChanged(@Nullable LoadStatus loadStatus) {
                        if (mFooter != null) {
                            // The footer's text follows every load state, before the per-state
                            // handling below.
                            mFooter.updateLoadingText(loadStatus.getLoadingText(getContext()));
                        }
                        switch (loadStatus) {
                            case ERROR:
                                // An error ends a header refresh as failed, or ends a footer load
                                // after 1000 ms. The first-load record is then closed with "no
                                // network" or "other errors", based on connectivity at that
                                // moment.
                                if (mRefreshLayout.getState().isHeader) {
                                    mRefreshLayout.finishRefresh(false);
                                } else if (mRefreshLayout.getState().isFooter) {
                                    mRefreshLayout.finishLoadMore(1000);
                                }
                                Debugger.get().finishRecord(getStoreName(), new Recorder<QaNvStoreFirstLoadReport>() {
                                    @Override
                                    public void fillRecord(QaNvStoreFirstLoadReport report) {
                                        if (!NetworkMonitor.get().isNetworkConnected()) {
                                            report.result.setValue("no network");
                                        } else {
                                            report.result.setValue("other errors");
                                        }
                                    }
                                });
                                Debugger.get().finishRecord("", new Recorder<QaAppLaunchReport>() {
                                    @Override
                                    public void fillRecord(QaAppLaunchReport report) {
                                        report.setReadyToSee(getStoreName());
                                    }
                                });
                                break;
                            case LOADING_REFRESH:
                                // A new refresh only swaps the error view for the spinner if the
                                // error view is showing; otherwise the current feed stays on
                                // screen.
                                if (mErrorView != null && mErrorView.getVisibility() == View.VISIBLE) {
                                    hideErrorView();
                                    showLoading();
                                }
                                break;
                            case LOADED:
                                // A finished header refresh closes after a 500 ms delay; the error
                                // view is hidden even if it was never shown.
                                if (mRefreshLayout.getState().isHeader) {
                                    mRefreshLayout.finishRefresh(500);
                                } else if (mRefreshLayout.getState().isFooter) {
                                    mRefreshLayout.finishLoadMore();
                                }
                                hideErrorView();
                                // finish the load records once the feed is about to be drawn
                                UiUtils.runPreDraw(mStoreFeed, new Runnable() {
                                    @Override
                                    public void run() {
                                        Debugger.get().finishRecord(getStoreName(), new Recorder<QaNvStoreFirstLoadReport>() {
                                            @Override
                                            public void fillRecord(QaNvStoreFirstLoadReport report) {
                                                report.result.setValue("ok");
                                                report.loadTime.setValue(report.elapsedMillis);
                                            }
                                        });
                                        Debugger.get().finishRecord("", new Recorder<QaAppLaunchReport>() {
                                            @Override
                                            public void fillRecord(QaAppLaunchReport report) {
                                                report.setReadyToSee(getStoreName());
                                            }
                                        });
                                    }
                                });

                                break;
                            case NO_MORE:
                                // Unlike LOADED, this only closes a footer load and leaves any
                                // header refresh and the error view as they are.
                                if (mRefreshLayout.getState().isFooter)
                                    mRefreshLayout.finishLoadMore(1000);
                                UiUtils.runPreDraw(mStoreFeed, new Runnable() {
                                    @Override
                                    public void run() {
                                        Debugger.get().finishRecord(getStoreName(), new Recorder<QaNvStoreFirstLoadReport>() {
                                            @Override
                                            public void fillRecord(QaNvStoreFirstLoadReport report) {
                                                report.result.setValue("ok");
                                                report.loadTime.setValue(report.elapsedMillis);
                                            }
                                        });
                                        Debugger.get().finishRecord("", new Recorder<QaAppLaunchReport>() {
                                            @Override
                                            public void fillRecord(QaAppLaunchReport report) {
                                                report.setReadyToSee(getStoreName());
                                            }
                                        });
                                    }
                                });
                                break;
                            default:
                                break;
                        }
                    }
                });

        // Each layer item is passed to StoreUtils to add over the content view.
        mStoreViewModel.getLayerItem(getChannelId()).observe(this, new Observer<LayerItem>() {
            @Override
            public void onChanged(@Nullable LayerItem layerItem) {
                showLayerView(layerItem);
            }
        });

        mStoreViewModel.getFloatItemList(getChannelId()).observe(this, new Observer<List<FloatItem>>() {
            @Override
            public void onChanged(List<FloatItem> items) {
                // A null or empty list hides the float view; a non-empty one shows it and reports
                // exposure of every item.
                if (items != null && !items.isEmpty()) {
                    showFloatView(items);
                    TrackUtils.trackExposure(items);
                } else {
                    hideFloatView();
                }
            }
        });

        mStoreViewModel.getDiscountNotifyItem(getChannelId()).observe(this, new Observer<DiscountNotifyItem>() {
            @Override
            public void onChanged(@Nullable DiscountNotifyItem discountNotifyItem) {
                // Null items are ignored, so a notice already shown stays.
                if (discountNotifyItem != null) {
                    DiscountNotifyView.tryShowView(mDiscountNotifyView, discountNotifyItem);
                }
            }
        });

        mStoreViewModel.getPageConfig(getChannelId()).observe(this, new Observer<PageConfig>() {
            @Override
            public void onChanged(PageConfig pageConfig) {
                // Without a background URL the header background is left as it was, not hidden.
                if (pageConfig != null && !TextUtils.isEmpty(pageConfig.bgUrl)) {
                    Glide.with(getContext()).load(pageConfig.bgUrl).into(mHeaderBg);
                    mHeaderBg.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Hook for subclasses to supply their own repository; the default builds one from the same
     * three values.
     */
    protected StoreRepository getStoreRepository(int channelId, int userType, UIDataFactory uiDataFactory) {
        return new StoreRepository(channelId, userType, uiDataFactory);
    }

    /**
     * The first call builds the float view inside the content view; later calls pass the new items
     * to the same view.
     */
    private void showFloatView(List<FloatItem> items) {
        if (mStoreFloatView == null) {
            mStoreFloatView = StoreFloatView.show(getContext(), (ViewGroup) getContentView(), items);
        } else {
            mStoreFloatView.show(items);
        }
    }

    private void hideFloatView() {
        if (mStoreFloatView != null) {
            mStoreFloatView.hide();
        }
    }


    /**
     * Shows the layer item over the content view through StoreUtils.
     */
    private void showLayerView(LayerItem layerItem) {
        StoreUtils.get().showLayerView(layerItem, getContext(), (ViewGroup) getContentView());
    }

    /**
     * Writes the swapped-in recommendation books over the group's items that start at
     * exChangePosition.
     */
    @Override
    public void onExChangeRecommend(RecommendResponse response, int exChangePosition, int exChangeNum) {
        replaceGroupFeedList(response.bookList, exChangePosition, exChangeNum);
    }

    /**
     * Overwrites feed items in place, starting at position. For position 3, exChangeNum 4 and two
     * books, the count is 2, so items 3 and 4 are updated and that range is notified. A
     * non-BookItem in the range counts toward the count but takes no book.
     */
    private void replaceGroupFeedList(List<? extends Data> list, int position, int exChangeNum) {
        if (list.isEmpty() || position < 0) {
            Debugger.get().printLine(LogLevel.ERROR, "native store", "replaceGroupFeedList illegal data");
            return;
        }
        PagedList<FeedItem> pagedList = mStoreViewModel.getFeedList(getChannelId()).getValue();
        if (pagedList == null) {
            return;
        }
        // List.listIterator throws IndexOutOfBoundsException for a position above the size. When
        // position equals the size, hasNext is false and the method returns.
        ListIterator<FeedItem> iterator = pagedList.listIterator(position);
        if (!iterator.hasNext()) {
            return;
        }

        Iterator<? extends Data> dataIterator = list.iterator();
        int exChangedCnt = Math.min(exChangeNum, list.size());
        for (int i = 0; i < exChangedCnt && iterator.hasNext(); i++) {
            FeedItem feedItem = iterator.next();
            if (feedItem instanceof BookItem) {
                ((BookItem) feedItem).setData(dataIterator.next());
            }
        }
        mAdapter.notifyItemRangeChanged(position, exChangedCnt);
    }

    /**
     * Holder around a blank View, used by the fallback delegate for feed items no delegate claims.
     */
    private static class EmptyHolder extends RecyclerView.ViewHolder {
        public EmptyHolder(@NonNull View itemView) {
            super(itemView);
        }
    }

    /**
     * Preloads images for up to 8 items ahead of the scroll. Subclasses choose which items and
     * sizes; the cover or banner URL comes from the item type.
     */
    private void initImagePreload() {
        ListPreloader.PreloadModelProvider<FeedItem> modelProvider = new ListPreloader.PreloadModelProvider<FeedItem>() {
            @Override
            public List<FeedItem> getPreloadItems(int position) {
                try {
                    // The item at the adapter position is handed to the subclass, which returns
                    // the items whose images should load.
                    return NativeStoreController.this.getPreloadItems(mAdapter.getItem(position));
                } catch (Throwable throwable) {
                    throw throwable;
                }
            }

            @Override
            public GenericRequestBuilder getPreloadRequestBuilder(FeedItem item) {
                try {
                    String url = null;
                    // Book and book-info items use their cover, ad items their banner; any other
                    // type passes a null URL to Glide.
                    if (item instanceof BookItem) {
                        url = ((BookItem) item).coverUrl;
                    } else if (item instanceof AdItem) {
                        url = ((AdItem) item).bannerUrl;
                    } else if (item instanceof BookInfoItem) {
                        url = ((BookInfoItem) item).coverUrl;
                    }
                    return Glide.with(getContext()).load(url);
                } catch (Throwable throwable) {
                    throw throwable;
                }
            }
        };
        ListPreloader.PreloadSizeProvider<FeedItem> sizeProvider = new ListPreloader.PreloadSizeProvider<FeedItem>() {
            @Override
            public int[] getPreloadSize(FeedItem item, int adapterPosition, int itemPosition) {
                try {
                    return NativeStoreController.this.getPreloadSize(mAdapter.getItem(adapterPosition));
                } catch (Throwable throwable) {
                    throw throwable;
                }
            }
        };
        RecyclerViewPreloader<FeedItem> preloader = new RecyclerViewPreloader<>(getActivity(), modelProvider, sizeProvider, 8);
        mStoreFeed.addOnScrollListener(preloader);
    }

    /**
     * Subclass rule for which items an adapter item contributes to image preloading.
     */
    protected abstract List getPreloadItems(FeedItem feedItem);

    /**
     * Subclass rule for the width and height used when preloading an item's image.
     */
    protected abstract int[] getPreloadSize(FeedItem feedItem);

    /**
     * Lets subclasses add delegates after the built-in ones and the fallback.
     */
    protected abstract void initAdapterDelegates(AdapterDelegatesManager manager);

    protected abstract int getChannelId();

    protected abstract int getUserType();

    protected abstract UIDataFactory getUIDataFactory();

    /**
     * The store type reported to the base class is the user type, not the channel id.
     */
    @Override
    protected int getStoreType() {
        return getUserType();
    }

    /**
     * Jumps to the top without animation, resets the shared offset, then refreshes with loading
     * shown.
     */
    @Override
    public void backToTopSmoothly() {
        resetScrollSet();
        refresh();
    }

    /**
     * Cache events for other channels are ignored; a refresh for this channel runs at once without
     * the loading state.
     */
    @Override
    public void onCacheRefresh(int storeType) {
        if (storeType != getChannelId()) {
            return;
        }
        refresh(false);
    }

    /**
     * A reload is only marked here and runs on the next non-first activation.
     */
    @Override
    public void onCacheReload(int storeType) {
        if (storeType != getChannelId()) {
            return;
        }
        mReloadOnActive = true;
    }

    /**
     * Refreshes at once if the page is active, otherwise defers through mRefreshOnActive.
     */
    @Override
    public void refreshWhenActive() {
        if (isActive()) {
            refresh();
        } else {
            mRefreshOnActive = true;
        }
    }

    protected void refresh() {
        refresh(true);
    }

    /**
     * Does nothing before the first activation creates the view model; otherwise refreshes the
     * channel and fetches the search hot words again.
     */
    protected void refresh(boolean showLoading) {
        if (mStoreViewModel == null) {
            return;
        }
        mStoreViewModel.refresh(getChannelId(), showLoading);
        fetchSearchHotWord();
    }

    /**
     * After RELOAD_TIMEOUT sets the reload flag, which the next non-first activation picks up.
     */
    private void tickReload() {
        MainThread.runLater(new Runnable() {
            @Override
            public void run() {
                mReloadOnActive = true;
            }
        }, RELOAD_TIMEOUT);
    }

    /**
     * Listeners get scrollY 0 and dy equal to minus the old offset before it is zeroed: an offset
     * of 600 reports dy -600.
     */
    private void resetScrollSet() {
        mStoreFeed.scrollToPosition(0);
        notifyPageScrollListeners(null,0,-mScrollOffset);
        mScrollOffset = 0;
    }

    /**
     * Paged adapter that routes each feed item to the first delegate claiming it, with the
     * fallback for the rest. It adds one trailing position to any non-empty list.
     */
    class StoreAdapter extends PagedListDelegationAdapter<FeedItem> {
        public StoreAdapter() {
            super(DIFF_CALLBACK);
            // mFooter is assigned in this constructor, so it is null until the adapter exists.
            // Tapping the footer retries loading more only when the last load failed.
            mFooter = new FooterAdapterDelegate();
            mFooter.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mStoreViewModel.getLoadState(getChannelId()).getValue() == LoadStatus.ERROR) {
                        mStoreViewModel.loadMore(getChannelId());
                    }
                }
            });

            // The header placeholder takes the page header height plus 40 dp, so the first row
            // starts below the header. Subclass delegates are added afterwards by
            // initAdapterDelegates.
            delegatesManager.addDelegate(new HeaderPlaceHolderAdapterDelegate(getPlaceHolderHeight()))
                    .addDelegate(mFooter)
                    .addDelegate(new BannerAdapterDelegate())
                    .addDelegate(new SingleBannerAdapterDelegate())
                    .addDelegate(new NewbieEntryAdapterDelegate())
                    .addDelegate(new CategoryAdapterDelegate())
                    .addDelegate(new GroupAdapterDelegate())
                    .setFallbackDelegate(new AbsFallbackAdapterDelegate<List<FeedItem>>() {
                        //空的占位ViewHolder，用于没有对应delegate的Feed
                        @NonNull
                        @Override
                        protected RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent) {
                            return new EmptyHolder(new View(parent.getContext()));
                        }

                        @Override
                        protected void onBindViewHolder(@NonNull List<FeedItem> items, int position, @NonNull RecyclerView.ViewHolder holder, @NonNull List<Object> payloads) {

                        }
                    });
            initAdapterDelegates(delegatesManager);
        }

        @Override
        public void onCurrentListChanged(@Nullable PagedList<FeedItem> previousList, @Nullable PagedList<FeedItem> currentList) {
            super.onCurrentListChanged(previousList, currentList);
            int lastItem = getItemCount();
            if (lastItem > 0) {
                FeedItem item = getItem(lastItem - 1);
            }
        }

        // the extra trailing position has no data item
        @Nullable
        @Override
        protected FeedItem getItem(int position) {
            // With 10 items the count is 11, so position 10 returns null and positions 0–9 come
            // from the paged list.
            if (position + 1 == getItemCount()) {
                return null;
            }
            return super.getItem(position);
        }

        // a non-empty list gets one extra trailing position
        @Override
        public int getItemCount() {
            int itemCount = super.getItemCount();
            if (itemCount == 0) {
                return 0;
            }
            return itemCount + 1;
        }
    }

    /**
     * Delegates the VIP reward check to the store utilities; it runs on the first non-empty list
     * and on each later activation.
     */
    private void checkVipRewardNotified() {
        mStoreUtils.checkVipRewardNotified(getContext());
    }

    /**
     * Hook for subclasses; returning false keeps pull-to-refresh off.
     */
    protected boolean enablePullRefresh() {
        return true;
    }

    /**
     * Height of the top placeholder row: the page header height plus mListViewTop, for example 300
     * + 120 px.
     */
    protected int getPlaceHolderHeight() {
        return StoreUtils.get().getPageHeaderHeight(getContext()) + mListViewTop;
    }
}
