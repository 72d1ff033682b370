/*
 * Shows the user's purchased books as a list with three sort orders (time, name, group), a search
 * mode, and a bottom bar with gift and subscription entries. Each sort order has its own adapter
 * from newPurchasedBookListAdapter, paired with a matching ordered presenter; showList switches
 * the active adapter and records the sort type on the feature. Loading starts in doRefreshItems,
 * which runs the book and fiction loads side by side behind two flags on the adapter.
 * asyncUpdateListView continues only once both flags are clear: it splits the data into total,
 * update and gift lists on a pooled thread, then hands them to the presenter on the main thread.
 * Search filters the active adapter's total list into the search adapter.
 */
package com.evlerio.reader.ui.personal;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evlerio.core.app.ManagedContext;
import com.evlerio.core.sys.MainThread;
import com.evlerio.core.sys.PooledThread;
import com.evlerio.core.ui.HatGridView;
import com.evlerio.core.ui.PullDownRefreshBaseView;
import com.evlerio.core.ui.Scrollable;
import com.evlerio.reader.ReaderFeature;
import com.evlerio.reader.common.async.callback.AsyncOperationCallback;
import com.evlerio.reader.domain.account.AccountManager;
import com.evlerio.reader.domain.account.AccountType;
import com.evlerio.reader.domain.bookshelf.Book;
import com.evlerio.reader.domain.bookshelf.BookLimitType;
import com.evlerio.reader.domain.bookshelf.BookState;
import com.evlerio.reader.domain.bookshelf.Bookshelf;
import com.evlerio.reader.domain.cloud.DkCloudPurchasedBook;
import com.evlerio.reader.domain.cloud.DkCloudPurchasedFiction;
import com.evlerio.reader.domain.cloud.DkCloudStoreBook;
import com.evlerio.reader.domain.cloud.DkUserPurchasedBooksManager;
import com.evlerio.reader.domain.cloud.DkUserPurchasedFictionsManager;
import com.evlerio.reader.domain.micloud.CreateFileTaskItem;
import com.evlerio.reader.domain.statistics.auto.processor.AutoLogManager;
import com.evlerio.reader.domain.store.DkServerUriConfig;
import com.evlerio.reader.domain.store.DkStoreBookSourceType;
import com.evlerio.reader.ui.bookshelf.SearchPresenter;
import com.evlerio.reader.ui.bookshelf.Selectable;
import com.evlerio.reader.ui.general.DkWebListView;
import com.evlerio.reader.ui.general.ItemsPresenter;
import com.evlerio.reader.ui.general.expandable.ViewMode;
import com.evlerio.reader.ui.general.web.StorePageController;
import com.evlerio.readercore.R;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

class PurchasedBooksViewV4 extends WebListBaseView {
    /**
     * One adapter per sort order, indexed 0, 1 and 2 by getAdapterByIndex; a pull-to-refresh on
     * one of them replaces the other two with fresh, unloaded instances.
     */
    private PurchasedBookListAdapter mTimeAdapter;
    private PurchasedBookListAdapter mNameAdapter;
    private PurchasedBookListAdapter mGroupAdapter;
    /**
     * Holds the filtered results while in search mode; it is swapped in as the list's adapter in
     * place of the sort adapter.
     */
    private final SearchPurchasedAdapter mSearchAdapter;
    private final PurchasedBooksFeature mPurchasedBooksContext;
    private final Selectable mSelectable;
    private final PurchasedBookListItemPresenter mItemPresenter;
    /**
     * Translates between tab index (0 time, 1 name, 2 group) and the feature's sort type; every
     * presenter receives it, and the adapters read it to decide group mode.
     */
    private final OrderedPurchasedBookPresenter.SortPresenterListener mListener;
    /**
     * Row of sort tabs set as the list's hat body; hidden during search and disabled while the
     * cloud view is locked.
     */
    private final GroupTitleLayout mGroupTitleView;


    /**
     * Frame for the sort tabs that can block taps on its children depending on state.
     */
    private class GroupTitleLayout extends FrameLayout {

        public GroupTitleLayout(Context context) {
            super(context);
        }

        @Override
        public boolean dispatchTouchEvent(MotionEvent event) {
            // Returning true consumes the event without passing it to the tabs, so the sort order
            // cannot change while this view is disabled or a pull-down refresh is running;
            // otherwise touches dispatch normally.
            return !isEnabled() || mWebListView.getPullRefreshState() == PullDownRefreshBaseView.RefreshState.REFRESHING || super.dispatchTouchEvent(event);
        }
    }

