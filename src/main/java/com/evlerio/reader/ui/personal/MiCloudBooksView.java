/*
 * Shows the user's cloud-stored books in a pull-to-refresh list, with a search mode and a storage
 * quota bar at the bottom. Items come from MiCloudBooksManager. The adapter's first load request
 * fills the list from the cache and then starts a sync, and later requests only start a sync. A
 * cache load turns pending create-file tasks and stored books into CustomCloudItem entries, partly
 * off the main thread, and then setData sorts them and refreshes the search view and quota. Search
 * copies matching main-list items into a second adapter, and deletions go through
 * MiCloudBooksFeature before both adapters drop the removed items.
 */
package com.evlerio.reader.ui.personal;

import android.content.Context;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.evlerio.common.AsyncTaskUtils;
import com.evlerio.core.app.ManagedContext;
import com.evlerio.core.app.OkCancelDialog;
import com.evlerio.core.sys.MainThread;
import com.evlerio.core.ui.DialogBox;
import com.evlerio.core.ui.HatGridView;
import com.evlerio.core.ui.UiUtils;
import com.evlerio.reader.domain.bookshelf.MiCloudBookItemInfo;
import com.evlerio.reader.domain.bookshelf.MiCloudBooksManager;
import com.evlerio.reader.domain.micloud.CreateFileTaskItem;
import com.evlerio.reader.domain.micloud.MiCloudItemInfo;
import com.evlerio.reader.domain.micloud.MiCloudQuota;
import com.evlerio.reader.ui.bookshelf.SearchPresenter;
import com.evlerio.reader.ui.bookshelf.Selectable;
import com.evlerio.reader.ui.general.ConfirmDialogBox;
import com.evlerio.reader.ui.general.DkToast;
import com.evlerio.reader.ui.general.ItemsPresenter;
import com.evlerio.reader.ui.general.ReaderUi;
import com.evlerio.reader.ui.general.WaitingDialogBox;
import com.evlerio.readercore.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

public class MiCloudBooksView extends WebListBaseView {
    /**
     * Looked up once from the managed context and used only by deleteSelected to remove books.
     */
    private final MiCloudBooksFeature mCloudFeature;
    private final CustomCloudAdapter mCloudAdapter;
    /**
     * Holds the current search results, a subset of mCloudAdapter's items together with the
     * highlight word.
     */
    private final CustomCloudAdapter mSearchAdapter;
    private MiCloudQuota mQuota;
    private CloudStorageSpaceStatsView mSpaceStatsView;
    /**
     * True until the adapter first asks for items, so that the first request reads the cache
     * before it syncs.
     */
    private boolean mInitialLoad = true;
    /**
     * While a cache load is running, further refreshViewFromCache calls set
     * mHasPendingRefreshingRequest instead of starting a second load, so any number of calls
     * during one load collapse into a single extra load afterwards.
     */
    private boolean mIsRefreshingViewFromCache = false;
    private boolean mHasPendingRefreshingRequest = false;

