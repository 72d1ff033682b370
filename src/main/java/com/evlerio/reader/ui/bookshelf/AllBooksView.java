/*
 * Builds the bookshelf screen as a stack of child views: a scrolling book grid, a tab bar, a
 * bottom ad slot, a night-mode toggle and a status-bar strip. The grid is fed by a
 * BookshelfItemAdapter whose header holds a pull-down sign-in panel, a recent-books strip and a
 * background image loaded from the web. refreshView schedules a single pending refresh before the
 * next draw. That refresh rebinds the adapter from BookshelfFeature, resizes the grid's bottom
 * padding after layout and then snaps the scroll position. Scrolling, touch handling and refreshes
 * keep the viewport either at 0 (panel open) or at or beyond pullDownViewFullCoveredOffset (panel
 * hidden under the tab bar). Drags, merges and pull-outs go through the adapter into Bookshelf,
 * and shared-service listeners are added in onAttachedToWindow and removed in
 * onDetachedFromWindow.
 */
package com.evlerio.reader.ui.bookshelf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.evlerio.core.app.ManagedContext;
import com.evlerio.core.app.ManagedContextBase;
import com.evlerio.core.ui.HatGridView;
import com.evlerio.core.ui.Scrollable;
import com.evlerio.core.ui.UiUtils;
import com.evlerio.reader.PrivacyManager;
import com.evlerio.reader.ReaderEnv;
import com.evlerio.reader.ReaderFeature;
import com.evlerio.reader.common.webservices.WebQueryResult;
import com.evlerio.reader.common.webservices.WebSession;
import com.evlerio.reader.domain.account.prefs.PersonalPrefs;
import com.evlerio.reader.domain.account.prefs.PersonalPrefsInterface;
import com.evlerio.reader.domain.ad.AdFetchedListener;
import com.evlerio.reader.domain.ad.MimoAdManager;
import com.evlerio.reader.domain.bookshelf.Book;
import com.evlerio.reader.domain.bookshelf.BookCategory;
import com.evlerio.reader.domain.bookshelf.Bookshelf;
import com.evlerio.reader.domain.bookshelf.BookshelfItem;
import com.evlerio.reader.domain.bookshelf.DeleteBookListener;
import com.evlerio.reader.domain.bookshelf.LocalBookshelf;
import com.evlerio.reader.domain.bookshelf.SignInManager;
import com.evlerio.reader.domain.statistics.DkReporter;
import com.evlerio.reader.domain.store.DkPersonalCenterService;
import com.evlerio.reader.domain.store.DkSessionConfig;
import com.evlerio.reader.domain.store.DkSignInReward;
import com.evlerio.reader.statistic.UmengManager;
import com.evlerio.reader.ui.ThemeFeature;
import com.evlerio.reader.ui.bookshelf.ad.BookshelfAdEarlyAccess;
import com.evlerio.reader.ui.general.SearchFeature;
import com.evlerio.reader.ui.personal.MyReadingStatisticsContext;
import com.evlerio.reader.ui.reading.ad.AdProviderFactory;
import com.evlerio.reader.ui.reading.ad.BaseAdProvider;
import com.evlerio.readercore.R;

import java.text.DecimalFormat;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The listener interfaces implemented here receive callbacks from the bookshelf, sign-in,
 * preferences, ad and privacy services registered on attach, and from BookshelfFeatureV4, whose
 * selection listener is registered in the constructor.
 */
public class AllBooksView extends FrameLayout implements BookshelfFeatureV4.OnSelectListener, LocalBookshelf.OnBookshelfRefreshListener, Draggable, SignInManager.SignInListener, PersonalPrefsInterface.PurchasedListener, PersonalPrefsInterface.OnUserShowSignInPanelListener, AdFetchedListener, PrivacyManager.PrivacyAgreedListener {
    /**
     * Non-null only while a refresh is scheduled but has not yet run. refreshView creates one only
     * when this is null, so repeated calls before a draw collapse into a single rebind, and the
     * callable clears this field as its first step.
     */
    private Callable<Boolean> mPendingRefresh;
    protected BookshelfFeature mBookshelfFeature;
    protected BookshelfFeatureV4 mShelfFeature;
    protected ReaderFeature mReaderFeature;
    /**
     * Set on touch-down when the viewport sits exactly at the fully covered offset, meaning the
     * gesture started with the panel hidden. When scrolling goes idle this lets a pull past the
     * halfway point snap the panel fully open.
     */
    private boolean mBecomeShowPanel;
    /**
     * Built once in the constructor and shared with the adapter. The scroll listener also uses it
     * to mark the first grid cell's ad as shown.
     */
    private final BaseAdProvider mAdFactory;
    private MyReadingStatisticsContext mReadingStatisticsContext;

    /**
     * Created lazily by initClassicRecentBooksIfUninit and null until then, which is why every use
     * checks for null.
     */
    private RecentlyReadingView mRecentlyReadingView;


    public void setHeaderViewEnable(boolean enable) {
        if (mRecentlyReadingView != null) {
            mRecentlyReadingView.setEnabled(enable);
        }
    }

    public int[] getVisibleItemIndices() {
        return mHatGridView.getVisibleItemIndices();
    }

    public int[] getVisibleItemIndices(Rect _r) {
        return mHatGridView.hitTestVisibleItems(_r);
    }

    /**
     * Converts the grid-local cell rectangle to screen coordinates, so callers can compare it with
     * raw touch positions or with getContentBounds.
     */
    public Rect getItemBounds(int _i) {
        Rect r = mHatGridView.getItemBounds(_i);
        UiUtils.transformRectToScreen(r, mHatGridView);
        return r;
    }

    /**
     * Returns the adapter's getSize, while getItem and getItemsCount use the adapter's
     * getItemCount.
     */
    public int getItemCount() {
        return mAdapter.getSize();
    }

    public View[] getItemViews() {
        return mHatGridView.getItemViews();
    }

    public BookshelfItemView getItemView(int _i) {
        View v = mHatGridView.getItemView(_i);
        if (v instanceof BookshelfItemView) {
            return (BookshelfItemView) v;
        }
        return null;
    }

    public View getItemViewAt(int index) {
        return mHatGridView.getItemView(index);
    }

    /**
     * Scans the currently created cell views and compares each cell's item by identity with the
     * adapter's drag item. It returns null when no visible cell holds that item, for example when
     * it is scrolled out of view.
     */
    public BookshelfItemView getDraggingItemView() {
        for (View view : getItemViews()) {
            if (view instanceof BookshelfItemView) {
                BookshelfItemView itemView = (BookshelfItemView) view;
                if (itemView != null && itemView.getItem() == mAdapter.getDragItem()) {
                    return itemView;
                }
            }
        }
        return null;
    }

