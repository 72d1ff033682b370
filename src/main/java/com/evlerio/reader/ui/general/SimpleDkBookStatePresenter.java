/*
 * Drives a single action label for one book. present fills in the label's text and color from the
 * book's current bookshelf state, and sets a click handler that re-reads that state before
 * reading, downloading or doing nothing. Serial titles always go straight to readFiction. For a
 * book not on the shelf, a download first fetches store details behind a cancelable waiting
 * dialog, then asks about the download size before starting. A failed local download is resumed
 * after the same prompt.
 */
package com.evlerio.reader.ui.general;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.evlerio.core.app.CancelDialog;
import com.evlerio.core.app.ManagedContext;
import com.evlerio.core.ui.DialogBox;
import com.evlerio.reader.DkApp;
import com.evlerio.reader.ReaderFeature;
import com.evlerio.reader.common.ObjectWrapper;
import com.evlerio.reader.domain.bookshelf.Book;
import com.evlerio.reader.domain.bookshelf.BookState;
import com.evlerio.reader.domain.bookshelf.Bookshelf;
import com.evlerio.reader.domain.cloud.DkCloudPurchasedBook;
import com.evlerio.reader.domain.cloud.DkUserPurchasedBooksManager;
import com.evlerio.reader.domain.store.DkStore;
import com.evlerio.reader.domain.store.DkStoreBookDetail;
import com.evlerio.reader.domain.store.DkStoreItem;
import com.evlerio.reader.ui.bookshelf.BookTransferPrompter;
import com.evlerio.reader.ui.store.DkSeller;
import com.evlerio.readercore.R;

public class SimpleDkBookStatePresenter {
    private final ManagedContext mManagedContext;
    private final String mBookId;
    private final String mBookName;
    /**
     * Serial books skip all bookshelf checks, both for the label and in the click handler.
     */
    private final boolean mIsSerial;

    public SimpleDkBookStatePresenter(ManagedContext mc, String bookId, String bookName, boolean isSerial) {
        mManagedContext = mc;
        mBookId = bookId;
        mBookName = bookName;
        mIsSerial = isSerial;
    }

