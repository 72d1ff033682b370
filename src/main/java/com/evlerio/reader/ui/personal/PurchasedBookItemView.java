/*
 * A list row that shows one purchased store book with a single action button and keeps that button
 * in step with the local bookshelf. setItemData binds a book and selection flags, and
 * updateActionView turns the book's state into an action and a click handler that opens, downloads
 * or updates it. Downloads and updates run through static helpers whose asynchronous callbacks
 * touch the row again only if it still shows the same book, because rows are reused for other
 * books. Attached rows sit in one static list that a single shared bookshelf observer walks to
 * refresh the row whose book changed or is transferring.
 */
package com.evlerio.reader.ui.personal;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.evlerio.core.app.ManagedApp;
import com.evlerio.core.app.ManagedContext;
import com.evlerio.reader.DkApp;
import com.evlerio.reader.ReaderFeature;
import com.evlerio.reader.domain.bookshelf.Book;
import com.evlerio.reader.domain.bookshelf.BookPackageType;
import com.evlerio.reader.domain.bookshelf.Bookshelf;
import com.evlerio.reader.domain.bookshelf.BookshelfItem;
import com.evlerio.reader.domain.bookshelf.EpubBook;
import com.evlerio.reader.domain.bookshelf.LocalBookshelf;
import com.evlerio.reader.domain.cloud.DkCloudBookManifest;
import com.evlerio.reader.domain.cloud.DkCloudPurchasedBook;
import com.evlerio.reader.domain.cloud.DkCloudStorage;
import com.evlerio.reader.domain.cloud.DkCloudStorage.FetchBookManifestHandler;
import com.evlerio.reader.domain.cloud.DkCloudStoreBook;
import com.evlerio.reader.domain.cloud.DkUserPurchasedBooksManager;
import com.evlerio.reader.domain.store.DkStore;
import com.evlerio.reader.domain.store.DkStoreBookDetail;
import com.evlerio.reader.domain.store.DkStoreBookDetailInfo;
import com.evlerio.reader.domain.store.DkStoreBookSourceType;
import com.evlerio.reader.domain.store.DkStoreItem;
import com.evlerio.reader.ui.bookshelf.BookActionAssistant.BookAction;
import com.evlerio.reader.ui.bookshelf.BookActionView;
import com.evlerio.reader.ui.bookshelf.BookTransferPrompter;
import com.evlerio.reader.ui.general.DkToast;
import com.evlerio.reader.ui.general.FileTransferPrompter.FlowChargingTransferChoice;
import com.evlerio.reader.ui.general.FileTransferPrompter.IFileTransferChoiceListener;
import com.evlerio.reader.ui.store.DkCloudBookStatusHelper;
import com.evlerio.reader.ui.store.DkCloudBookStatusHelper.StoreBookStatus;
import com.evlerio.reader.ui.store.DkSeller;
import com.evlerio.readercore.R;

import java.util.LinkedList;

public class PurchasedBookItemView extends RelativeLayout {

    /**
     * Holds only rows currently in a window: added in onAttachedToWindow and removed in
     * onDetachedFromWindow, so the observer never updates a detached row. It is static and shared
     * by every instance.
     */
    private static final LinkedList<PurchasedBookItemView> mAttachedViewList = new LinkedList<PurchasedBookItemView>();

    /**
     * Created on the first attach and registered with the bookshelf once. The null check stops
     * later attaches from registering a second observer, and it stays registered after rows
     * detach.
     */
    private static BookTransferObserver mBookTransferObserver = null;

    private BookActionView mActionView = null;
    /**
     * Bound by setItemData. Callbacks compare it by reference with the book they started for, to
     * tell whether the row has since been reused for another book.
     */
    private DkCloudStoreBook mStoreBook = null;

    /**
     * In select mode the button shows EDIT, with mIsSelected as its selected state, in place of
     * any book action.
     */
    private boolean mInSelectMode = false;
    private boolean mIsSelected = false;