    /**
     * Out-of-range indices, including negative ones, yield null instead of reaching the adapter.
     */
    public BookshelfItem getItem(int _i) {
        if (_i >= 0 && _i < mAdapter.getItemCount()) {
            return (BookshelfItem) mAdapter.getItem(_i);
        } else {
            return null;
        }
    }

    public void setDraggingItem(BookshelfItem item, boolean isAnimation) {
        mAdapter.setDragItem(item, isAnimation);
    }

    /**
     * Fills the rectangle with the grid's full area, moves its top down past the part of the
     * header that is still visible, and then maps it to screen coordinates. Example: a 1080x1800
     * grid with 300 px of header visible gives a local rectangle of (0, 300, 1080, 1800) before
     * the transform.
     */
    public void getContentBounds(Rect _r) {
        _r.set(0, 0, mHatGridView.getWidth(), mHatGridView.getHeight());
        _r.top += mHatGridView.getHatVisibleHeight();
        UiUtils.transformRectToScreen(_r, mHatGridView);
    }

    public boolean reachesContentTop() {
        return mHatGridView.reachesContentTop();
    }

    public boolean reachesContentBottom() {
        return mHatGridView.reachesContentBottom();
    }

    /**
     * springBack follows the raw scroll, so an offset pushed past the grid's limits is pulled back
     * into range.
     */
    public void scrollContentBy(int _dx, int _dy) {
        mHatGridView.scrollBy(_dx, _dy);
        mHatGridView.springBack();
    }

    /**
     * Adjusts the requested y so that a programmatic scroll never leaves the panel half-shown.
     * Example with the covered offset at 400: from a current top of 500 a target of 100 becomes
     * 400, so the panel stays hidden. From a current top of 200 a target of 100 becomes 0, opening
     * the panel fully, and a target of 600 is used as given.
     */
    public void scrollSmoothlyTo(int _x, int _y, int _millis, Runnable _startAction, Runnable _finishAction) {
        int offset = -1;
        if (mHatGridView.getViewportBounds().top >= pullDownViewFullCoveredOffset()) {
            offset = Math.max(_y, pullDownViewFullCoveredOffset());
        } else if (_y < pullDownViewFullCoveredOffset()) {
            offset = 0;
        } else {
            offset = _y;
        }

        mHatGridView.scrollSmoothlyTo(_x, offset, _millis, _startAction, _finishAction);
    }

    public int getContentScrollY() {
        return mHatGridView.getGridScrollY();
    }

    /**
     * With 3 columns, (index+1)%3 is 1 for indices 0, 3 and 6, which are the first column. With a
     * single column the result is always 0, so this never returns true and isRightEdgeItem always
     * does.
     */
    public boolean isLeftEdgeItem(int _index, BookshelfItemView _v) {
        return ((_index + 1) % mHatGridView.getNumColumns()) == 1;
    }

    /**
     * With 3 columns, (index+1)%3 is 0 for indices 2, 5 and 8, which are the last column.
     */
    public boolean isRightEdgeItem(int _index, BookshelfItemView _v) {
        return ((_index + 1) % mHatGridView.getNumColumns()) == 0;
    }

    public void alterItemPosition(BookshelfItem _item, int _position) {
        mAdapter.alterItemPosition(_item, _position);
    }

    public void mergeItem(BookshelfItem _source, BookshelfItem _target, int _position) {
        mAdapter.mergeItem(_source, _target, _position);
    }

    public void pullout(BookCategory parent, BookshelfItem item) {
        mAdapter.pullout(parent, item);
    }

    /**
     * Runs any scheduled refresh first so that the adapter's index lookup sees current data. An
     * item that is not in the adapter leaves the scroll position unchanged.
     */
    public void requestItemVisible(BookshelfItem _item) {
        performPendingRefresh();
        int index = mAdapter.indexOf(_item);
        if (index < 0) {
            return;
        }
        mHatGridView.requestItemVisible(index);
    }

    /**
     * Returns 0 for every item.
     */
    public int getBookshelfIndex(BookshelfItem book) {
        return 0;
    }

    private void expandCategory(BookCategory category, boolean _immediate) {
        mShelfFeature.expandCategory(category, _immediate, null);
    }

    /**
     * Builds the recent-reading strip only on the first call and inserts it at index 0 of the
     * recent-books container, ahead of that container's other children. Later calls do nothing.
     */
    public void initClassicRecentBooksIfUninit() {
        if (mRecentlyReadingView == null) {
            mRecentlyReadingView = new RecentlyReadingView(getContext(), mBookshelfFeature, new BookcaseView.onItemViewClickListener() {
                public void onItemViewClicked(Book book, View view) {
                    logUiClick();
                    mReaderFeature.openBook(book);
                }

                // A long press asks the feature to remove the book from the recent list. On
                // confirmation the caller's delete listener receives a runnable that redraws the
                // strip. On cancel the cancel action is posted to this view's message queue
                // instead of running inline.
                public void onItemViewLongClicked(final Book book, View view, final BookcaseView.onItemViewDeleteListener listener, final Runnable _cancelAction) {
                    mBookshelfFeature.deleteRecentlyBook(getContext(), book, new DeleteBookListener() {
                        public void onBookDeleteOK(boolean _dismiss) {
                            if (listener != null) {
                                listener.onItemViewDelete(new Runnable() {
                                    public void run() {
                                        mRecentlyReadingView.updateView(false);
                                    }
                                });
                            }
                        }

                        public void onBookDeleteCancel() {
                            if (_cancelAction != null) {
                                post(_cancelAction);
                            }
                        }
                    });
                }
            });
            mRecentlyReadingView.updateView(false);
            mRecentView.addView(mRecentlyReadingView, 0);
        }
    }

    /**
     * Drives snapping and the header fade from the grid's scroll events. The tab view passed in is
     * the one whose background alpha follows the scroll.
     */
    private class BookShelfScrollListener implements Scrollable.OnScrollListener {
        private final View mTabView;

        private BookShelfScrollListener(View tabView) {
            mTabView = tabView;
        }