    public void present(DkLabelView view) {
        final Context context = view.getContext();

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (mIsSerial) {
                    readFiction();
                    return;
                }
                // State is looked up again on each click, so the action follows the shelf even
                // when the label drawn by present is out of date.
                Book localBook = Bookshelf.get().findBookByUuid(mBookId);
                boolean shouldDownload = localBook == null || localBook.getBookState() == BookState.CLOUD_ONLY;
                if (shouldDownload) {
                    downloadBook();
                } else if (localBook.hasDownloadTask()) {
                    if (localBook.isDownloadFailed()) {
                        downloadBook();
                    }
                } else {
                    readBook();
                }
            }
        });

        // Default dark text; the branches below switch to the lighter gray only while a download
        // is running or paused.
        view.setTextColor(context.getResources().getColor(R.color.general__shared__555555));
        if (mIsSerial) {
            view.setText(R.string.personal__feed__read_book);
        } else {
            Book localBook = Bookshelf.get().findBookByUuid(mBookId);
            boolean shouldDownload = localBook == null || localBook.getBookState() == BookState.CLOUD_ONLY;
            if (shouldDownload) {
                view.setText(R.string.personal__feed__download_book);
            } else if (localBook.hasDownloadTask()) {
                if (localBook.isDownloadFailed()) {
                    view.setText(R.string.personal__feed__download_book);
                } else {
                    if (localBook.isDownloadPaused()) {
                        view.setTextColor(context.getResources().getColor(R.color.general__shared__999999));
                        view.setText(R.string.personal__feed__downloading_paused);
                    } else {
                        view.setTextColor(context.getResources().getColor(R.color.general__shared__999999));
                        view.setText(R.string.personal__feed__downloading_book);
                    }
                }
            } else {
                view.setText(R.string.personal__feed__read_book);
            }
        }
    }

    private void readFiction() {
        DkBookActions.readFiction(mManagedContext, mBookId);
    }

    private void downloadBook() {
        // Without a purchase record for this id the method returns silently, whatever the shelf
        // state.
        final DkCloudPurchasedBook purchasedBook = DkUserPurchasedBooksManager.get().getBookEssential(mBookId);
        if (null == purchasedBook) {
            return;
        }
        final Book localBook = Bookshelf.get().findBookByUuid(mBookId);
        boolean shouldDownload = localBook == null || localBook.getBookState() == BookState.CLOUD_ONLY;
        if (shouldDownload) {
            // A mutable holder lets the cancel listener, an inner class, flip a flag that the
            // fetch callbacks read later. Once the flag is set, both callbacks return at once and
            // leave the dialog alone.
            final ObjectWrapper<Boolean> cancelled = new ObjectWrapper<Boolean>(false);
            final DialogBox dialog = WaitingDialogBox.show(
                    DkApp.get().getTopActivity(),
                    "",
                    mManagedContext.getString(R.string.personal__feed__obtaining_book_info),
                    true, true, new CancelDialog.OnCancelListener() {
                        @Override
                        public void onCancel(CancelDialog cd) {
                            cancelled.set(true);
                        }
                    });
            DkStore.get().fetchBookDetail(mBookId, false, new DkStore.FetchBookDetailHandler() {
                @Override
                public void onFetchBookDetailOk(DkStoreItem result) {
                    if (cancelled.get()) {
                        return;
                    }
                    dialog.dismiss();
                    // The result is treated as a book detail; its EPUB size feeds the size prompt,
                    // and the detail itself is passed on to the download.
                    final DkStoreBookDetail bookDetail = (DkStoreBookDetail) result;

                    BookTransferPrompter.promptBookSizeForDownload(DkApp.get().getTopActivity(), bookDetail.getEpubSize(), new FileTransferPrompter.IFileTransferChoiceListener() {
                        @Override
                        public void onChoice(boolean transfer, FileTransferPrompter.FlowChargingTransferChoice choice) {
                            if (!transfer) {
                                return;
                            }
                            // The handler callbacks are empty, so start, error and cancel produce
                            // no feedback here; the network choice from the prompt is passed
                            // along.
                            DkSeller.get().downloadCloudBook(purchasedBook.getBookUuid(), bookDetail, new DkSeller.DownloadCloudBookHandler() {
                                @Override
                                public void onDownloadCloudBookError(String error) {
                                }

                                @Override
                                public void onDownloadCloudBookStarted() {
                                }

                                @Override
                                public void onDownloadCloudBookCanceled() {
                                }
                            }, choice);
                        }
                    });
                }

                @Override
                public void onFetchBookDetailError(String error) {
                    if (cancelled.get()) {
                        return;
                    }
                    dialog.dismiss();
                    // A null or empty error shows nothing beyond dismissing the dialog.
                    if (!TextUtils.isEmpty(error)) {
                        DkToast.makeText(DkApp.get().getTopActivity(), error, Toast.LENGTH_LONG).show();
                    }
                }
            });
        } else {
            // A local book with a running, paused or absent download task is left as is. Only a
            // failed task is resumed, with the prompt using the file size the shelf already knows.
            if (localBook.hasDownloadTask() && localBook.isDownloadFailed()) {
                BookTransferPrompter.promptBookSizeForDownload(DkApp.get().getTopActivity(), localBook.getFileSize(), new FileTransferPrompter.IFileTransferChoiceListener() {
                    @Override
                    public void onChoice(boolean transfer, FileTransferPrompter.FlowChargingTransferChoice choice) {
                        if (!transfer) {
                            return;
                        }
                        // The prompt's choice decides whether the resumed download is limited to
                        // Wi-Fi.
                        localBook.resumeDownload(choice.wifiOnly());
                    }
                });
            }
        }
    }

    private void readBook() {
        Book localBook = Bookshelf.get().findBookByUuid(mBookId);
        // The book may have left the shelf since the click was decided; in that case nothing
        // opens.
        if (null != localBook) {
            mManagedContext.queryFeature(ReaderFeature.class).openBook(localBook);
        }
    }
}