    public MiCloudBooksView(Context context, Selectable selectable) {
        super(context, selectable);
        this.mHeaderView.setVisibility(View.GONE);
        this.mCloudFeature = ManagedContext.of(context).queryFeature(MiCloudBooksFeature.class);

        mSpaceStatsView = new CloudStorageSpaceStatsView(getContext());
        mSpaceStatsView.setPadding(UiUtils.dip2px(getContext(), 15), 0, 0, 0);
        mBottomView.addView(mSpaceStatsView);
        // INVISIBLE still takes up layout space; refreshSpaceStatsView later switches the bar to
        // VISIBLE or GONE depending on whether the list has items.
        mBottomView.setVisibility(View.INVISIBLE);

        mCloudAdapter = new CustomCloudAdapter(getContext()) {
            // Both paging and update requests lead to refreshBooksFromCloud, so each one amounts
            // to a cache read on first use or a sync after that.
            @Override
            protected void onLoadMoreItems(int count) {
                refreshBooksFromCloud();
            }

            @Override
            protected boolean onLoadItemUpdates() {
                refreshBooksFromCloud();
                return true;
            }
        };

        mSearchAdapter = new CustomCloudAdapter(getContext()) {
            @Override
            public View getEmptyView(View contentView, ViewGroup parent) {
                // When the main list itself is empty, search shows the main list's empty view
                // rather than the "no results" layout.
                if (mCloudAdapter.getItemCount() == 0) {
                    return mCloudAdapter.getEmptyView(contentView, parent);
                }
                return LayoutInflater.from(MiCloudBooksView.this.getContext()).inflate(R.layout.personal__search_empty_view, parent, false);
            }
        };

        mPresenter = new SearchPresenter() {
            @Override
            public void search(String text) {
                // A null or empty query leaves search mode instead of matching every item.
                if (text == null || text.length() == 0) {
                    exitSearch();
                    return;
                }
                List<CustomCloudItem> allItems = getCloudItem();
                List<CustomCloudItem> searchItems = new LinkedList<>();
                for (CustomCloudItem item : allItems) {
                    // Case-insensitive substring match using default-locale lower-casing; for
                    // example "java" matches an item named "Learn JAVA".
                    if (item.getItemName().toLowerCase().contains(text.toLowerCase())) {
                        searchItems.add(item);
                    }
                }
                // Results keep the main list's order, which setData sorted, and the query is kept
                // as the highlight word.
                mSearchAdapter.setData(searchItems, text);
                gotoSearch();
            }

            @Override
            public String getHitText() {
                return "";
            }

            @Override
            public int getResultCount() {
                return 0;
            }

            @Override
            public View getResultView(int position, View contentView, ViewGroup parent) {
                return null;
            }

            @Override
            public void onResultItemViewClicked(int position, View view) {

            }

            @Override
            public boolean onResultItemViewLongClicked(int position, View view) {
                return false;
            }

            @Override
            public void refreshViewForUploading(HatGridView.GridAdapter adapter, ItemsPresenter presenter, CreateFileTaskItem taskItem, boolean uploading) {

            }
        };
        setAdapter(mCloudAdapter);
        setSearchAdapter(mSearchAdapter);
    }

    /**
     * Stores the quota, pushes it into the stats view, and then shows or hides the bottom bar
     * based on the main list's item count.
     */
    public void setSpaceQuota(MiCloudQuota quota) {
        this.mQuota = quota;
        showSpaceQuota();
        refreshSpaceStatsView();
    }

    /**
     * Sorting happens in place, so the caller's list object is reordered too. The quota is then
     * reloaded from the manager, which means every data change also refreshes the bar.
     */
    public void setData(List<CustomCloudItem> cloudItems) {
        cloudItems = sortCloudItems(cloudItems);
        mCloudAdapter.setData(cloudItems);
        refreshSearchView();
        setSpaceQuota(MiCloudBooksManager.get().getStorageQuota().clone());
    }

    /**
     * Drops items matching the given infos from both adapters and reuses the search adapter's own
     * highlight word, so the filtered results stay highlighted.
     */
    public void setfilterMiCloudItemInfos(List<MiCloudItemInfo> infos) {
        mCloudAdapter.setData(CustomCloudItem.filterMiCloudItemInfos(getCloudItem(), infos));
        mSearchAdapter.setData(CustomCloudItem.filterMiCloudItemInfos(mSearchAdapter.getData(), infos), mSearchAdapter.getHighLightWord());
    }

    public void setfilterCreateFileTaskItems(List<CreateFileTaskItem> items) {
        mCloudAdapter.setData(CustomCloudItem.filterCreateFileTaskItems(getCloudItem(), items));
        mSearchAdapter.setData(CustomCloudItem.filterCreateFileTaskItems(mSearchAdapter.getData(), items), mSearchAdapter.getHighLightWord());
    }

    public List<CustomCloudItem> getCloudItem() {
        return mCloudAdapter.getData();
    }

    /**
     * Requires the current adapter to be a CustomCloudAdapter because of the cast; items are
     * looked up through the list view's presenter.
     */
    public void refreshViewForUploading(CreateFileTaskItem taskItem, boolean isDuplicated) {
        CustomCloudAdapter adapter = (CustomCloudAdapter) getAdapter();
        adapter.refreshViewForUploading(ReaderUi.asItemsPresenter(getListView()), taskItem, isDuplicated);
    }