        /**
         * Acts only when scrolling comes to rest. Example with the covered offset at 400: a rest
         * at y=150 after a gesture that began at 400 is at or below 200, so the grid snaps to 0. A
         * rest at y=250, or any in-between rest after a gesture that began elsewhere, snaps to
         * 400. Resting at 0 notifies the panel that it is shown, and any rest at 0 or at least 400
         * clears the flag.
         */
        public void onScrollStateChanged(Scrollable _view, Scrollable.ScrollState _oldState, Scrollable.ScrollState _newState) {
            int y = _view.getViewportBounds().top;
            if (_newState == Scrollable.ScrollState.IDLE) {
                if (y > 0 && y < pullDownViewFullCoveredOffset()) {
                    if (mBecomeShowPanel && y <= (pullDownViewFullCoveredOffset() / 2)) {
                        _view.scrollSmoothlyTo(0, 0, 300, null, null);
                    } else {
                        _view.scrollSmoothlyTo(0, pullDownViewFullCoveredOffset(), 300, null, null);
                    }
                } else {
                    if (y == 0) {
                        mHeaderPullDownView.onViewShown();
                    }
                    mBecomeShowPanel = false;
                }
                // Whenever index 0 is among the visible cells, that cell's view is reported to the
                // ad provider as shown.
                int[] visibleItemIndices = mHatGridView.getVisibleItemIndices();
                for (int index : visibleItemIndices) {
                    if (index == 0) {
                        mAdFactory.markAdShown(mHatGridView.getItemView(0));
                    }
                }
            }
        }

        /**
         * Programmatic scrolls are ignored, so the fade tracks only the user's finger. The alpha
         * comes from the scroll distance divided by the sign-in view's height. For example, 150 px
         * against a height of 300 gives 0.5 before UiUtils.getModifiedAlpha adjusts it.
         */
        public void onScroll(Scrollable _view, boolean _fromUser) {
            if (!_fromUser) {
                return;
            }

            int scrollY = _view.getViewportBounds().top;
            float alpha = UiUtils.getModifiedAlpha((float) scrollY / (float) mHeaderPullDownView.getSignInView().getHeight());
            mReadStatView.setAlpha(alpha);
            // The background drawable's alpha takes an int from 0 to 255, so the float alpha is
            // scaled by 255.
            mTabView.getBackground().setAlpha((int) (255 * alpha));
            mStatusBarView.setAlpha(alpha);
        }
    }

    /**
     * Reports a UI click tagged "shelf" with the user's tag. It is called before each navigating
     * action on this screen.
     */
    private void logUiClick() {
        DkReporter.get().logUiClick("shelf", PersonalPrefs.get().getUserTag());
    }

    /**
     * INVISIBLE rather than GONE keeps the toggle's layout space when day mode hides it.
     */
    public void refreshNightModeView() {
        if (mReaderFeature.inNightMode()) {
            mNightModeView.setVisibility(VISIBLE);
            mNightModeView.setSelected(true);
        } else {
            mNightModeView.setVisibility(INVISIBLE);
        }
    }

    private final BookshelfItemAdapter mAdapter;
    private final View mHatGridHeaderView;
    private final View mHatGridHeaderPaddingView;
    /**
     * Tab bar height in px: 45dp plus the theme's page-header top padding. It also sets the
     * pull-down panel's top margin and so feeds pullDownViewFullCoveredOffset.
     */
    private final int mHeaderHeight;
    private final View mPurchasedDotView;
    private final View mReadHistoryDotView;
    private final View mMenuView;
    private final View mTypeHintView;
    private final View mReadHistoryTipView;
    private final View mReadStatView;
    private final TextView mReadTime;
    private TextView mReadTimeUnit;

    private final BookshelfPullDownView mHeaderPullDownView;

    private final LinearLayout mRecentView;
    private final ImageView mHeaderBackgroundView;
    private final HatGridBooksView mHatGridView;
    /**
     * The grid's bottom padding as it was right after construction. reSizeGridView never pads
     * below this value and uses it when sizing the empty view.
     */
    private final int mGridPaddingBottom;
    private BookshelfMenuController mBookshelfMenuController;
    private final FrameLayout mBottomAdContainer;
    private final ImageView mNightModeView;
    private final View mStatusBarView;

    /**
     * Height last computed for the empty view in reSizeGridView, at least enough to fill the space
     * below the header.
     */
    private int mEmptyViewHeight = 0;

