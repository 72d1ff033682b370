/*
 * Shows the user's cloud-stored books as a paged list on an e-ink screen: a storage quota header
 * row, then one row per book, newest first. Loading starts from loadData or the adapter's
 * load-more hook and goes through loadRenderItems, which asks MiCloudBooksManager to read its
 * cache. loadItem then builds the renders on a pooled thread and hands them to the adapter on the
 * main thread. While active, the controller listens for directory refreshes and rebuilds the list,
 * and it removes that listener on deactivation. Each book row ties a transfer observer to its view
 * so status and the action button follow the download, and a tap downloads or opens the book
 * depending on its cloud status.
 */
package com.evlerio.reader.ui.personal.cloud;

import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evlerio.common.FileTypeRecognizer;
import com.evlerio.common.PublicFunc;
import com.evlerio.core.app.Controller;
import com.evlerio.core.app.ManagedContext;
import com.evlerio.core.app.ManagedContextBase;
import com.evlerio.core.sys.MainThread;
import com.evlerio.core.sys.PooledThread;
import com.evlerio.einkreader.R;
import com.evlerio.reader.ReaderFeature;
import com.evlerio.reader.common.network.NetworkMonitor;
import com.evlerio.reader.domain.bookshelf.Book;
import com.evlerio.reader.domain.bookshelf.BookState;
import com.evlerio.reader.domain.bookshelf.Bookshelf;
import com.evlerio.reader.domain.bookshelf.MiCloudBookItemInfo;
import com.evlerio.reader.domain.bookshelf.MiCloudBooksManager;
import com.evlerio.reader.domain.micloud.DirectoryStructSyncManager;
import com.evlerio.reader.domain.micloud.MiCloudItemInfo;
import com.evlerio.reader.domain.micloud.MiCloudQuota;
import com.evlerio.reader.ui.bookshelf.BookActionAssistant;
import com.evlerio.reader.ui.bookshelf.BookActionView;
import com.evlerio.reader.ui.bookshelf.BookTransferPrompter;
import com.evlerio.reader.ui.general.CloudStorageSpaceStatsViewForEink;
import com.evlerio.reader.ui.general.DkToast;
import com.evlerio.reader.ui.general.DkWebListView;
import com.evlerio.reader.ui.general.FileTransferPrompter;
import com.evlerio.reader.ui.general.ListPager;
import com.evlerio.reader.ui.general.ReaderUi;
import com.evlerio.reader.ui.personal.CustomCloudItem;
import com.evlerio.reader.ui.personal.CustomCloudItem.CloudItemStatus;
import com.evlerio.reader.ui.personal.book.collection.BookCollectionRender;
import com.evlerio.reader.ui.personal.book.collection.BookCollectionSearchInterface;
import com.evlerio.reader.ui.personal.common.RenderListAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class MiCloudBooksControllerForEink extends Controller implements BookCollectionSearchInterface {
    /**
     * Holds only the book rows, never the quota header, and is what queryBook searches. loadItem
     * clears and refills it on a pooled thread while queryBook may iterate it elsewhere; a
     * copy-on-write list iterates over a snapshot taken when iteration starts, so a concurrent
     * rebuild does not throw ConcurrentModificationException.
     */
    private List<BookCollectionRender> mReaderList = new CopyOnWriteArrayList<>();
    /**
     * Set while a cache load is outstanding so repeated load-more callbacks don't start
     * overlapping loads; both listener outcomes clear it. onOk clears it right after loadItem only
     * queues work, so the flag drops before the rebuild itself finishes.
     */
    private boolean isLoading = false;

    private final DkWebListView mListView;
    private final RenderListAdapter mAdapter;
    public MiCloudBooksControllerForEink(ManagedContextBase context) {
        super(context);

        mListView = new DkWebListView(getContext());
        mListView.setBackgroundColor(Color.WHITE);
        final ListPager listPager = new ListPager(getContext());
        listPager.setListView(mListView);

        // The load-more hook does not append a page: it reloads and rebuilds the whole list from
        // the cache, guarded by isLoading.
        mAdapter = new RenderListAdapter(getContext()) {
            @Override
            protected void onLoadMoreItems(int lastVisiblePosition) {
                loadRenderItems();
            }

            @Override
            protected void onRefresh() {
                mListView.refresh(true);
            }

        };
        mListView.setAdapter(mAdapter);

        final RelativeLayout contentView = new RelativeLayout(getContext());
        final RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT
        );
        // A negative top margin shifts the pager one pixel above the container's top edge.
        params.topMargin = -1;
        contentView.addView(listPager, params);

        setContentView(contentView);
    }

    @Override
    protected void onActive(boolean sharing) {
        super.onActive(sharing);
        if (sharing) {
            mListView.refresh();
        }
        // The listener is registered before startSync so a refresh completed by this sync reaches
        // mAsyncListener; onDeactive removes it, keeping one registration per activation.
        MiCloudBooksManager.get().addDirectoryStructChangedListener(mAsyncListener);
        MiCloudBooksManager.get().startSync(false);
    }

    @Override
    protected void onDeactive() {
        super.onDeactive();
        // Without this, directory refreshes would keep rebuilding the list while the controller is
        // not active.
        MiCloudBooksManager.get().removeDirectoryStructChangedListener(mAsyncListener);
    }

    public void loadData() {
        loadRenderItems();
    }

    /**
     * First step of the load path: only after the manager reports its cache is loaded does
     * loadItem read the books and quota from it; on failure the list is left as it was.
     */
    private void loadRenderItems() {
        if (isLoading)
            return;
        isLoading = true;
        MiCloudBooksManager.get().loadMiCloudBooksFromCache(new MiCloudBooksManager.QueryMiCloudBooksListener() {
            @Override
            public void onOk() {
                loadItem();
                isLoading = false;
            }

            @Override
            public void onFailed() {
                isLoading = false;
            }
        });
    }

    private void loadItem() {
        PooledThread.runInQueue(new Runnable() {
            @Override
            public void run() {
                // The header row receives the result of clone() rather than the manager's quota
                // object itself.
                final MiCloudQuota cloudQuota = MiCloudBooksManager.get().getStorageQuota().clone();
                // Sorting a new list leaves the manager's own collection in its original order.
                ArrayList<MiCloudBookItemInfo> fileList = new ArrayList<>(MiCloudBooksManager.get().getMiCloudBooks());
                Collections.sort(fileList, new Comparator<MiCloudBookItemInfo>() {
                    @Override
                    public int compare(MiCloudBookItemInfo o1, MiCloudBookItemInfo o2) {
                        // Arguments are reversed to sort newest first: with create times 100 and
                        // 200, compare(100-item, 200-item) returns Long.compare(200, 100) = 1, so
                        // the 200 item comes first.
                        return Long.compare(o2.getCreateTime(), o1.getCreateTime());
                    }
                });
                // Raw list because it mixes the header render and book renders; the header is
                // added first so it is always row 0.
                final List renderItems = new LinkedList<>();
                // mReaderList is cleared here, but the adapter changes only when the main-thread
                // task runs, so a search in between can miss books that are still visible.
                mReaderList.clear();
                renderItems.add(new MiCloudBooksSpaceStatsRender(cloudQuota));
                for (MiCloudBookItemInfo bookItemInfo : fileList) {
                    CustomCloudItem item = new CustomCloudItem(bookItemInfo);
                    MiCloudBooksItemRender file_render = new MiCloudBooksItemRender(item);
                    mReaderList.add(file_render);
                    renderItems.add(file_render);
                }

                // The adapter is a UI object, so the finished list is handed over on the main
                // thread.
                MainThread.runLater(new Runnable() {
                    @Override
                    public void run() {
                        mAdapter.setRenders(renderItems);
                    }
                });
            }
        }, "bookCollectionCloud");
    }


    @Override
    public List<BookCollectionRender> queryBook(String keyWord) {
        // An empty or null keyword returns an empty list, not every book.
        List<BookCollectionRender> bookList = new LinkedList<>();
        if (TextUtils.isEmpty(keyWord))
            return bookList;
        for (BookCollectionRender render : mReaderList) {
            if (render.matchingString(keyWord)) {
                bookList.add(render);
            }
        }
        return bookList;
    }


    /**
     * Renders one cloud book row and reacts to transfer status changes. Its view fields point at
     * whichever view it bound last, because views are recycled between renders.
     */
    private class MiCloudBooksItemRender implements BookCollectionRender, BooksTransferObserver.OnBookStatusChangedListener {
        /**
         * Tags views inflated here; isViewValid compares against it, so a view from the stats
         * render, which carries a different tag, is rejected.
         */
        private final String VIEW_TAG = "CloudBooksItemRender";

        private final CustomCloudItem mCloudItem;
        private final BooksTransferObserver mTransferObserver;

        private BookActionView mActionView;
        private TextView mTitleView;
        private TextView mSizeStatusView;
        private TextView mDateStatusView;
        private ImageView mCoverView;

        private MiCloudBooksItemRender(CustomCloudItem item) {
            mCloudItem = item;
            // getLocalBook may still be null for a book that exists only in the cloud; the
            // observer is pointed at the real book later through setBookInfo once a download
            // creates one.
            mTransferObserver = new BooksTransferObserver(mCloudItem.getLocalBook());
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup parent) {
            View view = inflater.inflate(R.layout.personal__cloud__list_item, parent, false);
            view.setTag(VIEW_TAG);
            return view;
        }

        @Override
        public void render(View convertView) {
            // Binding must come first: the lines below write through the fields that bindView sets
            // from this convertView.
            bindView(convertView);
            mCoverView.setImageResource(getDefaultCoverResourceId());
            mTitleView.setText(PublicFunc.getFileNameByShortPath(mCloudItem.getItemName()));
            refreshStatusViewAndActionView();
            mActionView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The status is read at click time, not render time, so the tap acts on the
                    // book's current state.
                    final CloudItemStatus itemStatus = mCloudItem.getCloudItemStatus();
                    if (itemStatus == CloudItemStatus.CLOUD_DOWNLOADING) {
                        final Book book = mCloudItem.getLocalBook();
                        if (book != null) {
                            if (book.isDownloadFailed()) {
                                // A failed download shows the connecting state before the book is
                                // handed to openBook again.
                                mActionView.setAction(BookActionAssistant.BookAction.CONNECTING);
                            }
                            ManagedContext.of(getContext()).queryFeature(ReaderFeature.class).openBook(book);
                        }
                    }
                    else if (itemStatus == CloudItemStatus.CLOUD_DOWNLOADED) {
                        final ReaderFeature feature = getContext().queryFeature(ReaderFeature.class);
                        feature.openBook(mCloudItem.getLocalBook());
                    }
                    else if (itemStatus == CloudItemStatus.CLOUD_ONLY || itemStatus == CloudItemStatus.CLOUD_BOOKSHELF) {
                        // The row is marked connecting and prepared before the network check. With
                        // no network the row is reset, a toast is shown and no download is started.
                        mActionView.setAction(BookActionAssistant.BookAction.CONNECTING);
                        mCloudItem.setPrepareForDownload(true);
                        if (!NetworkMonitor.get().isNetworkConnected()) {
                            fail("");
                            DkToast.makeText(getContext(), getString(R.string.general__shared__network_error), Toast.LENGTH_SHORT).show();
                            return;
                        }

                        final MiCloudBookItemInfo cloudBookItemInfo = (MiCloudBookItemInfo) mCloudItem.getData();
                        // The user is prompted with the book size; the callback reports whether to
                        // proceed and whether the transfer should be Wi-Fi only.
                        BookTransferPrompter.promptBookSizeForDownload(getContext(), cloudBookItemInfo.getSize(), new FileTransferPrompter.IFileTransferChoiceListener() {
                            @Override
                            public void onChoice(boolean ok, FileTransferPrompter.FlowChargingTransferChoice flowChargingChoice) {
                                if (ok) {
                                    Book book = mCloudItem.getLocalBook();
                                    // No shelf entry yet: one is created and its download started,
                                    // and the observer is pointed at the new book so progress
                                    // reaches this row. A null result resets the button.
                                    if (book == null) {
                                        book = Bookshelf.get().addAndDownloadMiCloudBook(cloudBookItemInfo, flowChargingChoice.wifiOnly());
                                        if (mTransferObserver != null) {
                                            mTransferObserver.setBookInfo(book);
                                        }
                                        if (book != null) {
                                            success(book);
                                        }
                                        else {
                                            fail("");
                                        }
                                    }
                                    else if (book.getBookState() == BookState.CLOUD_ONLY) {
                                        // A shelf entry that is only in the cloud has its download
                                        // started again; an entry in any other state just resets
                                        // the button.
                                        Bookshelf.get().downloadMiCloudBook(book, cloudBookItemInfo, flowChargingChoice.wifiOnly());
                                        success(book);
                                    }
                                    else {
                                        fail("");
                                    }

                                }
                                else {
                                    fail("");
                                }
                            }
                        });
                    }
                }

                // Recording the local book is what moves the item's status off the cloud-only
                // states, which refreshStatusViewAndActionView relies on.
                private void success(Book book) {
                    mCloudItem.setPrepareForDownload(false);
                    mCloudItem.setLocalBook(book);
                }

                // Clears the prepared flag and puts the button back to download so the user can
                // retry; a toast is shown only when info is non-empty.
                private void fail(String info) {
                    mCloudItem.setPrepareForDownload(false);
                    mActionView.setAction(BookActionAssistant.BookAction.DOWNLOAD);
                    if (!TextUtils.equals(info, "")) {
                        DkToast.makeText(getContext(), info, Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }

        public int getDefaultCoverResourceId() {
            // The cover is chosen from the file name's type; PDF, EPUB and TXT get their own icon
            // and every other type falls back to the generic cover.
            final FileTypeRecognizer.FileType fileType = FileTypeRecognizer.getFileType(mCloudItem.getItemName());
            int defaultCoverResourceId = R.drawable.general__shared__default_cover;
            if (fileType == FileTypeRecognizer.FileType.PDF) {
                defaultCoverResourceId = R.drawable.general__shared__pdf;
            } else if (fileType == FileTypeRecognizer.FileType.EPUB) {
                defaultCoverResourceId = R.drawable.general__shared__epub;
            } else if (fileType == FileTypeRecognizer.FileType.TXT) {
                defaultCoverResourceId = R.drawable.general__shared__txt;
            }
            return defaultCoverResourceId;
        }

        private void bindView(View convertView) {
            mTitleView = (TextView) convertView.findViewById(R.id.personal__cloud__book_title);
            mSizeStatusView = (TextView) convertView.findViewById(R.id.personal__cloud__book_status__size);
            mDateStatusView = (TextView) convertView.findViewById(R.id.personal__cloud__book_status__date);
            mActionView = (BookActionView) convertView.findViewById(R.id.personal__cloud__action_view);
            mCoverView = (ImageView) convertView.findViewById(R.id.personal_cloud__item_view__cover);

            // A recycled view may still carry the observer of the render that used it before.
            // Detaching it stops that render's status updates from writing into a view that now
            // shows this book, and storing ours lets the next render detach it in turn.
            final BooksTransferObserver observer = (BooksTransferObserver) convertView.getTag(R.id.eink_general__shared__micloud_observer);
            if (observer != null) {
                observer.setListener(null);
            }
            mTransferObserver.setListener(this);
            convertView.setTag(R.id.eink_general__shared__micloud_observer, mTransferObserver);
        }

        private void refreshStatusViewAndActionView() {
            // The action holder is derived from the local book and gives both the status text for
            // failed or paused transfers and the action and progress shown while downloading.
            final BookActionAssistant.BookActionHolder holder = BookActionAssistant.getActionHolder(getContext(), mCloudItem.getLocalBook());
            // Failed or paused transfers replace the size with the holder's description and hide
            // the date; every other case shows the size and creation date.
            if (holder.action == BookActionAssistant.BookAction.DOWNLOAD_FAILED || holder.action == BookActionAssistant.BookAction.DOWNLOAD_PAUSED) {
                mSizeStatusView.setText(holder.description);
                mDateStatusView.setVisibility(View.GONE);
            }
            else {
                final String sizeStr = PublicFunc.changeFileLengthToString(mCloudItem.getItemSize());
                final String dateStr = ReaderUi.formatDate(getContext(), mCloudItem.getItemCreateTime(), false);
                mSizeStatusView.setText(sizeStr);
                mDateStatusView.setVisibility(View.VISIBLE);
                mDateStatusView.setText(dateStr);
            }

            CloudItemStatus itemStatus = mCloudItem.getCloudItemStatus();
            // Statuses that match none of these branches leave the action view as it was.
            if (itemStatus == CloudItemStatus.CLOUD_DOWNLOADED) {
                mActionView.setAction(BookActionAssistant.BookAction.READ);
            }
            else if (itemStatus == CloudItemStatus.CLOUD_DOWNLOADING) {
                mActionView.setAction(holder.action, holder.transferProgress);
            }
            else if (itemStatus == CloudItemStatus.CLOUD_ONLY || itemStatus == CloudItemStatus.CLOUD_BOOKSHELF) {
                mActionView.setAction(BookActionAssistant.BookAction.DOWNLOAD);
            }
            else if (itemStatus == CloudItemStatus.CONNECTING_SERVER) {
                mActionView.setAction(BookActionAssistant.BookAction.CONNECTING);
            }
        }

        @Override
        public boolean isViewValid(View view) {
            // The tag is cast to CharSequence, so every view passed here must carry a string tag
            // or none.
            return TextUtils.equals(VIEW_TAG, (CharSequence) view.getTag());
        }

        @Override
        public void onItemClick() {

        }

        @Override
        public void onStatusChanged() {
            // Called by the transfer observer and redraws through the views from the last bind,
            // which bindView keeps in step with the observer attached to that view.
            refreshStatusViewAndActionView();
        }

        @Override
        public boolean matchingString(String keyWord) {
            // Case-insensitive substring match on the file name: a book named "Notes.PDF" matches
            // the keyword "pdf".
            return PublicFunc.getFileNameByShortPath(mCloudItem.getItemName()).toLowerCase().contains(keyWord.toLowerCase());
        }
    }

    /**
     * Header row showing the cloud storage quota captured when the list was built. It has no click
     * action and never matches a search.
     */
    private class MiCloudBooksSpaceStatsRender implements BookCollectionRender {
        private final String VIEW_TAG = "CloudBooksSpaceStatsRender";
        private final MiCloudQuota mCloudQuota;

        private MiCloudBooksSpaceStatsRender(MiCloudQuota cloudQuota) {
            mCloudQuota = cloudQuota;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup parent) {
            // The stats view is built in code instead of inflated, and it is tagged so isViewValid
            // can tell it apart from book row views.
            CloudStorageSpaceStatsViewForEink storageSpaceStatsView = new CloudStorageSpaceStatsViewForEink(getContext());
            storageSpaceStatsView.setTag(VIEW_TAG);
            return storageSpaceStatsView;
        }

        @Override
        public void render(View convertView) {
            final CloudStorageSpaceStatsViewForEink storageSpaceStatsView = (CloudStorageSpaceStatsViewForEink) convertView;
            storageSpaceStatsView.setQuota(mCloudQuota, 0);
        }

        @Override
        public boolean isViewValid(View view) {
            return TextUtils.equals(VIEW_TAG, (CharSequence) view.getTag());
        }

        @Override
        public void onItemClick() {

        }

        @Override
        public boolean matchingString(String keyword) {
            // Always false, so the header never appears in search results; it is also never added
            // to mReaderList.
            return false;
        }
    }

    /**
     * Reacts only to full refreshes, which rebuild the list directly through loadItem, skipping
     * the cache load and the isLoading guard. Added, deleted and quota events are ignored here.
     */
    private DirectoryStructSyncManager.IDirectoryStructChangedListener mAsyncListener = new DirectoryStructSyncManager.IDirectoryStructChangedListener() {
        @Override
        public void onRefreshed(DirectoryStructSyncManager manager) {
            // loadItem is started from the main thread, and it still moves its work to a pooled
            // thread.
            MainThread.run(new Runnable() {
                @Override
                public void run() {
                    loadItem();
                }
            });
        }

        @Override
        public void onItemAdded(DirectoryStructSyncManager manager, MiCloudItemInfo item) {

        }

        @Override
        public void onItemDeleted(DirectoryStructSyncManager manager, MiCloudItemInfo item) {

        }

        @Override
        public void onStorageQuotaChanged(DirectoryStructSyncManager manager) {

        }
    };
}