    /**
     * Coalesces requests: while a load is in flight, the request is only remembered, and
     * finishAndCheckPendingRequest runs it once the load ends.
     */
    public void refreshViewFromCache() {
        if (mIsRefreshingViewFromCache) {
            mHasPendingRefreshingRequest = true;
        } else {
            refreshViewFromCacheOnce();
        }
    }

    /**
     * Asks for confirmation. On OK, only selected items that are CustomCloudItem instances are
     * deleted, and other selected objects are skipped. With none, a toast is shown; otherwise a
     * waiting dialog stays up until the feature's callback arrives.
     */
    public void deleteSelected(final Runnable afterDeleted) {
        ConfirmDialogBox confirmDlg = new ConfirmDialogBox(getContext());
        confirmDlg.setPrompt(R.string.bookshelf__remove_books_in_cloud_dlg__title);
        confirmDlg.setCancelLabel(R.string.general__shared__cancel);
        confirmDlg.setOkLabel(R.string.general__shared__remove);
        confirmDlg.setCancelOnBack(true);
        confirmDlg.setCancelOnTouchOutside(false);
        confirmDlg.open(new OkCancelDialog.OnOkCancelListener() {
            @Override
            public void onOk(OkCancelDialog dialog) {
                ArrayList<CustomCloudItem> books = new ArrayList<>();
                List<?> selected = getAdapter().getSelectedItems();
                for (int i = 0; i < selected.size(); ++i) {
                    if (selected.get(i) instanceof CustomCloudItem) {
                        books.add((CustomCloudItem) selected.get(i));
                    }
                }
                if (books.size() == 0) {
                    DkToast.makeText(getContext(), R.string.bookshelf__shared__unselect_any_books,
                         Toast.LENGTH_SHORT).show();
                } else {
                    DialogBox dlg = WaitingDialogBox.show(getContext(), "",
                            getResources().getString(R.string.bookshelf__cloud_books_view__deleting),
                            true, true);
                    mCloudFeature.deleteCloudBook(books,
                            new MiCloudBooksFeature.DeleteCloudBooksListener() {
                                @Override
                                public void onDeletedCompleted(List<MiCloudItemInfo> deletedBooks,
                                                               List<CreateFileTaskItem> deletedTaskItems) {
                                    // Sums deleted books and deleted task items, counting a null
                                    // list as zero; for example 2 books and 1 task give 3 in the
                                    // toast.
                                    int totalCount = 0;
                                    totalCount += (deletedBooks == null ? 0 : deletedBooks.size());
                                    totalCount += (deletedTaskItems == null ? 0 : deletedTaskItems.size());

                                    // Removes the deleted entries from both adapters and reloads
                                    // the quota before the waiting dialog is dismissed.
                                    setfilterMiCloudItemInfos(deletedBooks);
                                    if (deletedTaskItems != null) {
                                        setfilterCreateFileTaskItems(deletedTaskItems);
                                    }
                                    setSpaceQuota(MiCloudBooksManager.get().getStorageQuota().clone());
                                    dlg.dismiss();
                                    // A result of zero deletions is reported as a network error,
                                    // and afterDeleted runs on the main thread only when at least
                                    // one item was removed.
                                    if (totalCount > 0) {
                                        DkToast.makeText(MiCloudBooksView.this.getContext(),
                                                String.format(MiCloudBooksView.this.getContext().getString(R.string.bookshelf__shared__delete_files_num), totalCount),
                                                Toast.LENGTH_SHORT).show();
                                        MainThread.run(afterDeleted);
                                    } else {
                                        DkToast.makeText(MiCloudBooksView.this.getContext(), MiCloudBooksView.this.getContext().getString(R.string.general__shared__network_error),
                                                Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });
                }
            }

            @Override
            public void onCancel(OkCancelDialog dialog) {

            }
        });
    }

    /**
     * Pull-down refresh is toggled only outside search mode, matching lockCloudView.
     */
    @Override
    public void unLockCloudView() {
        super.unLockCloudView();
        if (!inSearchMode()) {
            this.mWebListView.setPullDownRefreshEnabled(true);
        }
    }

    @Override
    public void lockCloudView() {
        super.lockCloudView();
        if (!inSearchMode()) {
            this.mWebListView.setPullDownRefreshEnabled(false);
        }
    }

    /**
     * Sets the busy flag before loading. On success, task items are converted on the calling
     * thread, while books are converted and sorted on a background task; onPostExecute then
     * applies the quota and data and checks for a pending request.
     */
    private void refreshViewFromCacheOnce() {
        mIsRefreshingViewFromCache = true;
        MiCloudBooksManager.get().loadMiCloudBooksFromCache(new MiCloudBooksManager.QueryMiCloudBooksListener() {
            @Override
            public void onOk() {
                final MiCloudQuota quota = MiCloudBooksManager.get().getStorageQuota().clone();
                // Copies the manager's book list so that the background task iterates over its own
                // list.
                final ArrayList<MiCloudBookItemInfo> cloudItems = new ArrayList<>(MiCloudBooksManager.get().getMiCloudBooks());
                final List<CreateFileTaskItem> createFileTasks = MiCloudBooksManager.get().getCreateFileTasks();
                // Sized for tasks plus books, so the background additions need no growth.
                final List<CustomCloudItem> customItems = new ArrayList<>(cloudItems.size() + createFileTasks.size());
                for (CreateFileTaskItem item : createFileTasks) {
                    customItems.add(new CustomCloudItem(item));
                }

                AsyncTaskUtils.exe(new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... params) {
                        for (MiCloudBookItemInfo item : cloudItems) {
                            CustomCloudItem customCloudItem = new CustomCloudItem(item);
                            customItems.add(customCloudItem);
                        }
                        Collections.sort(customItems, new Comparator<CustomCloudItem>() {
                            @Override
                            public int compare(CustomCloudItem lhs, CustomCloudItem rhs) {
                                // Negating the ascending comparison gives newest first; for
                                // example, create times 5 and 9 sort as 9, 5. Long.compareTo
                                // returns -1, 0 or 1, so negating it cannot overflow.
                                return Long.valueOf(lhs.getItemCreateTime()).compareTo(Long.valueOf(rhs.getItemCreateTime())) * -1;
                            }
                        });

                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void aVoid) {
                        super.onPostExecute(aVoid);
                        setSpaceQuota(quota);
                        // setData sorts again with compareByTime and also reloads the quota from
                        // the manager.
                        setData(customItems);

                        finishAndCheckPendingRequest();
                    }

                });
            }

            @Override
            public void onFailed() {
                // A failed cache read shows an empty list, which also hides the bottom bar.
                setData(new ArrayList<CustomCloudItem>());

                finishAndCheckPendingRequest();
            }

            // Clears the busy flag and, if a request arrived meanwhile, clears the pending flag
            // before reloading, so that requests arriving during the new load are queued again.
            private void finishAndCheckPendingRequest() {
                mIsRefreshingViewFromCache = false;
                if (mHasPendingRefreshingRequest) {
                    mHasPendingRefreshingRequest = false;
                    refreshViewFromCacheOnce();
                }
            }
        });
    }

    private void showSpaceQuota() {
        mSpaceStatsView.setQuota(mQuota, 10);
    }

    /**
     * The first call loads from the cache and then starts a sync with true; every later call only
     * starts a sync with false.
     */
    private void refreshBooksFromCloud() {
        if (mInitialLoad) {
            refreshViewFromCache();
            mInitialLoad = false;
            MiCloudBooksManager.get().startSync(true);
        } else {
            MiCloudBooksManager.get().startSync(false);
        }
    }

    private void refreshSpaceStatsView() {
        // GONE rather than INVISIBLE, so an empty list gives up the bar's space.
        mBottomView.setVisibility(mCloudAdapter.getItemCount() > 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * Sorts in place with compareByTime and returns the same list object.
     */
    private List<CustomCloudItem> sortCloudItems(List<CustomCloudItem> items) {
        Collections.sort(items, new Comparator<CustomCloudItem>() {
            @Override
            public int compare(CustomCloudItem lhs, CustomCloudItem rhs) {
                return lhs.compareByTime(rhs);
            }
        });

        return items;
    }

    /**
     * Re-runs refreshData without forcing, then re-checks whether the bottom bar should be
     * visible.
     */
    public void onActive() {
        refreshData(false);
        refreshSpaceStatsView();
    }
}