    public PurchasedBookItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * If called before onFinishInflate, the values are only stored and appear on the next update,
     * since onFinishInflate does not refresh the button.
     */
    public void setItemData(DkCloudStoreBook storeBook, boolean inSelectMode, boolean selected) {
        mStoreBook = storeBook;
        mInSelectMode = inSelectMode;
        mIsSelected = selected;
        if (mActionView != null) {
            updateActionView();
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        mActionView = (BookActionView) findViewById(R.id.bookshelf__purchased_book_item_view__action_view);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        mAttachedViewList.remove(this);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Added to the list before the observer exists, so the row is already reachable when the
        // first bookshelf event arrives.
        mAttachedViewList.add(this);
        if (mBookTransferObserver == null) {
            mBookTransferObserver = new BookTransferObserver();
            Bookshelf.get().addOnItemChangeListener(mBookTransferObserver);
            Bookshelf.get().addOnBookTransferInProgressListener(mBookTransferObserver);
        }
    }

    /**
     * With onlyActionView true the action and click handler are rebuilt. With false, only the
     * transfer progress and paused flag of the local Book are pushed to the button, leaving the
     * action as it is. Nothing happens if the book is not on the bookshelf.
     */
    private void updateUi(boolean onlyActionView) {
        // 防止转到界面上时，数据未到，UI未初始化，就到达了，网络回调的状态复原函数
        if (mActionView == null) {
            return;
        }
        if (mStoreBook == null) {
            return;
        }
        if (onlyActionView) {
            updateActionView();
        } else {
            Book book = Bookshelf.get().findBookByUuid(mStoreBook.getBookUuid());
            if (book != null) {
                mActionView.refreshViewWhenScheduleChanged(book.getTransferPercentage()
                        / 100, book.isDownloadPaused());
            }
        }
    }

    /**
     * Expects mActionView to be non-null. The status is read once and captured by the click
     * listener, so a click acts on the status seen at bind time until the next update.
     */
    private void updateActionView() {
        if (mStoreBook == null) {
            mActionView.setOnClickListener(null);
            return;
        }

        if (mInSelectMode) {
            mActionView.setAction(BookAction.EDIT, mIsSelected);
            return;
        }

        // Purchased books map status to action: UPDATE to CAN_UPDATE, ORDER to GIFI for gift
        // sources and DOWNLOAD otherwise, DOWNLOAD to READ, DOWNLOADING to DOWNLOADING plus
        // progress, and TRADING to a disabled CONNECTING. Any other status keeps the previous
        // action.
        if (mStoreBook instanceof DkCloudPurchasedBook) {
            final StoreBookStatus status =
                    DkCloudBookStatusHelper.getCloudBookStatusByUuid(mStoreBook.getBookUuid());
            // Re-enables first, so a reused row that downloadBook had disabled becomes clickable
            // again. Only TRADING disables it below.
            mActionView.setEnabled(true);
            switch (status) {
                case UPDATE:
                    mActionView.setAction(BookAction.CAN_UPDATE);
                    break;
                case ORDER:
                    if (mStoreBook.getBookSourceType() == DkStoreBookSourceType.GIFT) {
                        mActionView.setAction(BookAction.GIFI);
                    } else {
                        mActionView.setAction(BookAction.DOWNLOAD);
                    }
                    break;
                case DOWNLOAD:
                    mActionView.setAction(BookAction.READ);
                    break;
                case DOWNLOADING:
                    mActionView.setAction(BookAction.DOWNLOADING);
                    final Book book = Bookshelf.get().findBookByUuid(mStoreBook.getBookUuid());
                    if (book != null) {
                        mActionView.refreshViewWhenScheduleChanged(
                                book.getTransferPercentage() / 100,
                                book.isDownloadPaused());
                    }
                    break;
                case TRADING:
                    mActionView.setEnabled(false);
                    mActionView.setAction(BookAction.CONNECTING);
                    break;
                default:
                    break;
            }
            mActionView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // DOWNLOAD and DOWNLOADING both open the local copy if the bookshelf has it.
                    // TRADING and other statuses ignore the click.
                    switch (status) {
                        case DOWNLOAD:
                        case DOWNLOADING:
                            final Book book = Bookshelf.get().findBookByUuid(
                                    mStoreBook.getBookUuid());
                            if (book != null) {
                                ManagedContext
                                        .of(DkApp.get().getTopActivity())
                                        .queryFeature(ReaderFeature.class)
                                        .openBook(book);
                            }
                            break;
                        case ORDER:
                            downloadBook(PurchasedBookItemView.this, mStoreBook);
                            break;
                        case UPDATE:
                            updateBook(PurchasedBookItemView.this, mStoreBook);
                            break;
                        default:
                            break;
                    }
                }
            });
        } else {
            // The trading check comes first, so a book being traded shows CONNECTING even if its
            // id passes checkAudioId. Whatever action is shown, a click opens the book by uuid.
            if (DkSeller.get().isBookTrading(mStoreBook.getBookUuid())) {
                mActionView.setAction(BookAction.CONNECTING);
            } else if (Book.checkAudioId(mStoreBook.getBookUuid())) {
                mActionView.setAction(BookAction.LISTEN);
            } else {
                mActionView.setAction(BookAction.READ);
            }
            mActionView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    openFiction(PurchasedBookItemView.this, mStoreBook);
                }
            });
        }
    }

    /**
     * Opens by uuid alone, through the reader feature of the top activity, so no local Book object
     * is looked up first.
     */
    private static void openFiction(final PurchasedBookItemView itemView,
            final DkCloudStoreBook storeBook) {
        ManagedContext
                .of(DkApp.get().getTopActivity())
                .queryFeature(ReaderFeature.class)
                .openBook(
                        storeBook.getBookUuid(),
                        null);
    }

    /**
     * Expects a DkCloudPurchasedBook, since it is cast below. The flow disables the row and marks
     * the book as trading, fetches the detail, then asks the user with the EPUB size. On accept it
     * downloads with the chosen transfer option; on decline it cancels trading and restores the
     * row.
     */
    private static void downloadBook(final PurchasedBookItemView itemView,
            final DkCloudStoreBook storeBook) {
        itemView.mActionView.setEnabled(false);
        itemView.mActionView.setAction(BookAction.CONNECTING);
        // Every path that does not start a download calls cancelTrading to undo this mark:
        // declining the prompt or a failed detail fetch.
        DkSeller.get().prepareTrading(
                storeBook.getBookUuid());
        DkStore.get().fetchBookDetail(storeBook.getBookUuid(), false,
                new DkStore.FetchBookDetailHandler() {

                    @Override
                    public void onFetchBookDetailOk(DkStoreItem item) {
                        final DkStoreBookDetail bookDetail = (DkStoreBookDetail) item;
                        BookTransferPrompter.promptBookSizeForDownload(
                                ManagedApp.get().getTopActivity(),
                                bookDetail.getEpubSize(),
                                new IFileTransferChoiceListener() {

                                    @Override
                                    public void onChoice(boolean download,
                                            FlowChargingTransferChoice choice) {
                                        if (download) {
                                            final DkCloudPurchasedBook book =
                                                    (DkCloudPurchasedBook) storeBook;
                                            DkSeller.get().downloadCloudBook(book.getBookUuid(),
                                                    bookDetail,
                                                    new DkSeller.DownloadCloudBookHandler() {
                                                        @Override
                                                        public void onDownloadCloudBookStarted() {
                                                            // The book is marked gifted as soon as the download
                                                            // starts, before it finishes.
                                                            DkUserPurchasedBooksManager.get()
                                                                    .markGifted(book);
                                                        }

                                                        @Override
                                                        public void onDownloadCloudBookError(
                                                                String error) {
                                                            // Only re-enables the button. The action stays
                                                            // CONNECTING until a bookshelf event or a rebind
                                                            // recomputes it.
                                                            if (itemView.mStoreBook == storeBook) {
                                                                itemView.mActionView
                                                                        .setEnabled(true);
                                                            }
                                                        }

                                                        @Override
                                                        public void onDownloadCloudBookCanceled() {
                                                            if (itemView.mStoreBook == storeBook) {
                                                                itemView.mActionView
                                                                        .setEnabled(true);
                                                            }
                                                        }
                                                    },
                                                    choice);
                                        } else {
                                            DkSeller.get().cancelTrading(
                                                    storeBook.getBookUuid());
                                            // Besides re-enabling, updateActionView replaces
                                            // CONNECTING with the action for the book's current
                                            // status.
                                            if (itemView.mStoreBook == storeBook) {
                                                itemView.mActionView.setEnabled(true);
                                                itemView.updateActionView();
                                            }
                                        }
                                    }
                                });
                    }

                    @Override
                    public void onFetchBookDetailError(String error) {
                        DkSeller.get().cancelTrading(
                                storeBook.getBookUuid());
                        if (!TextUtils.isEmpty(error)) {
                            DkToast.makeText(itemView.getContext(),
                                    error, Toast.LENGTH_LONG).show();
                        }
                        if (itemView.mStoreBook == storeBook) {
                            itemView.mActionView.setEnabled(true);
                        }
                    }
                });
    }

    /**
     * Expects the book to be on the local bookshelf, as its result is used without a null check,
     * and acts only on store books. EPUB packages prompt with the file size, then update through
     * DkSeller with the user's transfer choice, and both callbacks restore the row. Other packages
     * fetch the manifest directly and upgrade with a Wi-Fi-only choice, with no prompt and no row
     * change.
     */
    private static void updateBook(final PurchasedBookItemView itemView,
            final DkCloudStoreBook storeBook) {
        final Book book = Bookshelf.get().findBookByUuid(storeBook.getBookUuid());
        if (!book.isDkStoreBook()) {
            return;
        }

        if (book.getPackageType() == BookPackageType.EPUB) {
            BookTransferPrompter.promptBookSizeForDownload(
                    ManagedApp.get().getTopActivity(), book.getFileSize(),
                    new IFileTransferChoiceListener() {

                        @Override
                        public void onChoice(boolean download, FlowChargingTransferChoice choice) {
                            if (download) {
                                // Checked before disabling because the prompt is asynchronous, and
                                // the row may show another book by the time the user answers.
                                if (itemView.mStoreBook == storeBook) {
                                    itemView.mActionView.setEnabled(false);
                                    itemView.mActionView.setAction(BookAction.CONNECTING);
                                }
                                DkSeller.get().prepareTrading(
                                        book.getBookUuid());
                                DkSeller.get().updateBook(book, new FetchBookManifestHandler() {

                                    @Override
                                    public void onFetchBookManifestOk(String contentId,
                                            DkCloudBookManifest manifest) {
                                        if (itemView.mStoreBook == storeBook) {
                                            itemView.mActionView.setEnabled(true);
                                            itemView.updateActionView();
                                        }
                                    }

                                    @Override
                                    public void onFetchBookManifestError(DkStoreBookDetailInfo info,
                                            String error) {
                                        if (!TextUtils.isEmpty(error)) {
                                            // Uses the application context rather than the row,
                                            // which may no longer be shown when the callback runs.
                                            DkToast.makeText(
                                                    DkApp.get(),
                                                    error, Toast.LENGTH_LONG).show();
                                        }
                                        if (itemView.mStoreBook == storeBook) {
                                            itemView.mActionView.setEnabled(true);
                                            itemView.updateActionView();
                                        }
                                    }
                                }, choice);
                            }
                        }

                    });

        } else {
            DkCloudStorage.get().fetchBookManifest(
                    book.getBookUuid(),
                    new FetchBookManifestHandler() {

                        @Override
                        public void onFetchBookManifestError(final DkStoreBookDetailInfo info,
                                String error) {
                            if (!TextUtils.isEmpty(error)) {
                                DkToast.makeText(
                                        DkApp.get(),
                                        error, Toast.LENGTH_LONG).show();
                            }
                        }

                        @Override
                        public void onFetchBookManifestOk(String contentId,
                                DkCloudBookManifest manifest) {
                            ((EpubBook) book).upgrade(manifest, FlowChargingTransferChoice.Default
                                    .wifiOnly());
                        }

                    });
        }
    }

    /**
     * One instance serves every row. It maps bookshelf events to rows by matching uuids against
     * mAttachedViewList, and only rows bound to a DkCloudPurchasedBook are ever matched.
     */
    private static class BookTransferObserver implements
            LocalBookshelf.OnItemChangeListener,
            LocalBookshelf.OnBookTransferInProgressListener {

        @Override
        public void onItemChanged(BookshelfItem item, int clue) {
            if (!(item instanceof Book)) {
                return;
            }
            // only content and download changes matter here
            if ((clue & 0x48) == 0) {
                return;
            }
            Book book = (Book) item;
            // Stops at the first attached row with the same uuid and fully rebuilds its action, so
            // the status change shows at once.
            for (PurchasedBookItemView cv : mAttachedViewList) {
                if (cv.mStoreBook instanceof DkCloudPurchasedBook) {
                    DkCloudPurchasedBook storeBook = (DkCloudPurchasedBook) cv.mStoreBook;
                    if (storeBook.getBookUuid().equals(book.getBookUuid())) {
                        cv.updateUi(true);
                        return;
                    }
                }
            }
        }

        @Override
        public void onBookTransferInProgress(Book book) {
            // Progress events update only the progress and paused state of the first matching row,
            // without recomputing its action.
            for (PurchasedBookItemView cv : mAttachedViewList) {
                if (cv.mStoreBook instanceof DkCloudPurchasedBook) {
                    DkCloudPurchasedBook storeBook = (DkCloudPurchasedBook) cv.mStoreBook;
                    if (storeBook.getBookUuid().equals(book.getBookUuid())) {
                        cv.updateUi(false);
                        return;
                    }
                }
            }
        }

    }

}