    /**
     * Construction order matters: mItemPresenter and mListener must exist before initAllAdapter,
     * because every presenter is built with them and the adapters read mListener. showList at the
     * end starts the first load.
     */
    public PurchasedBooksViewV4(Context context, final PurchasedBooksFeature storeContext, Selectable selectable) {
        super(context, selectable);

        // The header keeps its purchased title only when there is no user account or the account
        // is empty; for a signed-in user it is removed entirely.
        if (AccountManager.get().getUserAccount() == null || AccountManager.get().getUserAccount().isEmpty()) {//未登录
            mHeaderView.setLeftTitle(getResources().getString(R.string.surfing__shared__purchased));
        } else {
            mHeaderView.setVisibility(View.GONE);
        }

        mSelectable = selectable;
        mSearchAdapter = new SearchPurchasedAdapter(context, selectable) {

            @Override
            public View getEmptyView(View convertView, ViewGroup parent) {
                // With no purchased books at all, search shows the normal list's empty page rather
                // than the search "no results" layout, so the two cases look different.
                if (PurchasedBooksViewV4.this.getNormalAdapter().getItemCount() == 0) {
                    return PurchasedBooksViewV4.this.getNormalAdapter().getEmptyView(convertView, parent);
                }
                convertView = LayoutInflater.from(PurchasedBooksViewV4.this.getContext()).inflate(R.layout.personal__search_empty_view, parent, false);
                return convertView;

            }
        };
        // Only search does real work here; the other callbacks are fixed no-ops or constant
        // returns.
        this.mPresenter = new SearchPresenter() {

            @Override
            public void onResultItemViewClicked(int pos, View view) {
            }

            @Override
            public boolean onResultItemViewLongClicked(int position, View convertView) {
                return false;
            }

            @Override
            public View getResultView(int index, View convertView, ViewGroup container) {
                return null;
            }

            @Override
            public void refreshViewForUploading(HatGridView.GridAdapter gridAdapter, ItemsPresenter itemsManager, CreateFileTaskItem fileItem, boolean isCloudThread) {

            }

            @Override
            public void search(String key) {
                // A null or empty key leaves search mode instead of showing an empty result list.
                if (key == null || key.length() == 0) {
                    exitSearch();
                } else {
                    // Only the active adapter's total list is searched; books in its update and
                    // gift lists are not included.
                    final List<DkCloudStoreBook> books = getPurchaseBookListAdapter().getPurchasedBooks();
                    final List<DkCloudStoreBook> resultBooks = new LinkedList<DkCloudStoreBook>();

                    if (key != null && key.length() > 0) {
                        for (final DkCloudStoreBook book : books) {
                            if (isMatched(book, key)) {
                                resultBooks.add(book);
                            }
                        }
                    }

                    // Results keep the source order, and the key is passed along with them. For
                    // example, the key "ann" matches the title "Anna Karenina" because isMatched
                    // compares in lower case.
                    mSearchAdapter.setData(resultBooks, key);
                    gotoSearch();
                }
            }

            @Override
            public String getHitText() {
                return "";
            }

            @Override
            public int getResultCount() {
                return 0;
            }
        };
        mPurchasedBooksContext = storeContext;

        setBackgroundResource(R.color.general__shared__ffffff);

        // The bottom bar layout is inflated directly into mBottomView; view is the container that
        // holds the gift and subscribe entries.
        View view = LayoutInflater.from(getContext()).inflate(R.layout.bookshelf__purchased_bottom_view, mBottomView);

        final View giftView = view.findViewById(R.id.bookshelf__purchased_view__gift);

        giftView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPurchasedBooksContext.showPersonalGiftController();
            }
        });
        final View aboutView = view.findViewById(R.id.bookshelf__purchased_view__subscribe);

        aboutView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPurchasedBooksContext.showPersonalSubscribeController();
            }
        });


        // Anonymous accounts get no bottom bar. Guest accounts see the bar with only the subscribe
        // entry, because the gift entry and its divider are hidden below.
        if (AccountManager.get().getCurrentAccountType().equals(AccountType.ANONYMOUS))
            view.setVisibility(View.GONE);
        else
            view.setVisibility(View.VISIBLE);

        giftView.setVisibility(AccountManager.get().getCurrentAccountType()
                .equals(AccountType.XIAOMI_GUEST) ? View.GONE : View.VISIBLE);
        view.findViewById(R.id.bookshelf__purchased_view__divider).
                setVisibility(AccountManager.get().getCurrentAccountType()
                        .equals(AccountType.XIAOMI_GUEST) ? View.GONE : View.VISIBLE);

        mItemPresenter = new PurchasedBookListItemPresenter(getContext());

        // Maps tab taps and the stored sort type to one shared index.
        mListener = new OrderedPurchasedBookPresenter.SortPresenterListener() {
            @Override
            public void onPurchasedListIndexChanged(int index) {
                // Tapping the tab that is already active does nothing, so the current list is not
                // reset.
                if (index != getPurchasedListIndex()) {
                    showList(index, false);
                }
            }

            @Override
            public int getPurchasedListIndex() {
                // TIME maps to 0, NAME to 1 and GROUP to 2; any other value falls back to 0, the
                // time order.
                return mPurchasedBooksContext.getPurchasedSortType() == PurchasedSortType.TIME ?
                        0 :
                        mPurchasedBooksContext.getPurchasedSortType() == PurchasedSortType.NAME ?
                                1 :
                                mPurchasedBooksContext.getPurchasedSortType() == PurchasedSortType.GROUP ?
                                        2 : 0;
            }
        };

        // The adapters must exist before setAdapter picks one by the stored index; showList then
        // reselects the same adapter and forces a first refresh.
        initAllAdapter();
        setAdapter(getAdapterByIndex(mListener.getPurchasedListIndex()));
        setSearchAdapter(mSearchAdapter);
        mGroupTitleView = getBooksGroupSortView();
        // The sort tabs become the list's hat body and scroll with the list.
        mWebListView.setHatBodyView(mGroupTitleView);
        showList(mListener.getPurchasedListIndex(), true);
        // Visible rows are reported only once scrolling has settled to IDLE, not on every scroll
        // step.
        mWebListView.setOnScrollListener(new Scrollable.OnScrollListener() {
            @Override
            public void onScrollStateChanged(Scrollable view, Scrollable.ScrollState oldState, Scrollable.ScrollState newState) {
                if (newState == Scrollable.ScrollState.IDLE) {
                    reportVisibleItems();
                }
            }

            @Override
            public void onScroll(Scrollable view, boolean fastScrolling) {
            }
        });
    }

    /**
     * Sends each visible row's view to AutoLogManager; any Throwable is swallowed so that logging
     * can never break scrolling.
     */
    public void reportVisibleItems() {
        try {
            int[] visibleItems = mWebListView.getVisibleItemIndices();
            for (int i : visibleItems) {
                AutoLogManager.get().onView(mWebListView.getItemView(i));
            }
        } catch (Throwable t) {
        }
    }

    /**
     * After a delete, the search results are trimmed in place when search is showing; the normal
     * list is rebuilt from the managers either way.
     */
    public void updateView(List<DkCloudStoreBook> deleteList) {
        if (getAdapter() == mSearchAdapter) {
            mSearchAdapter.removeData(deleteList);
        }
        asyncUpdateListView();
    }

    /**
     * In group sort mode, the rows counted by getPurchasedListCount are left out of the selectable
     * total. For example, 12 items with 10 purchased-list rows count as all selected when 2 are
     * selected.
     */
    @Override
    public boolean isSelectedAll() {
        PurchasedBookListAdapter adapter = getPurchaseBookListAdapter();

        if (getAdapter() == adapter && adapter.isInGroupSortMode()) {
            return adapter.getSelectedCount() == (adapter.getItemCount() - adapter.getPurchasedListCount());
        } else {
            return super.isSelectedAll();
        }
    }

    /**
     * Each adapter is an anonymous subclass that reads its own mTotalList, mUpdateList and
     * mGiftList, and delegates purchased rows to its own presenter.
     */
    private PurchasedBookListAdapter newPurchasedBookListAdapter() {
        return new PurchasedBookListAdapter(getContext()) {

            @Override
            protected void onLoadMoreItems(int page) {
                // Loading more re-runs the fetch without forcing a server query, so cached data is
                // used when the managers hold any.
                doRefreshItems(this, false);
            }

            @Override
            protected boolean onLoadItemUpdates() {
                // Pull-to-refresh throws away the other two sort adapters so they reload when next
                // shown, then reloads this one with a forced server query.
                initAllAdapterExpect(this);
                doRefreshItems(this, true);

                return true;
            }

            // Selects every group except the purchased-list groups in group mode. For example, 5
            // groups with 3 purchased groups select positions 0 and 1, and the third argument is
            // true only for position 1.
            @Override
            public void setSelectAll() {
                int count = getGroupNum();

                if (isInGroupSortMode()) {
                    count -= getPurchasedListGroup();
                }

                for (int pos = 0; pos < count; ++pos) {
                    if (isGroupSupportEdit(pos)) {
                        setIsItemSelected(pos, true, pos == (count - 1));
                    }
                }
            }

            @Override
            protected boolean isGroupSupportEdit(int groupPosition) {
                return true;
            }

            @Override
            protected void onClearAllItems() {
            }

            @Override
            protected DkCloudStoreBook getUpdatedBook(int position) {
                return mUpdateList.get(position);
            }

            @Override
            protected int getUpdateBooksCount() {
                return mUpdateList.size();
            }

            @Override
            protected int getGiftBooksCount() {
                return mGiftList.size();
            }

            @Override
            protected DkCloudStoreBook getGiftBook(int position) {
                return mGiftList.get(position);
            }


            @Override
            protected View getGiftBookView(int position, View convertView, ViewGroup parent) {
                // The gift group comes after the update group when there are updates, so it is
                // group 1; otherwise it is group 0.
                int groupIndex = getUpdateBooksCount() > 0 ? 1 : 0;
                final View itemView = mItemPresenter.getItemView(getGiftBook(position), convertView, parent, getNormalAdapter(), groupIndex, position);

                itemView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // In edit mode a tap toggles the item's selection; otherwise it opens the
                        // book's detail page through the feature.
                        if (getNormalAdapter().getViewMode() == ViewMode.Edit) {
                            onListItemClick(groupIndex, position);
                        } else {
                            ManagedContext.of(getContext()).queryFeature(PurchasedBooksFeature.class)
                                    .showBookDetail(getGiftBook(position));
                        }
                    }
                });

                itemView.setOnLongClickListener(new View.OnLongClickListener() {

                    @Override
                    public boolean onLongClick(View v) {
                        // A long press switches to edit mode with this gift item as the starting
                        // point and consumes the event.
                        gotoEdit(groupIndex, position);
                        return true;
                    }
                });

                return itemView;
            }

            @Override
            protected View getUpdateBookView(int position, View convertView, ViewGroup parent) {
                // Update books always form group 0, which is why 0 is passed as the group index
                // here and in the handlers below.
                final View itemView = mItemPresenter.getItemView(getUpdatedBook(position), convertView, parent, getNormalAdapter(), 0, position);

                itemView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (getNormalAdapter().getViewMode() == ViewMode.Edit) {
                            onListItemClick(0, position);
                        } else {
                            ManagedContext.of(getContext()).queryFeature(PurchasedBooksFeature.class)
                                    .showBookDetail(getUpdatedBook(position));
                        }

                    }
                });

                itemView.setOnLongClickListener(new View.OnLongClickListener() {

                    @Override
                    public boolean onLongClick(View v) {
                        gotoEdit(0, position);
                        return true;
                    }
                });

                return itemView;
            }

            // Returns false as soon as any book in the update list is missing from the shelf or is
            // not UPDATING. An empty update list returns true.
            @Override
            protected boolean isAllBooksUpgrading() {
                for (DkCloudStoreBook book : mUpdateList) {
                    Book b = Bookshelf.get().findBookByUuid(book.getBookUuid());

                    if (b == null || b.getBookState() != BookState.UPDATING) {
                        return false;
                    }
                }

                return true;
            }

            @Override
            protected Object getPurchasedListItem(int position) {
                return mPurchasedBookPresenter.getPurchasedListItem(position);
            }

            @Override
            protected int getPurchasedListGroupSize(int groupIndex) {
                return mPurchasedBookPresenter.getPurchasedListGroupSize(groupIndex);
            }

            @Override
            protected int getPurchasedListGroup() {
                return mPurchasedBookPresenter.getPurchasedListGroup();
            }

            @Override
            protected int getPurchasedListCount() {
                return mPurchasedBookPresenter.getPurchasedListCount();
            }

            @Override
            protected View getPurchasedItemView(int position, View convertView, ViewGroup parent) {
                return mPurchasedBookPresenter.getPurchasedItemView(position, convertView, parent);
            }

            // Group mode is on only when the listener reports index 2; it reads false while
            // mListener is null.
            @Override
            protected boolean isInGroupSortMode() {
                return mListener != null && mListener.getPurchasedListIndex() == 2;
            }

            @Override
            protected View getPurchasedGroupTitleView(int position, View convertView, ViewGroup parent) {
                View view = mPurchasedBookPresenter.getPurchasedGroupTitleView(position, convertView, parent);

                if (view != null) {
                    // The title's top line is shown only when update or gift rows sit above the
                    // grouped purchased rows; otherwise it is made invisible, so it still takes up
                    // layout space.
                    if (getUpdateBooksCount() > 0 || getGiftBooksCount() > 0) {
                        view.findViewById(R.id.bookshelf__purchased_category_title_view__top_line).
                                setVisibility(View.VISIBLE);
                    } else {
                        view.findViewById(R.id.bookshelf__purchased_category_title_view__top_line).
                                setVisibility(View.INVISIBLE);
                    }
                }

                return view;
            }

            @Override
            public View getEmptyView(View convertView, ViewGroup parent) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.bookshelf__shared__empty_view, parent, false);
                return convertView;
            }

            @Override
            protected List<DkCloudStoreBook> getPurchasedBooks() {
                return mTotalList;
            }

            @Override
            protected List<DkCloudStoreBook> getUpgradableBooks() {
                return mUpdateList;
            }

        };
    }

    /**
     * Both flags are set before either load starts, and each chain clears only its own flag on
     * success, failure or cancel. asyncUpdateListView does nothing until both are clear, so the
     * list is rebuilt once after both finish. A call made while either load is running is dropped.
     */
    public void doRefreshItems(final PurchasedBookListAdapter adapter, final boolean reload) {
        if (adapter.mUpdatingBooks || adapter.mUpdatingFictions) {
            return;
        }

        adapter.mUpdatingBooks = true;
        adapter.mUpdatingFictions = true;

        // The first argument is true for every sort type except GROUP.
        DkUserPurchasedBooksManager.get().loadFromCache(mPurchasedBooksContext.getPurchasedSortType() != PurchasedSortType.GROUP,
                new AsyncOperationCallback<Void>() {
                    @Override
                    public void onSucceeded(Void object) {
                        // The server is queried only when a reload is requested or the cache left
                        // the manager empty; otherwise the cached data is used as it is.
                        if (reload || DkUserPurchasedBooksManager.get().isEmpty()) {
                            DkUserPurchasedBooksManager.get().queryBooks(true, false, new AsyncOperationCallback<Void>() {

                                @Override
                                public void onSucceeded(Void object) {
                                    adapter.mUpdatingBooks = false;
                                    asyncUpdateListView(adapter);
                                }

                                @Override
                                public void onFailed(int errorCode, String errorMessage) {
                                    adapter.mUpdatingBooks = false;
                                    asyncUpdateListView(adapter);
                                }

                                @Override
                                public void onCanceled() {
                                    adapter.mUpdatingBooks = false;
                                    asyncUpdateListView(adapter);
                                }
                            });
                        } else {
                            adapter.mUpdatingBooks = false;
                            asyncUpdateListView(adapter);
                        }
                    }

                    @Override
                    public void onFailed(int errorCode, String errorMessage) {
                        adapter.mUpdatingBooks = false;
                        asyncUpdateListView(adapter);
                    }

                    @Override
                    public void onCanceled() {
                        adapter.mUpdatingBooks = false;
                        asyncUpdateListView(adapter);
                    }
                });

        // The fiction chain mirrors the book chain above but clears mUpdatingFictions instead.
        DkUserPurchasedFictionsManager.get().loadFromCache(mPurchasedBooksContext.getPurchasedSortType() != PurchasedSortType.GROUP,
                new AsyncOperationCallback<Void>() {
                    @Override
                    public void onSucceeded(Void object) {
                        if (reload || DkUserPurchasedFictionsManager.get().isEmpty()) {
                            DkUserPurchasedFictionsManager.get().queryFictions(true, false, new AsyncOperationCallback<Void>() {
                                @Override
                                public void onSucceeded(Void object) {
                                    adapter.mUpdatingFictions = false;
                                    asyncUpdateListView(adapter);
                                }

                                @Override
                                public void onFailed(int errorCode, String errorMessage) {
                                    adapter.mUpdatingFictions = false;
                                    asyncUpdateListView(adapter);
                                }

                                @Override
                                public void onCanceled() {
                                    adapter.mUpdatingFictions = false;
                                    asyncUpdateListView(adapter);
                                }
                            });
                        } else {
                            adapter.mUpdatingFictions = false;
                            asyncUpdateListView(adapter);
                        }
                    }

                    @Override
                    public void onFailed(int errorCode, String errorMessage) {
                        adapter.mUpdatingFictions = false;
                        asyncUpdateListView(adapter);
                    }

                    @Override
                    public void onCanceled() {
                        adapter.mUpdatingFictions = false;
                        asyncUpdateListView(adapter);
                    }
                });

    }


    /**
     * Index 0 selects the time adapter and 1 the name adapter; any other value, including
     * out-of-range ones, selects the group adapter.
     */
    private PurchasedBookListAdapter getAdapterByIndex(int index){
        return index == 0 ?
                mTimeAdapter :
                index == 1 ?
                        mNameAdapter :
                        mGroupAdapter;
    }

    public PurchasedBookListAdapter getPurchaseBookListAdapter() {
        return (PurchasedBookListAdapter) getNormalAdapter();
    }

    private void asyncUpdateListView() {
        asyncUpdateListView(getPurchaseBookListAdapter());
    }

    /**
     * Fresh lists are filled off the main thread. The adapter's own lists are replaced only inside
     * the presenter's completion callback, so the adapter never sees partly built lists. The
     * search hint then shows the sum of the three sizes; for example, 20 total, 2 update and 1
     * gift give 23.
     */
    private void asyncUpdateListView(final PurchasedBookListAdapter adapter) {
        if (adapter != null && !adapter.mUpdatingBooks && !adapter.mUpdatingFictions) {
            final LinkedList<DkCloudStoreBook> totalList = new LinkedList<DkCloudStoreBook>();
            final LinkedList<DkCloudStoreBook> updateList = new LinkedList<DkCloudStoreBook>();
            final LinkedList<DkCloudStoreBook> giftList = new LinkedList<DkCloudStoreBook>();

            PooledThread.run(new Runnable() {

                @Override
                public void run() {
                    PurchasedBooksViewV4.this.fillPurchasedBooks(totalList, updateList, giftList);

                    MainThread.runLater(new Runnable() {

                        @Override
                        public void run() {
                            adapter.getPurchasedBookPresent().asyncUpdateListData(totalList, updateList, giftList, new Runnable() {

                                @Override
                                public void run() {
                                    adapter.mTotalList = totalList;
                                    adapter.mUpdateList = updateList;
                                    adapter.mGiftList = giftList;
                                    adapter.notifyLoadingDone(false);
                                    adapter.setIsLoaded(true);

                                    mEditText.setHint(String.format(getContext().getString(R.string.bookshelf__purchased_books_view__search_book_count),
                                            adapter.mTotalList.size() + adapter.mUpdateList.size() + adapter.mGiftList.size()
                                    ));
                                }
                            });
                        }
                    });
                }
            });
        }
    }

    /**
     * Gift-sourced books that are not on the local shelf go to giftList, and every other purchased
     * book goes to totalList. Qualifying shelf books then move their matching entry from totalList
     * to updateList. Fictions are added last, so they never appear in the update or gift lists.
     */
    private void fillPurchasedBooks(LinkedList<DkCloudStoreBook> totalList, LinkedList<DkCloudStoreBook> updateList, LinkedList<DkCloudStoreBook> giftList) {
        // The visible essentials are copied into arrays, so the loops below work on a snapshot of
        // each manager's list.
        DkCloudPurchasedBook[] cloudBooks = DkUserPurchasedBooksManager.get().getVisibleBookEssentials().toArray(new DkCloudPurchasedBook[0]);
        DkCloudPurchasedFiction[] cloudFictions = DkUserPurchasedFictionsManager.get().getVisibleFictionEssentials().toArray(new DkCloudPurchasedFiction[0]);

        for (DkCloudPurchasedBook book : cloudBooks) {
            if (book.getBookSourceType() == DkStoreBookSourceType.GIFT) {
                Book localBook = Bookshelf.get().findBookByUuid(book.getBookUuid());

                if (localBook == null) {
                    giftList.add(book);
                    continue;
                }
            }

            totalList.add(book);
        }

        for (Book book : Bookshelf.get().getAllBooks()) {
            // A shelf book qualifies only if it is non-serial, not CLOUD_ONLY, has no limit, is a
            // store book, has no download task and has a new revision.
            if (!book.isSerial() && book.getBookState() != BookState.CLOUD_ONLY
                    && book.getLimitType() == BookLimitType.NONE && book.isDkStoreBook()
                    && !book.hasDownloadTask() && book.hasNewRevision()) {
                // Only the first entry with the same uuid moves, because of the break; any further
                // duplicates stay in totalList.
                for (ListIterator<DkCloudStoreBook> iter = totalList.listIterator(); iter.hasNext(); ) {
                    DkCloudStoreBook cloudBook = iter.next();
                    if (TextUtils.equals(book.getBookUuid(), cloudBook.getBookUuid())) {
                        iter.remove();
                        updateList.add(cloudBook);
                        break;
                    }
                }
            }
        }
        totalList.addAll(Arrays.asList(cloudFictions));
    }

    /**
     * The sort type is stored before the adapter switch, so mListener reports the new index while
     * the list rebinds.
     */
    private void showList(final int index, final boolean isInitialization) {
        final PurchasedBookListAdapter adapter = getAdapterByIndex(index);

        mPurchasedBooksContext.setPurchasedSortType(
                index == 0 ?
                        PurchasedSortType.TIME :
                        index == 1 ?
                                PurchasedSortType.NAME :
                                index == 2 ?
                                        PurchasedSortType.GROUP : PurchasedSortType.TIME
        );

        setAdapter(adapter);

        // First display forces a refresh. An already loaded adapter is just told loading is done
        // so that it redisplays. An adapter that is still loading is left alone. Any other state
        // starts a refresh.
        if (isInitialization) {
            refreshData(true);
        } else if (adapter.getIsLoaded()) {
            adapter.notifyLoadingDone(false);
        } else if (adapter.getListState() == DkWebListView.ListState.FIRST_LOADING || adapter.getListState() == DkWebListView.ListState.LOADING_MORE ||
                adapter.getListState() == DkWebListView.ListState.LOADING_UPDATES) {
            return;
        } else {
            refreshData(true);
        }
    }

    /**
     * Each adapter is paired with the presenter for its own order; all three share the item
     * presenter, selectable and listener.
     */
    private void initAllAdapter() {
        mTimeAdapter = newPurchasedBookListAdapter();
        mNameAdapter = newPurchasedBookListAdapter();
        mGroupAdapter = newPurchasedBookListAdapter();


        if (mTimeAdapter != null) {
            mTimeAdapter.setPurchasedBookPresent(new TimeOrderedPurchasedBookPresenter(getContext(), mTimeAdapter,
                    mItemPresenter, mSelectable, mListener));
        }
        if (mNameAdapter != null) {
            mNameAdapter.setPurchasedBookPresent(new NameOrderedPurchasedBookPresenter(getContext(), mNameAdapter,
                    mItemPresenter, mSelectable, mListener));
        }
        if (mGroupAdapter != null) {
            mGroupAdapter.setPurchasedBookPresent(new GroupedPurchasedBookPresenter(getContext(), mGroupAdapter,
                    mItemPresenter, mSelectable, mListener));
        }
    }

    /**
     * Keeps the given adapter so its pending refresh continues; the other two are replaced with
     * new, unloaded adapters and presenters, so showList reloads them on their next display.
     */
    private void initAllAdapterExpect(PurchasedBookListAdapter adapter) {
        if(mTimeAdapter != adapter) {
            mTimeAdapter = newPurchasedBookListAdapter();
            mTimeAdapter.setPurchasedBookPresent(new TimeOrderedPurchasedBookPresenter(getContext(), mTimeAdapter,
                    mItemPresenter, mSelectable, mListener));
        }
        if(mNameAdapter != adapter) {
            mNameAdapter = newPurchasedBookListAdapter();
            mNameAdapter.setPurchasedBookPresent(new NameOrderedPurchasedBookPresenter(getContext(), mNameAdapter,
                    mItemPresenter, mSelectable, mListener));
        }
        if(mGroupAdapter != adapter) {
            mGroupAdapter = newPurchasedBookListAdapter();
            mGroupAdapter.setPurchasedBookPresent(new GroupedPurchasedBookPresenter(getContext(), mGroupAdapter,
                    mItemPresenter, mSelectable, mListener));
        }
    }

    /**
     * Case-insensitive substring match against the title, then the author line, then the editor
     * line, stopping at the first hit. Empty author or editor lines are skipped. The title must
     * not be null because toLowerCase is called on it directly.
     */
    private boolean isMatched(DkCloudStoreBook book, String key) {
        final String title = book.getTitle().toLowerCase();
        //在search当中按照search key进行筛选

        if (title.contains(key.toLowerCase())) {
            return true;
        }
        final String authorLine = book.getAuthorLine();
        if (!TextUtils.isEmpty(authorLine)) {
            if (authorLine.toLowerCase().contains(key.toLowerCase())) {
                return true;
            }
        }
        final String editorLine = book.getEditorLine();
        if (!TextUtils.isEmpty(editorLine)) {
            if (editorLine.toLowerCase().contains(key.toLowerCase())) {
                return true;
            }
        }
        return false;
    }

    /**
     * The initial tab selection uses the LinearLayout's child at the current index, so its
     * children must be ordered time, name, group to match the indices 0, 1 and 2.
     */
    private GroupTitleLayout getBooksGroupSortView() {
        GroupTitleLayout groupView = new GroupTitleLayout(getContext());
        final View customView = LayoutInflater.from(getContext()).inflate(R.layout.
                bookshelf__book_group_title_view_v4, groupView, true);

        final TextView timeView = (TextView) customView.findViewById(R.id.bookshelf__purchased_sort_group_view__time);
        final TextView nameView = (TextView) customView.findViewById(R.id.bookshelf__purchased_sort_group_view__name);
        final TextView groupView1 = (TextView) customView.findViewById(R.id.bookshelf__purchased_sort_group_view__group);
        LinearLayout layout = (LinearLayout) customView.findViewById(R.id.bookshelf__purchased_sort_group_view);

        layout.getChildAt(mListener.getPurchasedListIndex()).setSelected(true);

        timeView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The list is switched first; the three tab states are then set by hand so that
                // exactly one tab shows as selected.
                mListener.onPurchasedListIndexChanged(0);
                timeView.setSelected(true);
                nameView.setSelected(false);
                groupView1.setSelected(false);

            }
        });
        nameView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mListener.onPurchasedListIndexChanged(1);

                timeView.setSelected(false);
                nameView.setSelected(true);
                groupView1.setSelected(false);

            }
        });
        groupView1.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mListener.onPurchasedListIndexChanged(2);

                timeView.setSelected(false);
                nameView.setSelected(false);
                groupView1.setSelected(true);

            }
        });

        return groupView;
    }

    /**
     * Opens the feedback page URI in a store page controller pushed as a half page.
     */
    private void gotoFeedback() {
        StorePageController feedBackController = new StorePageController(ManagedContext.of(getContext()));
        feedBackController.loadUrl(DkServerUriConfig.get().getNoImeiFeedbackUri());

        ReaderFeature feature = ManagedContext.of(getContext()).queryFeature(ReaderFeature.class);
        feature.pushHalfPageSmoothly(feedBackController, null);
    }

    @Override
    public void gotoSearch() {
        // The tabs are hidden only when leaving the normal list, not when search is already
        // showing.
        if (mWebListView.getAdapter() == getNormalAdapter()) {
            mGroupTitleView.setVisibility(View.GONE);
        }
        super.gotoSearch();
    }

    @Override
    public void exitSearch() {
        // The tabs come back only when search results were showing.
        if (getAdapter() == mSearchAdapter) {
            mGroupTitleView.setVisibility(View.VISIBLE);
        }
        super.exitSearch();
    }

    @Override
    public void lockCloudView() {
        super.lockCloudView();
        // Disabling the tabs makes GroupTitleLayout swallow their touches. Pull-down refresh is
        // turned off only outside search, and unLockCloudView restores the same pair.
        mGroupTitleView.setEnabled(false);
        if (!inSearchMode()) {
            mWebListView.setPullDownRefreshEnabled(false);
        }
    }

    @Override
    public void unLockCloudView() {
        super.unLockCloudView();
        mGroupTitleView.setEnabled(true);
        if (!inSearchMode()) {
            mWebListView.setPullDownRefreshEnabled(true);
        }
    }

    /**
     * Returns the update list of the currently shown sort adapter, as last set by
     * asyncUpdateListView.
     */
    public List<DkCloudStoreBook> getUpgradableBooks() {
        return getPurchaseBookListAdapter().getUpgradableBooks();
    }
}
