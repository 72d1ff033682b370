/*
 * Page controller for the purchased-books screen. It registers its PurchasedFeature as a local
 * feature, builds the view with that feature and itself, and answers the Selectable edit calls by
 * delegating them to the view. Deleting runs from deleteSelected's confirm dialog to the feature's
 * hideBook, then to hidePurchasedBook, which hides plain books on the server first and fictions
 * second, then toasts, runs the caller's callback and refreshes the view. Upgrading filters the
 * cloud books down to shelf copies in the NORMAL state, asks about download size, then updates
 * each book through DkSeller.
 */
package com.evlerio.reader.ui.personal;

import android.text.TextUtils;
import android.widget.Toast;

import com.evlerio.core.app.ManagedContext;
import com.evlerio.core.app.ManagedContextBase;
import com.evlerio.core.app.OkCancelDialog;
import com.evlerio.core.ui.DialogBox;
import com.evlerio.reader.BaseEnv;
import com.evlerio.reader.DkApp;
import com.evlerio.reader.ReaderEnv;
import com.evlerio.reader.ReaderFeature;
import com.evlerio.reader.common.async.callback.AsyncOperationCallback;
import com.evlerio.reader.domain.account.prefs.PersonalPrefs;
import com.evlerio.reader.domain.bookshelf.Book;
import com.evlerio.reader.domain.bookshelf.BookState;
import com.evlerio.reader.domain.bookshelf.Bookshelf;
import com.evlerio.reader.domain.cloud.DkCloudBookManifest;
import com.evlerio.reader.domain.cloud.DkCloudPurchasedBook;
import com.evlerio.reader.domain.cloud.DkCloudPurchasedFiction;
import com.evlerio.reader.domain.cloud.DkCloudStorage;
import com.evlerio.reader.domain.cloud.DkCloudStoreBook;
import com.evlerio.reader.domain.cloud.DkUserPurchasedBooksManager;
import com.evlerio.reader.domain.cloud.DkUserPurchasedFictionsManager;
import com.evlerio.reader.domain.store.DkStoreBookDetailInfo;
import com.evlerio.reader.ui.bookshelf.BookTransferPrompter;
import com.evlerio.reader.ui.bookshelf.Selectable;
import com.evlerio.reader.ui.general.ConfirmDialogBox;
import com.evlerio.reader.ui.general.DkToast;
import com.evlerio.reader.ui.general.FileTransferPrompter;
import com.evlerio.reader.ui.general.WaitingDialogBox;
import com.evlerio.reader.ui.general.expandable.ViewMode;
import com.evlerio.reader.ui.store.DkSeller;
import com.evlerio.reader.ui.store.WebPageHelper;
import com.evlerio.readercore.R;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class PurchasedBooksControllerV4 extends StatusBarController implements Selectable {

    private final PurchasedBooksViewV4 mPurchasedBooksView;
    private final PurchasedFeature mPurchasedBooksFeature = new PurchasedFeature();
    /**
     * Holds the sort type's enum name; older stored values such as "purchased", "cloud_only" and
     * "group" are mapped back in getPurchasedSortType.
     */
    private static final String PREF_KEY_SHOWING_PURCHASED_LIST = "showing_purchased_list";

    public PurchasedBooksControllerV4(ManagedContextBase context) {
        super(context,true);
        // The feature is registered before the view is built, so it can be queried from the
        // context while the view is set up; the view also receives it directly.
        getContext().registerLocalFeature(mPurchasedBooksFeature);
        this.mPurchasedBooksView = new PurchasedBooksViewV4(getContext(), this.mPurchasedBooksFeature, this);
        setContentView(this.mPurchasedBooksView);
    }

    protected void onActive(boolean resumeFromLocked) {
        super.onActive(resumeFromLocked);
        this.mPurchasedBooksView.reportVisibleItems();
        // Only when resuming from the locked state is the purchased red-dot flag cleared; every
        // activation reports visible items for logging.
        if (resumeFromLocked) {
            PersonalPrefs.get().setShowPurchasedDot(false);
        }
    }

    protected void onDeactive() {
        super.onDeactive();
        this.mPurchasedBooksView.onDeactive();
    }

    protected void onDetachFromStub() {
        super.onDetachFromStub();
    }

    protected boolean onBack() {
        // The view consumes back first, then an active search is cleared; only when neither
        // applies does the page handle back itself.
        if (this.mPurchasedBooksView != null && this.mPurchasedBooksView.onBack()) {
            return true;
        }
        if (this.mPurchasedBooksView.inSearchMode()) {
            this.mPurchasedBooksView.clearSearchText();
            return true;
        }
        return super.onBack();
    }

    private void upgradeBooks(List<DkCloudStoreBook> cloudStoreBooks, final Runnable startRunnable, final Runnable endRunnable) {
        // Null or empty input ends at once: endRunnable runs if given, and no prompt or start
        // callback happens.
        if (cloudStoreBooks == null || cloudStoreBooks.size() == 0) {
            if (endRunnable != null) {
                endRunnable.run();
                return;
            }
            return;
        }
        int readyDownloadSize = 0;
        final ArrayList<Book> updateables = new ArrayList(cloudStoreBooks.size());
        for (DkCloudStoreBook cloudStoreBook : cloudStoreBooks) {
            Book book = Bookshelf.get().findBookByUuid(cloudStoreBook.getBookUuid());
            // Only books found on the shelf by uuid and in the NORMAL state are updated; others
            // are skipped and add nothing to the size.
            if (!(book == null || book.getBookState() != BookState.NORMAL)) {
                updateables.add(book);
                // Example: shelf books of 1000 and 2500 bytes give a readyDownloadSize of 3500,
                // which the prompter uses to decide how to ask about data usage.
                readyDownloadSize = (int) (((long) readyDownloadSize) + book.getFileSize());
            }
        }

        //会弹出提示是否为流量下载
        BookTransferPrompter.promptBookSizeForDownload(DkApp.get().getTopActivity(), readyDownloadSize, new FileTransferPrompter.IFileTransferChoiceListener() {
            public void onChoice(boolean confirmed, FileTransferPrompter.FlowChargingTransferChoice choice) {
                // If the user declines, neither startRunnable nor endRunnable runs.
                if (confirmed) {
                    if (startRunnable != null) {
                        startRunnable.run();
                    }
                    int downloadCount = updateables.size();
                    // When every cloud book was filtered out, the prompt was still shown, and
                    // confirming just runs endRunnable.
                    if (downloadCount == 0) {
                        if (endRunnable != null) {
                            endRunnable.run();
                            return;
                        }
                        return;
                    }
                    for (int i = 0; i < downloadCount; i++) {
                        final Book book = updateables.get(i);
                        DkSeller.get().updateBook(book, new DkCloudStorage.FetchBookManifestHandler() {
                            public void onFetchBookManifestOk(String bookUuid, DkCloudBookManifest manifest) {
                                // endRunnable fires on the callback for the last book in the list,
                                // success or error, without waiting for callbacks of earlier
                                // books.
                                if (book == updateables.get(updateables.size() - 1) && endRunnable != null) {
                                    endRunnable.run();
                                }
                            }

                            public void onFetchBookManifestError(DkStoreBookDetailInfo storeBookDetailInfo, String error) {
                                // An empty error message gives no toast; the end check below still
                                // runs.
                                if (!TextUtils.isEmpty(error)) {
                                    DkToast.makeText(PurchasedBooksControllerV4.this.getContext(), error, Toast.LENGTH_LONG).show();
                                }
                                if (book == updateables.get(updateables.size() - 1) && endRunnable != null) {
                                    endRunnable.run();
                                }
                            }
                        }, choice);
                    }
                }
            }
        });
    }

    private void hidePurchasedBook(final Runnable endRunnable, final List<DkCloudStoreBook> data) {
        // The waiting dialog stays up until one of the server callbacks below dismisses it.
        final DialogBox dialog = WaitingDialogBox.show(getContext(), "",
                getString(R.string.store__shared__purchased_book_delete), true, false);
        final LinkedList<String> deleteList = new LinkedList();
        final LinkedList<String> deleteFictionList = new LinkedList();
        // Items are split by class into book and fiction uuids; items of neither class go to
        // neither list but still count in data.size() for the success toast.
        for (DkCloudStoreBook item : data) {
            if (item instanceof DkCloudPurchasedBook) {
                deleteList.add(item.getBookUuid());
            } else if (item instanceof DkCloudPurchasedFiction) {
                deleteFictionList.add(item.getBookUuid());
            }
        }
        // The book hide request is always sent, even with an empty uuid list; the fiction request
        // is chained only after it succeeds.
        DkUserPurchasedBooksManager.get().hideBook(new AsyncOperationCallback<Void>(){
            @Override
            public void onCanceled() {

            }

            @Override
            public void onFailed(int errorCode, String error) {
                // On failure the list view is not refreshed; only the dialog, an optional toast
                // and endRunnable are handled.
                dialog.dismiss();
                if (!TextUtils.isEmpty(error)) {
                    DkToast.makeText(getContext(), error, Toast.LENGTH_LONG).show();
                }
                if (endRunnable != null) {
                    endRunnable.run();
                }
            }

            @Override
            public void onSucceeded(Void value) {
                if (deleteFictionList.size() > 0) {
                    DkUserPurchasedFictionsManager.get().hideFiction(new AsyncOperationCallback<Void>() {
                        @Override
                        public void onCanceled() {

                        }

                        @Override
                        public void onFailed(int errorCode, String error) {
                            // Unlike the book failure path, an empty fiction error falls back to a
                            // generic delete-failed message.
                            dialog.dismiss();
                            if (!TextUtils.isEmpty(error)) {
                                DkToast.makeText(getContext(), error, Toast.LENGTH_LONG).show();
                            } else {
                                DkToast.makeText(getContext(), R.string.bookshelf__shared__delete_fail, Toast.LENGTH_LONG).show();
                            }
                            if (endRunnable != null) {
                                endRunnable.run();
                            }
                        }

                        @Override
                        public void onSucceeded(Void value) {
                            dialog.dismiss();
                            // The count is the whole selection: for example 3 books and 2 fictions
                            // toast 5.
                            DkToast.makeText(getContext(), String.format(getString(R.string.bookshelf__shared__delete_files_num), data.size()), Toast.LENGTH_LONG).show();
                            if (endRunnable != null) {
                                endRunnable.run();
                            }
                            // The view refresh runs after endRunnable, with the full selection
                            // list.
                            mPurchasedBooksView.updateView(data);
                        }
                    }, deleteFictionList.toArray(new String[0]));
                } else {
                    // With no fictions selected, success of the book request alone completes the
                    // flow in the same order.
                    dialog.dismiss();
                    DkToast.makeText(getContext(), String.format(getString(R.string.bookshelf__shared__delete_files_num), data.size()), Toast.LENGTH_LONG).show();
                    if (endRunnable != null) {
                        endRunnable.run();
                    }
                    mPurchasedBooksView.updateView(data);
                }
            }
        }, deleteList.toArray(new String[0]));
    }

    public boolean canDragToSwitch() {
        // Drag switching is allowed only outside edit mode.
        if (this.mPurchasedBooksView.getAdapter().getViewMode() != ViewMode.Edit) {
            return true;
        }
        return false;
    }


    private class PurchasedFeature implements PurchasedBooksFeature {
        private PurchasedFeature() {
        }

        public PurchasedSortType getPurchasedSortType() {
            // Defaults to the TIME name. Example: a stored "cloud_only" returns NAME, "purchased"
            // returns TIME; any other string goes to valueOf, which throws
            // IllegalArgumentException for a name that is not a constant.
            String prefString = ReaderEnv.get().getPrefString(BaseEnv.PrivatePref.BOOKSHELF, PREF_KEY_SHOWING_PURCHASED_LIST,
                    PurchasedSortType.TIME.toString());
            if (prefString.equals("purchased")) {
                return PurchasedSortType.TIME;
            }
            if (prefString.equals("cloud_only")) {
                return PurchasedSortType.NAME;
            }
            if (prefString.equals("group")) {
                return PurchasedSortType.GROUP;
            }
            // The CLOUD_ONLY constant's own name is also mapped to NAME.
            if (prefString.equals(PurchasedSortType.CLOUD_ONLY.toString())) {
                return PurchasedSortType.NAME;
            }
            return PurchasedSortType.valueOf(prefString);
        }

        public void setPurchasedSortType(PurchasedSortType sortType) {
            ReaderEnv.get().setPrefString(BaseEnv.PrivatePref.BOOKSHELF, PREF_KEY_SHOWING_PURCHASED_LIST, sortType.toString());
            // The change is committed right away, so it survives leaving the page.
            ReaderEnv.get().commitPrefs();
        }

        public void showBookDetail(DkCloudStoreBook storeBook) {
            WebPageHelper.showBookHomePage(ManagedContext.of(PurchasedBooksControllerV4.this.getContext()), 0, storeBook.getBookUuid(),
                    "Purchased_" + storeBook.getBookUuid());
        }

        public void showPersonalSubscribeController() {
            PurchasedBooksControllerV4.this.getContext().queryFeature(ReaderFeature.class).pushPageSmoothly(WebPageHelper.createSubscribePage(PurchasedBooksControllerV4.this.getContext()), null);
        }

        public void showPersonalGiftController() {
            PurchasedBooksControllerV4.this.getContext().queryFeature(ReaderFeature.class).pushPageSmoothly(new PersonalRedeemsControllerV4(PurchasedBooksControllerV4.this.getContext(), true), null);
        }

        public void upgradeAllBooks() {
            // Upgrade-all passes no start or end callbacks, so the caller gets no completion
            // signal.
            List<DkCloudStoreBook> books = mPurchasedBooksView.getUpgradableBooks();
            PurchasedBooksControllerV4.this.upgradeBooks(books, null, null);
        }

        public void hideBook(Runnable endRunnable, List<DkCloudStoreBook> data) {
            // An empty selection only shows a short toast; onFinish is not run in that case.
            if (data.size() == 0) {
                DkToast.makeText(PurchasedBooksControllerV4.this.getContext(), R.string.bookshelf__shared__unselect_any_books, Toast.LENGTH_SHORT).show();
            } else {
                PurchasedBooksControllerV4.this.hidePurchasedBook(endRunnable, data);
            }
        }
    }

    @Override
    public void gotoEdit(int group, int childPosition) {
        mPurchasedBooksView.gotoEdit(group, childPosition);
    }

    @Override
    public void exitEdit() {
        mPurchasedBooksView.exitEdit();
    }

    @Override
    public void selectAll() {
        mPurchasedBooksView.selectAll();
    }

    @Override
    public void unSelectAll() {
        mPurchasedBooksView.unSelectAll();
    }

    @Override
    public void deleteSelected(Runnable onFinish) {
        // Back dismisses the confirm dialog but a touch outside does not; cancelling runs nothing,
        // so onFinish is not called.
        ConfirmDialogBox dlg = new ConfirmDialogBox(getContext());
        dlg.setPrompt(R.string.bookshelf__remove_books_in_purchased_dlg__title);
        dlg.setCancelLabel(R.string.general__shared__cancel);
        dlg.setOkLabel(R.string.general__shared__remove);
        dlg.setCancelOnBack(true);
        dlg.setCancelOnTouchOutside(false);
        dlg.open(new OkCancelDialog.OnOkCancelListener() {
            @Override
            public void onOk(OkCancelDialog sender) {
                List<DkCloudStoreBook> selectBooks = new ArrayList<DkCloudStoreBook>();
                // The adapter's selection list is untyped; only DkCloudStoreBook entries are kept
                // for hiding.
                List<?> selectItems = mPurchasedBooksView.getAdapter().getSelectedItems();
                for (int i = 0; i < selectItems.size(); ++i) {
                    if (selectItems.get(i) instanceof DkCloudStoreBook) {
                        selectBooks.add((DkCloudStoreBook) selectItems.get(i));
                    }
                }
                // onFinish is handed down to the hide flow, which runs it on server success or
                // failure.
                mPurchasedBooksFeature.hideBook(onFinish, selectBooks);
            }

            @Override
            public void onCancel(OkCancelDialog sender) {

            }
        });
    }

    @Override
    public boolean isSelectedAll() {
        return mPurchasedBooksView.isSelectedAll();
    }

    @Override
    public int getSelectedCount() {
        return mPurchasedBooksView.getSelectedCount();
    }

    @Override
    public void lockBelowView() {
        // The Selectable lock calls map onto the view's cloud lock and unlock.
        mPurchasedBooksView.lockCloudView();
    }

    @Override
    public void unLockBelowView() {
        mPurchasedBooksView.unLockCloudView();
    }

    @Override
    public void onListItemClick(int type, int position) {
        mPurchasedBooksView.onListItemClick(type, position);
    }

    @Override
    public String getBottomText() {
        // The three Selectable text getters return null here, so this page supplies no custom
        // bottom or top text.
        return null;
    }

    @Override
    public String getTopSelectedText() {
        return null;
    }

    @Override
    public String getTopUnSelectText() {
        return null;
    }

}