    /**
     * Order matters here. setAdapter comes only after mHatGridHeaderView and mRecentView are
     * assigned, because the adapter's header callback reads both. The scroll listener and the
     * pull-down view's final visibility are set up last, once every view they touch exists.
     */
    public AllBooksView(ManagedContextBase context, @NonNull BookshelfAdEarlyAccess adEarlyAccess) {
        super((Context) context);
        this.mPendingRefresh = null;

        this.mBookshelfMenuController = null;
        this.mBookshelfFeature = context.queryFeature(BookshelfFeature.class);
        this.mShelfFeature = context.queryFeature(BookshelfFeatureV4.class);
        this.mReaderFeature = context.queryFeature(ReaderFeature.class);
        mAdFactory = new AdProviderFactory().build(PrivacyManager.get(),
                new AllBooksController.BookshelfAdFreeCounter(),
                new AllBooksController.BookshelfInlineItemAdResourceProvider());
        mReadingStatisticsContext = new MyReadingStatisticsContext();

        this.mAdapter = new BookshelfItemAdapter(null, getContext(), "bookshelf", adEarlyAccess, mAdFactory) {
            public View getEmptyView(View convertView, ViewGroup parent) {
                return AllBooksView.this.getEmptyView();
            }

            // Returns the same header view for every section. It also reapplies the rule that the
            // recent-books strip shows only for the Tradition shelf type, the same rule
            // refreshView uses.
            public View getHeaderView(int _section, View _convertView, ViewGroup _parent) {
                if (Bookshelf.get().getBookShelfType() == ReaderEnv.BookShelfType.Tradition) {
                    mRecentView.setVisibility(VISIBLE);
                } else {
                    mRecentView.setVisibility(GONE);
                }
                return mHatGridHeaderView;
            }
        };
        this.mAdapter.setAdapterListener(new BookshelfItemAdapter.DragCellViewAdapterListener() {
            // Uses the bare localized name if no category has it. Otherwise it appends the first
            // free counter: if the base name and "name 1" exist but "name 2" does not, the result
            // is "name 2".
            private String genDefaultCategoryName() {
                String categoryName = getContext().getString(R.string.bookshelf__shared__unrename_category);
                if (Bookshelf.get().getCategoryByName(categoryName) == null) {
                    return categoryName;
                }
                int categoryCount = 1;
                while (Bookshelf.get().getCategoryByName(categoryName + " " + categoryCount) != null) {
                    categoryCount++;
                }
                categoryName = categoryName + " " + categoryCount;
                return categoryName;
            }

            // Only a dragged Book is handled. Dropping it on a category moves it into that
            // category. Dropping it on another book creates a new category at the drop index and
            // moves the target book first and the dragged book second. The runnable then expands
            // the new category immediately once the move completes.
            public void onItemMerged(final List<BookshelfItem> items, Object source, Object dest, int index) {
                final BookCategory newCategory;
                Book[] books = null;
                Runnable runnable = null;
                BookshelfItem sourceItem = (BookshelfItem) source;
                BookshelfItem targetItem = (BookshelfItem) dest;
                if (sourceItem instanceof Book) {
                    if (targetItem instanceof BookCategory) {
                        books = new Book[]{(Book) sourceItem};
                        newCategory = (BookCategory) targetItem;
                    } else if (targetItem instanceof Book) {
                        // Records an analytics event for a group created from the grid.
                        UmengManager.get().onEvent("V2_SHELF_CREATEGROUP", "FromGrid");
                        newCategory = Bookshelf.get().addCategory(index, genDefaultCategoryName());
                        books = new Book[]{(Book) targetItem, (Book) sourceItem};
                        final BookCategory finalNewCategory = newCategory;
                        runnable = new Runnable() {
                            public void run() {
                                expandCategory(finalNewCategory, true);
                            }
                        };
                    } else {
                        newCategory = null;
                    }
                    Bookshelf.get().moveBooks(books, newCategory, runnable);
                }
            }

            // The dragged item is reordered inside the main category at the new index.
            public void onMoving(Object item, int _index) {
                Bookshelf.get().moveItem(Bookshelf.get().getMainCategory(), (BookshelfItem) item, _index);
            }

            // The book is moved back to the main category before empty categories are cleared, so
            // a category emptied by this pull-out is removed in the same step.
            public void onPullout(BookCategory parent, Object item) {
                Bookshelf.get().moveBooks(new Book[]{(Book) item}, Bookshelf.get().getMainCategory());
                Bookshelf.get().clearEmptyCategories();
            }
        });

        setBackgroundColor(getResources().getColor(R.color.general__shared__bookshelf_background));
        this.mHatGridHeaderView = LayoutInflater.from(getContext()).inflate(R.layout.bookshelf__bookshelf_header_view, this, false);
        this.mHatGridHeaderPaddingView = this.mHatGridHeaderView.findViewById(R.id.bookshelf__bookshelf_header_view__padding);
        View mHeaderView = LayoutInflater.from(getContext()).inflate(R.layout.bookshelf__bookshelf_tab_view, this, false);
        View tabView = mHeaderView.findViewById(R.id.bookshelf__bookshelf_tab_view__tab);
        // This top padding is added to the tab bar's height and padding and is also the height of
        // the status-bar strip added at the end of the constructor.
        int top = ManagedContext.of(getContext()).queryFeature(ThemeFeature.class).getTheme().getPageHeaderPaddingTop();
        // Example: at a density of 3, 45dp is 135 px, and with a 72 px top padding the header is
        // 207 px tall.
        this.mHeaderHeight = UiUtils.dip2px(getContext(), 45.0f) + top;
        tabView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, mHeaderHeight));
        tabView.setPadding(0, top, 0, 0);
        tabView.findViewById(R.id.bookshelf__bookshelf_tab_view__search).setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                logUiClick();
                ManagedContext.of(getContext()).queryFeature(SearchFeature.class).gotoSearch("", "", "");
            }
        });
        this.mPurchasedDotView = tabView.findViewById(R.id.bookshelf__bookshelf_tab_view__dot);
        this.mReadHistoryDotView = tabView.findViewById(R.id.bookshelf__bookshelf_tab_view__read_history_dot);
        this.mMenuView = tabView.findViewById(R.id.bookshelf__bookshelf_tab_view__menu);
        this.mMenuView.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // If a hint is showing, its state moves to MENU, and if none is showing it stays
                // NONE. The type hint, the read-history tip and its dot are then hidden either
                // way.
                Bookshelf.get().setBookshelfHintState(Bookshelf.get().getBookshelfHintState() != LocalBookshelf.BookshelfHintState.NONE ? LocalBookshelf.BookshelfHintState.MENU : LocalBookshelf.BookshelfHintState.NONE);
                mTypeHintView.setVisibility(View.INVISIBLE);
                mReadHistoryTipView.setVisibility(View.GONE);
                mReadHistoryDotView.setVisibility(View.GONE);
                // Acts as a toggle. When no menu is active, a new controller is built and its
                // content is padded down to the tab bar's bottom edge in screen y. When a menu is
                // already active, it is asked to detach.
                if (mBookshelfMenuController == null || !mBookshelfMenuController.isActive()) {
                    logUiClick();
                    DkReporter.get().logAutoEvent("bookshelf_menu", "exposure", "bookshelf_menu");
                    mBookshelfMenuController = new BookshelfMenuController(ManagedContext.of(getContext()), new NormalBookshelfMenuProvider());
                    int[] location = new int[]{0, 0};
                    tabView.getLocationOnScreen(location);
                    mBookshelfMenuController.setContentTopPadding(location[1] + tabView.getHeight());
                    mShelfFeature.showMenuFromTop(mBookshelfMenuController);
                } else {
                    mBookshelfMenuController.requestDetach();
                }
            }
        });
        this.mTypeHintView = mHeaderView.findViewById(R.id.bookshelf__bookshelf_tab_view__type_hint);
        mReadHistoryTipView = mHeaderView.findViewById(R.id.bookshelf__bookshelf_tab_view__read_history_tip);

        this.mReadStatView = tabView.findViewById(R.id.bookshelf__bookshelf_tab_view__read_time_view);
        this.mReadTime = (TextView) tabView.findViewById(R.id.bookshelf__bookshelf_tab_view__read_time);
        this.mReadTimeUnit = (TextView) tabView.findViewById(R.id.bookshelf__bookshelf_tab_view__read_unit);

        this.mHeaderPullDownView = (BookshelfPullDownView) this.mHatGridHeaderView.findViewById(R.id.bookshelf__bookshelf_header_view__sign_in);

        this.mRecentView = (LinearLayout) this.mHatGridHeaderView.findViewById(R.id.bookshelf__bookshelf_header_view__recent_books);
        this.mHeaderBackgroundView = (ImageView) this.mHatGridHeaderView.findViewById(R.id.bookshelf__bookshelf_header_view__background);

        // Grid subclass that adds three pull-down panel behaviours: thumb margins reapplied on
        // layout, a scroll floor, and drag resistance.
        mHatGridView = new HatGridBooksView(getContext()) {
            protected void onLayout(boolean changed, int l, int t, int r, int b) {
                super.onLayout(changed, l, t, r, b);
                // Thumb margins are reapplied after every layout pass.
                setVerticalThumbMargin(getVerticalThumbMarginLeft(), getVerticalThumbMarginTop(), getVerticalThumbMarginRight(), getVerticalThumbMarginBottom());
            }

            // While the viewport is below the covered offset, the minimum scroll is raised to that
            // offset, so a drag in the content cannot reveal the panel. A touch-down at or above
            // the offset lowers the minimum to 0 and records whether the gesture starts exactly at
            // the covered position.
            protected void onScrollerTouchEvent(MotionEvent _e) {
                super.onScrollerTouchEvent(_e);
                int top = mHatGridView.getViewportBounds().top;
                if (top > pullDownViewFullCoveredOffset()) {
                    mHatGridView.setMinScrollY(pullDownViewFullCoveredOffset());
                    return;
                } else if (_e.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    mBecomeShowPanel = top == pullDownViewFullCoveredOffset();
                    mHatGridView.setMinScrollY(0);
                }
            }

            // While the panel is partly visible and the finger moves down, the movement is damped
            // by 2.5. For example, a 25 px finger move scrolls only 10 px.
            protected void onAdjustDrag(PointF _displacement) {
                super.onAdjustDrag(_displacement);
                int view = mHatGridView.getViewportBounds().top;
                if (view < pullDownViewFullCoveredOffset() && _displacement.y > 0.0f) {
                    _displacement.y /= 2.5f;
                }
            }
        };
        this.mHeaderPullDownView.setBookshelfView(this.mHatGridView);
        this.mHeaderPullDownView.setBookshelfFeature(this.mShelfFeature);
        // The grid's top padding is zeroed and its left, right and bottom padding are kept, so the
        // header starts flush with the top of the grid.
        this.mHatGridView.setGridPadding(this.mHatGridView.getGridPaddingLeft(), 0, this.mHatGridView.getGridPaddingRight(), this.mHatGridView.getGridPaddingBottom());
        this.mHatGridView.setHeaderFramePadding(0, 0, 0, 0);
        this.mGridPaddingBottom = this.mHatGridView.getGridPaddingBottom();
        this.mHatGridView.setAdapter(this.mAdapter);
        this.mHatGridView.setSeekEnabled(true);
        this.mHatGridView.setVerticalSeekDrawable(getResources().getDrawable(R.drawable.general__shared__thumb_seek_vert));
        // Preview extents are a quarter of the screen height at the top and at the bottom. On a
        // 2400 px tall screen each is 600 px.
        this.mHatGridView.setPreviewExtents(0, ((int) (((float) getResources().getDisplayMetrics().heightPixels) / 4.0f)), 0, ((int) (((float) getResources().getDisplayMetrics().heightPixels) / 4.0f)));
        this.mHatGridView.setOnItemClickListener(new HatGridView.OnItemClickListener() {
            // In select mode, tapping a book toggles its selection while tapping a category still
            // expands it. Outside select mode, a book opens in the reader. An item that is neither
            // a book nor a category is ignored.
            public void onItemClick(HatGridView _sender, View _v, int _position) {
                BookshelfItem item = (BookshelfItem) mAdapter.getItem(_position);
                if (mShelfFeature.getInSelectMode()) {
                    if (item.isBook()) {
                        if (mShelfFeature.isItemSelected(item)) {
                            mShelfFeature.deselectItems(item);
                        } else {
                            mShelfFeature.selectItems(item);
                        }
                    } else if (item.isCategory()) {
                        expandCategory((BookCategory) item, false);
                    }
                } else if (item.isBook()) {
                    logUiClick();
                    mReaderFeature.openBook((Book) item);
                } else if (item.isCategory()) {
                    expandCategory((BookCategory) item, false);
                }
            }
        });

        // The order of addView calls sets the drawing order: the grid is at the bottom, then the
        // tab bar, the bottom ad slot and the night toggle, with the status-bar strip on top.
        addView(this.mHatGridView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) this.mHeaderPullDownView.getLayoutParams();
        // The panel starts 11dp above the tab bar's bottom edge. This margin is also an input to
        // pullDownViewFullCoveredOffset.
        layoutParams.topMargin = this.mHeaderHeight - UiUtils.dip2px(getContext(), 11.0f);
        this.mHeaderPullDownView.setLayoutParams(layoutParams);


        addView(mHeaderView);

        mBottomAdContainer = (FrameLayout) LayoutInflater.from(getContext()).inflate(R.layout.bookshelf__bottom_ad_cotainer, this, false);
        mBottomAdContainer.setVisibility(GONE);
        addView(mBottomAdContainer);

        this.mNightModeView = (ImageView) LayoutInflater.from(getContext()).inflate(R.layout.bookshelf__nightmode_view, this, false);
        mNightModeView.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                ReaderFeature feature = ManagedContext.of(getContext()).queryFeature(ReaderFeature.class);
                feature.switchNightMode(!feature.inNightMode(), true);
                refreshNightModeView();
            }
        });

        refreshNightModeView();
        addView(this.mNightModeView);

        // The status strip, the reading-time view and the tab background start fully transparent.
        // BookShelfScrollListener fades them in as the user scrolls.
        this.mStatusBarView = new View(getContext());
        this.mStatusBarView.setBackgroundResource(R.color.general__shared__bookshelf_background);
        this.mStatusBarView.setAlpha(0.0f);
        this.mReadStatView.setAlpha(0.0f);
        tabView.setBackgroundResource(R.color.general__shared__bookshelf_background);
        tabView.getBackground().setAlpha(0);

        addView(this.mStatusBarView, new LayoutParams(LayoutParams.MATCH_PARENT, top));
        this.mHatGridView.setOnScrollListener(new BookShelfScrollListener(tabView));
        this.mShelfFeature.addOnSelectListener(this);
        // The panel stays invisible if the user turned it off or if it has nothing to show. The
        // first pending refresh that lays it out makes it visible and, unless it should be shown,
        // scrolls it out of view.
        if (!PersonalPrefs.get().getIsUserShowSignInPanel() || !this.mHeaderPullDownView.refreshView()) {
            this.mHeaderPullDownView.setVisibility(INVISIBLE);
        }
    }

    /**
     * Runs the scheduled refresh now rather than waiting for the next draw. Any exception it
     * throws is discarded, and because the callable nulls the field itself, the later pre-draw
     * call becomes a no-op.
     */
    public void performPendingRefresh() {
        if (this.mPendingRefresh != null) {
            try {
                this.mPendingRefresh.call();
            } catch (Throwable th) {
            }
        }
    }

    /**
     * Scroll distance at which the panel is fully behind the tab bar. Example: a 500 px panel, a
     * 207 px header and a 174 px top margin give 500 - 207 + 174 = 467. Before the panel has been
     * laid out its height is 0, so with the constructor's margin the result is -11dp in px.
     */
    private int pullDownViewFullCoveredOffset() {

        return (this.mHeaderPullDownView.getHeight() - this.mHeaderHeight) + ((RelativeLayout.LayoutParams) this.mHeaderPullDownView.getLayoutParams()).topMargin;
    }

    private void refreshPurchasedDot() {
        this.mPurchasedDotView.setVisibility(PersonalPrefs.get().getShowPurchasedDot() ? VISIBLE : INVISIBLE);
    }

    /**
     * The tip appears at most once per preference flag, because the flag is cleared when it is
     * shown. It is suppressed while the type hint is visible or while read history is empty.
     */
    private void refreshReadHistoryTip() {
        if (mTypeHintView.getVisibility() == VISIBLE || Bookshelf.get().isReadHistoryEmpty()) {
            mReadHistoryDotView.setVisibility(View.GONE);
            mReadHistoryTipView.setVisibility(View.GONE);
        } else if (PersonalPrefs.get().getShowReadHistoryTips()) {
            PersonalPrefs.get().setShowReadHistoryTips(false);
            mReadHistoryDotView.setVisibility(View.VISIBLE);
            mReadHistoryTipView.setVisibility(View.VISIBLE);
        } else {
            mReadHistoryDotView.setVisibility(View.GONE);
            mReadHistoryTipView.setVisibility(View.GONE);
        }
    }

    /**
     * Updates the hint, the recent-books strip, the grid type and the reading-time label right
     * away. The grid rebind and scroll snap are deferred to a single pre-draw callback.
     */
    public void refreshView() {
        if (Bookshelf.get().getBookshelfHintState() == LocalBookshelf.BookshelfHintState.ALL) {
            mTypeHintView.setVisibility(View.VISIBLE);
        } else {
            mTypeHintView.setVisibility(View.INVISIBLE);
        }
        if (Bookshelf.get().getBookShelfType() == ReaderEnv.BookShelfType.Tradition) {
            mRecentView.setVisibility(VISIBLE);
        } else {
            mRecentView.setVisibility(GONE);
        }
        // List mode gets no gap above the grid, and every other mode gets a 10dp minimum gap.
        int minHeight = Bookshelf.get().isListBookshelf() ? 0 : UiUtils.dip2px(getContext(), 10);
        mHatGridHeaderPaddingView.setMinimumHeight(minHeight);
        mHatGridView.setBookshelfType(Bookshelf.get().getBookShelfType());

        final long readingTime = mReadingStatisticsContext.getTotalReadingTime();
        // The total is treated as seconds and divided by 3600. Above 10000 hours it is shown in
        // units of ten thousand with up to two decimals: 12345 hours shows "1.23". Exactly 10000
        // hours is not above the threshold and shows "10000".
        final long hour = readingTime / 60 / 60;
        final int hourCount = (int) hour;
        if (hourCount > 10000) {
            final DecimalFormat df = new DecimalFormat("0.##");
            mReadTime.setText(df.format(hourCount / 10000.0f));
            mReadTimeUnit.setText(R.string.bookshelf__sign_in_view__ten_thousand_hour);
        } else {
            mReadTime.setText(String.valueOf(hour));
            mReadTimeUnit.setText(R.string.bookshelf__sign_in_view__hour);
        }


        // The scroll position is captured before the rebind, so the later snap decides from where
        // the user was rather than from a position the rebind may have changed.
        mTargetScrollY = mHatGridView.getViewportBounds().top;
        if (this.mPendingRefresh == null) {
            this.mPendingRefresh = new Callable<Boolean>() {
                public Boolean call() {
                    // Skips the work if this callable is no longer the scheduled one, for example
                    // after performPendingRefresh has already run it.
                    if (mPendingRefresh != this) {
                        return Boolean.valueOf(true);
                    }
                    mPendingRefresh = null;

                    boolean needShowPanel = false;

                    // Without a window there is nothing to lay out. The field is already cleared,
                    // so the next refreshView schedules a fresh attempt.
                    if (getWindowToken() == null) {
                        return Boolean.valueOf(true);
                    }

                    mAdapter.reBindData(mBookshelfFeature.getBookshelfItems());

                    if (mRecentlyReadingView != null) {
                        mRecentlyReadingView.updateView(false);
                    }

                    // The panel should stay in view only if its content refreshed successfully and
                    // the user has it enabled.
                    needShowPanel = !mHeaderPullDownView.refreshView() || !PersonalPrefs.get().getIsUserShowSignInPanel() ? false : true;


                    final boolean finalNeedShowPanel = needShowPanel;
                    UiUtils.runAfterLayout(mHatGridView, new Runnable() {
                        public void run() {
                            reSizeGridView(new Runnable() {
                                @Override
                                public void run() {
                                    // The first time the panel is revealed, a panel that should
                                    // not show is scrolled instantly (0 ms) to the covered offset.
                                    // That offset becomes the target, and the usual snap is
                                    // skipped.
                                    if (mHeaderPullDownView.getVisibility() == INVISIBLE) {
                                        mHeaderPullDownView.setVisibility(View.VISIBLE);

                                        if (!finalNeedShowPanel) {
                                            mHatGridView.scrollSmoothlyTo(0, pullDownViewFullCoveredOffset(), 0, null, null);
                                            mTargetScrollY = pullDownViewFullCoveredOffset();
                                            return;
                                        }
                                    }
                                    // Example with the covered offset at 400: a saved top of 150
                                    // snaps to 0, 300 snaps to 400, and 800 is kept as it is.
                                    if (mTargetScrollY < pullDownViewFullCoveredOffset() / 2) {
                                        mHatGridView.scrollSmoothlyTo(0, 0, 0, null, null);
                                    } else if (mTargetScrollY < pullDownViewFullCoveredOffset()) {
                                        mHatGridView.scrollSmoothlyTo(0, pullDownViewFullCoveredOffset(), 0, null, null);
                                    } else {
                                        mHatGridView.scrollSmoothlyTo(0, mTargetScrollY, 0, null, null);
                                    }
                                }
                            });
                        }
                    });

                    return false;
                }
            };
            // The callable runs from a pre-draw hook, and invalidate makes sure a draw pass
            // follows even when nothing else changed.
            UiUtils.callPreDraw(this, this.mPendingRefresh);
            invalidate();
        }
        // Visible items are reported on every call, including calls that found a refresh already
        // scheduled.
        mHatGridView.reportVisibleItems();
    }

    private int mTargetScrollY;

    /**
     * Sets the grid's bottom padding so that the content minus the covered offset reaches exactly
     * the view height. The user can then always scroll far enough to hide the panel, even with few
     * books. The callback runs only after the final layout.
     */
    private void reSizeGridView(Runnable runnable) {
        int footViewHeight = this.mHatGridView.getGridPaddingBottom();
        int currentHeight = getHeight();
        int targetHeight = this.mHatGridView.getContentHeight();

        if (this.mEmptyView != null) {
            this.mEmptyView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            // The empty view takes whichever is larger: the space left below the header minus the
            // base padding, or its own measured height.
            mEmptyViewHeight = Math.max(getHeight() - this.mHatGridHeaderView.getMeasuredHeight() - this.mGridPaddingBottom, this.mEmptyView.getMeasuredHeight());

            // While the shelf is empty and the empty view's height is wrong, it is resized and
            // this method reruns after layout. The recursion ends once the laid-out height
            // matches.
            if (mAdapter.getItemCount() == 0 && this.mEmptyView.getHeight() != mEmptyViewHeight) {
                this.mEmptyView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, mEmptyViewHeight));
                this.mEmptyView.requestLayout();
                UiUtils.runAfterLayout(this.mHatGridView, new Runnable() {
                    @Override
                    public void run() {
                        reSizeGridView(runnable);
                    }
                });
                return;
            }
        }

        // Example with a view height of 1800, a covered offset of 400 and a current padding of
        // 100. Content of 1000 is short (1000 - 400 < 1800), so the padding grows to 1800 - 1000 +
        // 400 + 100 = 1300. Content of 3000 is long, so a 1300 padding shrinks to 1300 - 3000 +
        // 400 + 1800 = 500. In both cases the padding is floored at the base value.
        if (targetHeight - pullDownViewFullCoveredOffset() < currentHeight) {
            footViewHeight = Math.max(this.mGridPaddingBottom, ((currentHeight - targetHeight) + pullDownViewFullCoveredOffset()) + this.mHatGridView.getGridPaddingBottom());
        } else if (targetHeight - pullDownViewFullCoveredOffset() > currentHeight) {
            footViewHeight = Math.max(this.mGridPaddingBottom, (this.mHatGridView.getGridPaddingBottom() - targetHeight) + pullDownViewFullCoveredOffset() + currentHeight);
        }
        // Padding is set only when it changes, which avoids an extra layout pass.
        if (footViewHeight != this.mHatGridView.getGridPaddingBottom()) {
            this.mHatGridView.setGridPadding(this.mHatGridView.getGridPaddingLeft(), 0, this.mHatGridView.getGridPaddingRight(), footViewHeight);
            this.mHatGridView.setHeaderFramePadding(0, 0, 0, 0);
        }
        UiUtils.runAfterLayout(this.mHatGridView, runnable);
    }

    /**
     * If the synced list matches what the adapter already holds, nothing changes. Otherwise cell
     * animation is switched on just for this rebind and switched off again afterwards.
     */
    public void refreshViewAfterSyncCloud() {
        List<BookshelfItem> items = mBookshelfFeature.getBookshelfItems();
        if (mAdapter.isSameItems(items)) {
            return;
        }
        mAdapter.setAnimateItemView(mHatGridView.getNumColumns(), true);
        mAdapter.reBindData(items);
        mAdapter.setAnimateItemView(mHatGridView.getNumColumns(), false);
    }

    public int getItemsCount() {
        return mAdapter.getItemCount();
    }

    public HatGridView getContentView() {
        return mHatGridView;
    }

    /**
     * The rebind is deferred until the feature's sync lock is released.
     */
    public void onOk() {
        mBookshelfFeature.runAfterSyncUnLocked(new Runnable() {
            public void run() {
                refreshViewAfterSyncCloud();
            }
        });
    }

    /**
     * Entering or leaving select mode redraws every cell so that the selection marks appear or
     * disappear.
     */
    public void onSelectModeChanged(BookshelfFeatureV4 feature, boolean enabled) {
        this.mAdapter.notifyItemsModified(0, this.mAdapter.getItemCount());
    }

    /**
     * While a category is expanded, only that category's cell is redrawn. Otherwise every cell is
     * redrawn.
     */
    public void onSelectItems(BookshelfFeatureV4 feature, List<BookshelfItem> items) {
        BookCategory category = this.mShelfFeature.getExpandedCategory();
        if (category != null) {
            this.mAdapter.notifyItemModified(category);
        } else {
            this.mAdapter.notifyItemsModified(0, this.mAdapter.getItemCount());
        }
    }

    /**
     * Uses the same scoping as onSelectItems.
     */
    public void onDeselectItems(BookshelfFeatureV4 feature, List<BookshelfItem> items) {
        BookCategory category = this.mShelfFeature.getExpandedCategory();
        if (category != null) {
            this.mAdapter.notifyItemModified(category);
        } else {
            this.mAdapter.notifyItemsModified(0, this.mAdapter.getItemCount());
        }
    }

    /**
     * Each time the view becomes visible, the shelf and the purchased dot are refreshed.
     */
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        if (visibility == View.VISIBLE) {
            refreshView();
            refreshPurchasedDot();
        }
    }

    /**
     * Each listener added here is removed in onDetachedFromWindow, using the same string key for
     * the ad listener. The header background is fetched again on every attach, and if the view is
     * hidden the refresh waits for onVisibilityChanged.
     */
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        Bookshelf.get().addBookshelfRefreshListener(this);
        SignInManager.get().addListener(this);
        PersonalPrefs.get().addPurchasedListener(this);
        PersonalPrefs.get().addUserShowSignInPanelListener(this);
        MimoAdManager.get().addOnAdFetchedListener("1.45.a.3", this);
        PrivacyManager.get().addOnPrivacyAgreedListener(this);
        getBookshelfHeaderBackground();
        if (getVisibility() == View.VISIBLE) {
            refreshPurchasedDot();
            refreshView();
        }

    }

    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        Bookshelf.get().removeBookshelfRefreshListener(this);
        SignInManager.get().removeListener(this);
        PersonalPrefs.get().removePurchasedListener(this);
        PersonalPrefs.get().removeUserShowSignInPanelListener(this);
        MimoAdManager.get().removeOnAdFetchedListener("1.45.a.3", this);
        PrivacyManager.get().removeOnPrivacyAgreedListener(this);
        // Any bookshelf hint is reset when the view leaves the window.
        Bookshelf.get().setBookshelfHintState(LocalBookshelf.BookshelfHintState.NONE);
    }

    /**
     * Built once and wrapped in a FrameLayout, so reSizeGridView can set the wrapper's height
     * without touching the inflated layout. Its button navigates to the in-app store route.
     */
    protected View getEmptyView() {
        if (this.mEmptyView == null) {
            mEmptyView = new FrameLayout(getContext());
            this.mEmptyView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            View view = LayoutInflater.from(getContext()).inflate(R.layout.bookshelf__empty_view, (ViewGroup) this.mEmptyView, false);
            ((FrameLayout) this.mEmptyView).addView(view);
            view.findViewById(R.id.bookshelf__empty_view__go_to_store).setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    logUiClick();
                    ManagedContext.of(getContext()).queryFeature(ReaderFeature.class).navigate("evlerio-reader://store", null, false, null);
                }
            });
        }
        return this.mEmptyView;
    }

    private View mEmptyView;

    public void onFailed(String msg) {
    }

    public void onStarted() {
    }

    /**
     * Marks the view active, which lets onAdFetched rebind, and tells the panel it is active and
     * shown before the adapter and the read-history tip are refreshed.
     */
    public void onActive() {
        this.mIsActive = true;
        this.mHeaderPullDownView.setActive(true);
        this.mHeaderPullDownView.onViewShown();
        this.mAdapter.notifyActive(this.mBookshelfFeature.getBookshelfItems());
        refreshReadHistoryTip();
    }

    public void onDeactive() {
        this.mIsActive = false;
        // The current time in milliseconds is stored when the panel is fully hidden at
        // deactivation, and 0 is stored otherwise.
        if (this.mHatGridView.getGridScrollY() >= pullDownViewFullCoveredOffset()) {
            ReaderEnv.get().setLastHideBookshelfPullDownDay(System.currentTimeMillis());
        } else {
            ReaderEnv.get().setLastHideBookshelfPullDownDay(0);
        }
        this.mHeaderPullDownView.setActive(false);
    }

    public void onSignInSucceed(boolean[] signInArray, int newAddScore, List<DkSignInReward> rewards, boolean isAutoSignIn, boolean fromCache, boolean allSigned) {
    }

    public void onRefreshSignInView(boolean fromCache) {
        refreshView();
    }

    public void onPurchasedDotVisibilityChange(boolean visibility) {
        refreshPurchasedDot();
    }

    private boolean mIsActive = false;

    /**
     * Captures the scroll position and the preference now and acts after the next layout. Turning
     * the panel off while it is partly visible hides it instantly. Turning it on scrolls it fully
     * open only if the stored last-hide value differs from the current local day count and the
     * viewport is not past the covered offset.
     */
    public void OnUserShowSignInPanel() {
        final int scrollY = this.mHatGridView.getViewportBounds().top;
        final boolean showPanel = PersonalPrefs.get().getIsUserShowSignInPanel();
        UiUtils.runAfterLayout(this.mHatGridView, new Runnable() {
            public void run() {
                if (!showPanel && scrollY < pullDownViewFullCoveredOffset()) {
                    mHatGridView.scrollSmoothlyTo(0, pullDownViewFullCoveredOffset(), 0, null, null);
                } else {
                    final boolean shouldShowPanel = showPanel && ((long) PersonalPrefs.localDayCount()) != ReaderEnv.get().getLastHideBookshelfPullDownViewDay() ? true : false;
                    if (scrollY <= pullDownViewFullCoveredOffset() && shouldShowPanel) {
                        // onViewShown is passed as the scroll's start action.
                        mHatGridView.scrollSmoothlyTo(0, 0, 0, new Runnable() {
                            public void run() {
                                mHeaderPullDownView.onViewShown();

                            }
                        }, null);
                    }
                }
            }
        });
    }

    /**
     * Any previous ad view is removed, so the container holds only the newest ad.
     */
    public void showBottomBannerAd(@NonNull View adView) {
        mBottomAdContainer.setVisibility(VISIBLE);
        mBottomAdContainer.removeAllViews();
        mBottomAdContainer.addView(adView);
    }

    public void hideBottomBannerAd() {
        mBottomAdContainer.setVisibility(GONE);
        mBottomAdContainer.removeAllViews();
    }

    /**
     * The container's visibility is what records whether an ad is present.
     */
    public boolean hasBottomBannerAd() {
        return mBottomAdContainer.getVisibility() == VISIBLE;
    }

    /**
     * Ad arrivals are ignored while the bookshelf is inactive.
     */
    public void onAdFetched() {
        if (mIsActive) {
            mAdapter.reBindData(mBookshelfFeature.getBookshelfItems());
        }
    }

    /**
     * Agreeing to privacy terms re-evaluates the read-history tip.
     */
    @Override
    public void onPrivacyAgreed() {
        refreshReadHistoryTip();
    }

    /**
     * Asks the service for the header background. Status 0 means the returned value is loaded with
     * Glide as a bitmap and crossfaded over the current image in 1000 ms. Any other status, or a
     * failed session, leaves the existing image unchanged.
     */
    private void getBookshelfHeaderBackground() {
        new WebSession(DkSessionConfig.VALUE) {
            WebQueryResult<String> mPicResult = new WebQueryResult<>();

            protected void onSessionTry() throws Exception {
                this.mPicResult = new DkPersonalCenterService(this, null).getBookshelfHeaderBackground();
            }

            protected void onSessionSucceeded() {
                if (this.mPicResult.mStatusCode == 0) {
                    Glide.with(AllBooksView.this.getContext().getApplicationContext()).load(this.mPicResult.mValue).asBitmap().into(new SimpleTarget<Bitmap>() {
                        public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                            // The current frame of the existing drawable becomes the first layer,
                            // so the transition fades from what is on screen to the new bitmap.
                            Drawable holder = mHeaderBackgroundView.getDrawable().getCurrent();
                            TransitionDrawable drawable = new TransitionDrawable(new Drawable[]{holder, new BitmapDrawable(getResources(), resource)});
                            mHeaderBackgroundView.setImageDrawable(drawable);
                            drawable.startTransition(1000);
                        }
                    });
                }
            }

            protected void onSessionFailed() {
            }
        }.open();
    }
}
