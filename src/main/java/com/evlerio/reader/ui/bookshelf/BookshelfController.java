/*
 * Runs the bookshelf screen. It shows a home list of all books, can blur a category page in over
 * it, and has a selection mode driven by a book manager popup. Uploading, removing, clearing and
 * importing books each confirm with the user first and then act. The controller owns the selection
 * set and the select and drag listener lists, and exposes them by registering itself as a local
 * feature; listeners are told only when the set or the mode really changes. Expanding a category
 * locks the surfing switch and hides the shelf from screen readers, and onRequestDetach undoes
 * both after the blur-out before running any pending collapse callback. DragGesture turns a long
 * press into a floating DragView that can reorder items, merge two into a new category or pull one
 * out of a category; a release that moved nothing opens the book manager with that item selected.
 */
package com.evlerio.reader.ui.bookshelf;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.view.animation.Transformation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import android.widget.Toast;
import androidx.core.view.ViewCompat;

import com.evlerio.core.app.CancelDialog;
import com.evlerio.core.app.Controller;
import com.evlerio.core.app.ManagedContextBase;
import com.evlerio.core.app.Navigating;
import com.evlerio.core.app.OkCancelDialog;
import com.evlerio.core.app.OkNoCancelDialog;
import com.evlerio.core.diagnostic.Debugger;
import com.evlerio.core.diagnostic.LogLevel;
import com.evlerio.core.sys.MainThread;
import com.evlerio.core.sys.Optional;
import com.evlerio.core.sys.PooledThread;
import com.evlerio.core.ui.HoverGesture;
import com.evlerio.core.ui.LongPressGesture;
import com.evlerio.core.ui.TopWindow;
import com.evlerio.core.ui.TranslateGesture;
import com.evlerio.core.ui.UiUtils;
import com.evlerio.core.ui.ViewGesture;
import com.evlerio.reader.DkApp;
import com.evlerio.reader.PrivacyManager;
import com.evlerio.reader.ReaderEnv;
import com.evlerio.reader.ReaderFeature;
import com.evlerio.reader.common.network.NetworkMonitor;
import com.evlerio.reader.common.ui.SystemUiConditioner;
import com.evlerio.reader.common.ui.SystemUiMode;
import com.evlerio.reader.common.webservices.WebQueryResult;
import com.evlerio.reader.common.webservices.WebSession;
import com.evlerio.reader.domain.account.AccountManager;
import com.evlerio.reader.domain.account.UserTypeUtils;
import com.evlerio.reader.domain.account.prefs.PersonalPrefs;
import com.evlerio.reader.domain.audio.AbkPlayer;
import com.evlerio.reader.domain.bookshelf.AbkBook;
import com.evlerio.reader.domain.bookshelf.Book;
import com.evlerio.reader.domain.bookshelf.BookCategory;
import com.evlerio.reader.domain.bookshelf.Bookshelf;
import com.evlerio.reader.domain.bookshelf.BookshelfItem;
import com.evlerio.reader.domain.bookshelf.DkBook;
import com.evlerio.reader.domain.bookshelf.MiCloudBooksManager;
import com.evlerio.reader.domain.cloud.DkUserCouponsManager;
import com.evlerio.reader.domain.document.epub.EpubEngineHelper;
import com.evlerio.reader.domain.statistics.DkReporter;
import com.evlerio.reader.domain.statistics.auto.processor.AutoLogManager;
import com.evlerio.reader.domain.store.DefaultSessionConfig;
import com.evlerio.reader.domain.store.DkFictionChapterDiscountInfo;
import com.evlerio.reader.domain.store.DkFictionDiscountInfo;
import com.evlerio.reader.domain.store.DkPersonalCenterService;
import com.evlerio.reader.domain.store.DkServerUriConfig;
import com.evlerio.reader.domain.store.DkSessionConfig;
import com.evlerio.reader.monitor.LaunchDestination;
import com.evlerio.reader.ui.account.SnsShareController;
import com.evlerio.reader.ui.general.ConfirmDialogBox;
import com.evlerio.reader.ui.general.DkSimulationInterpolator;
import com.evlerio.reader.ui.general.DkToast;
import com.evlerio.reader.ui.general.FileTransferPrompter;
import com.evlerio.reader.ui.general.LinearPagesController;
import com.evlerio.reader.ui.general.LoadingDialogBox;
import com.evlerio.reader.ui.general.WaitingDialogBox;
import com.evlerio.reader.ui.general.web.StorePageController;
import com.evlerio.reader.ui.surfing.SurfingFeature;
import com.evlerio.readercore.R;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class BookshelfController extends LinearPagesController implements BookshelfFeatureV4, SystemUiConditioner, Navigating, LaunchDestination {
    /**
     * Selected items. Because this is a set, selecting an item twice neither duplicates it nor
     * notifies listeners again. Only deselectItems removes entries.
     */
    private final HashSet<BookshelfItem> mSelectedItemSet = new HashSet();
    /**
     * Copy-on-write lists let a listener add or remove listeners while a notification loop is
     * running without a ConcurrentModificationException; each loop walks a snapshot.
     */
    private final CopyOnWriteArrayList<BookshelfFeatureV4.OnSelectListener> mOnSelectListeners = new CopyOnWriteArrayList();
    private final CopyOnWriteArrayList<BookshelfFeatureV4.OnDragListener> mOnDragListeners = new CopyOnWriteArrayList();
    private final AllBooksController mAllBooksController;
    /**
     * Category page shown over the shelf, or null when there is none. It stays set during the
     * blur-out and is cleared together with mCollapsingBooksController when the blur-out ends.
     */
    private CategoryBooksController mExpandedBooksController = null;
    /**
     * Non-null only while a category page is blurring out. onBack and onRequestDetach use it to
     * swallow further requests until the animation finishes.
     */
    private CategoryBooksController mCollapsingBooksController = null;
    /**
     * Set from showBookManager until the controller containing it is detached. While set it blocks
     * a second manager and receives the category expand and collapse notices.
     */
    private BookManagerController mBookManagerController = null;
    private boolean mInSelectMode = false;
    private boolean mSelectBooksOnly = false;
    private final DragGesture mGesture = new DragGesture();
    /**
     * Callback stored by collapseCategory; it runs once at the end of the blur-out and is then
     * cleared.
     */
    private Runnable mCollapseFinish = null;
    private boolean mIsFirstActive = true;
    private LoadingDialogBox mProgressBox;
    private final BookshelfPrefs mPrefs = new BookshelfPrefs();
    /**
     * Field initializers run after super(context), so getContext() already works here and on the
     * next line.
     */
    private final SurfingFeature mSurfingFeature = getContext().queryFeature(SurfingFeature.class);
    private final BookshelfFeature mBookshelfFeature = new BookshelfFeature(getContext(), getActivity());
    /**
     * Set while a discount hint is waiting or shown. A non-null value stops onActive from starting
     * another.
     */
    private Runnable mShowDiscountRunnable;

    /**
     * Registers the bookshelf feature and this controller on the context, then builds the
     * all-books page with that same context. It makes that page the home view and the active
     * sub-controller, and pushes the drag gesture onto the surfing gestures.
     */
    public BookshelfController(ManagedContextBase context) {
        super(context);
        getContext().registerLocalFeature(this.mBookshelfFeature);
        getContext().registerLocalFeature(this);
        this.mAllBooksController = new AllBooksController(getContext());
        setHomeView(this.mAllBooksController.getContentView());
        addSubController(this.mAllBooksController);
        activate(this.mAllBooksController);
        this.mSurfingFeature.pushSurfingGesture(this.mGesture);
    }

    /**
     * Left empty, so the navigation bar mode and color options keep whatever value the caller
     * passed.
     */
    public void chooseNavigationBarMode(Optional<SystemUiMode> optional) {
    }

    public void chooseNavigationBarColor(Optional<Integer> optional) {
    }

    public void chooseStatusBarStyle(Optional<Boolean> optional) {
        // The style is forced only while the shelf is active. When it is inactive, the option is
        // left as the caller set it.
        if (isActive()) {
            optional.setValue(true);
        }
    }

    public void selectItems(BookshelfItem... items) {
        List itemList = Arrays.asList(items);
        // Listeners are told only when the set actually grew, and they receive the whole argument
        // list. Example: selecting A and B while A is already selected adds B, so listeners get
        // [A, B]. The click log below fires for every item either way.
        if (this.mSelectedItemSet.addAll(itemList)) {
            notifySelectItems(itemList);
        }
        for (BookshelfItem item : items) {
            AutoLogManager.get().onClick(item, "s");
        }
    }

    public void deselectItems(BookshelfItem... items) {
        List itemList = Arrays.asList(items);
        // Listeners get the full argument list when at least one item was removed. Deselecting
        // only items that were not selected notifies no one.
        if (this.mSelectedItemSet.removeAll(itemList)) {
            notifyDeselectItems(itemList);
        }
    }

    public boolean isItemSelected(BookshelfItem bookshelfItem) {
        return this.mSelectedItemSet.contains(bookshelfItem);
    }

    public boolean hasAnySelected() {
        return this.mSelectedItemSet.size() > 0;
    }

    public int countOfSelectedItems() {
        return this.mSelectedItemSet.size();
    }

    public int countOfSelectedItems(BookCategory bookCategory) {
        int count = 0;
        // A linear scan of the selection, so its cost grows with the number of selected items; an
        // empty selection gives 0.
        for (BookshelfItem item : this.mSelectedItemSet) {
            if (bookCategory.containsItem(item)) {
                count++;
            }
        }
        return count;
    }

    public boolean getInSelectMode() {
        return this.mInSelectMode;
    }

    public List<BookshelfItem> listSelectedItems() {
        // The set is copied into an array first, so the fixed-size list returned is a snapshot
        // that later selection changes do not touch. Its order follows HashSet iteration.
        return Arrays.asList(this.mSelectedItemSet.toArray(new BookshelfItem[0]));
    }

    public void addOnSelectListener(BookshelfFeatureV4.OnSelectListener onSelectListener) {
        this.mOnSelectListeners.add(onSelectListener);
    }

    public void removeOnSelectListener(BookshelfFeatureV4.OnSelectListener onSelectListener) {
        this.mOnSelectListeners.remove(onSelectListener);
    }

    public void addOnDragListener(BookshelfFeatureV4.OnDragListener onDragListener) {
        this.mOnDragListeners.add(onDragListener);
    }

    public void removeOnDragListener(BookshelfFeatureV4.OnDragListener onDragListener) {
        this.mOnDragListeners.remove(onDragListener);
    }

    public void shareBooks(Book... books) {
        getContext().queryFeature(ReaderFeature.class).shareBooks(this, books);
    }

    /**
     * Long-press entry into edit mode. It does nothing if a manager is already open, the item is
     * null or the bookshelf lock is refused. Each step taken here is reversed in the book-manager
     * branch of onRequestDetach.
     */
    private void showBookManager(BookshelfItem bookshelfItem) {
        if (this.mBookManagerController == null && bookshelfItem != null) {
            AutoLogManager.get().onClick(bookshelfItem, "lc");
            if (this.mBookshelfFeature.tryLockBookshelf()) {
                getContext().queryFeature(SurfingFeature.class).lockSwitch();
                this.mAllBooksController.setHeaderViewEnable(false);
                setInSelectMode(true);
                // Only books are preselected. Pressing a category opens the manager without
                // selecting anything from it.
                if (bookshelfItem.isBook()) {
                    selectItems(bookshelfItem);
                }
                this.mBookManagerController = new BookManagerController(getContext());
                showPopup(this.mBookManagerController, Gravity.FILL, 0);
            }
        }
    }

    public void showBottomPopup(MenuPopupController menuPopupController) {
        // Ignored while any popup is open, the book manager included. showMenuFromTop below
        // follows the same rule.
        if (getPopupCount() <= 0) {
            getContext().queryFeature(ReaderFeature.class).showMenuFromBottom(menuPopupController);
        }
    }

    public void showMenuFromTop(MenuDownController menuDownController) {
        if (getPopupCount() <= 0) {
            getContext().queryFeature(ReaderFeature.class).showMenuFromTop(menuDownController);
        }
    }

    /**
     * Shows the category page over the shelf. When a category is already expanded the call is
     * ignored, including onFinish. isNewCategory marks a newly created category so its page can
     * react once the blur-in ends.
     */
    public void expandCategory(BookCategory bookCategory, boolean isNewCategory, Runnable onFinish) {
        if (this.mExpandedBooksController == null) {
            this.mExpandedBooksController = new CategoryBooksController(getContext(), bookCategory);
            // Hides the shelf underneath from screen readers while the category covers it.
            // resetImportantAccessibility restores access when a detach request is handled.
            changeImportantAccessibility();
            addSubController(this.mExpandedBooksController);
            activate(this.mExpandedBooksController);
            // Runs when the blur-in finishes rather than now, so onFinish sees the category page
            // in place. The fields are read at that moment, so a manager or page that was cleared
            // in the meantime is skipped.
            final Runnable onBlurIn = new Runnable() {
                public void run() {
                    // Check to see if the consumer supplied an action to be executed at
                    // the end of this process.
                    if (onFinish != null) {
                        onFinish.run();
                    }

                    // Notify the book manager that the category has been expanded.
                    if (BookshelfController.this.mBookManagerController != null) {
                        BookshelfController.this.mBookManagerController.startExpandCategory();
                    }

                    // Check to see if this is a newly created category.
                    if (isNewCategory && BookshelfController.this.mExpandedBooksController != null) {
                        BookshelfController.this.mExpandedBooksController.onNewCategoryCreate();
                    }
                }
            };

            // Bring the category content into view over the bookshelf.
            SurfingFeature surfingFeature = getContext().queryFeature(SurfingFeature.class);
            surfingFeature.blurIn(this.mExpandedBooksController.getContentView(), ReaderEnv.get().forHd(), onBlurIn);

            // Disable navigation from the bookshelf.
            surfingFeature.lockSwitch();

            // Transition the edit functions.
            if (this.mBookManagerController != null) {
                this.mBookManagerController.expandCategory();
            }
        }
    }

    public void collapseCategory(Runnable onFinish) {
        // Does nothing, and drops onFinish, when no category is expanded. onRequestDetach blurs
        // the expanded page out and then runs mCollapseFinish. A second call during the blur-out
        // replaces the stored callback, and its detach request is swallowed.
        if (this.mExpandedBooksController != null) {
            this.mCollapseFinish = onFinish;
            this.mExpandedBooksController.requestDetach();
        }
    }

    /**
     * The home view and all its children are hidden from screen readers.
     */
    private void changeImportantAccessibility() {
        View homeView = getHomeView();
        if (homeView != null) {
            ViewCompat.setImportantForAccessibility(homeView, ViewCompat.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        }
    }

    /**
     * Lets the system decide again.
     */
    private void resetImportantAccessibility() {
        View homeView = getHomeView();
        if (homeView != null) {
            ViewCompat.setImportantForAccessibility(homeView, ViewCompat.IMPORTANT_FOR_ACCESSIBILITY_AUTO);
        }
    }

    public BookCategory getExpandedCategory() {
        if (this.mExpandedBooksController != null) {
            return this.mExpandedBooksController.getCategory();
        }
        return null;
    }

    /**
     * Collects the books that are neither store books nor already carry cloud book info, and sums
     * their sizes. It then asks the user about the transfer cost and, on consent, queues one
     * create-file task per book.
     */
    public void uploadBooks(Book... books) {
        WebSession session = new WebSession(DefaultSessionConfig.VALUE) {
            private WaitingDialogBox mProgressDialogBox = null;
            private LinkedList<UploadInfo> mUploadList = new LinkedList();
            private long mTotalSize = 0;
            // Set by the dialog's cancel listener. Once it is true, success shows no prompt.
            private boolean mCancel = false;

            protected void onSessionOpen() {
                this.mProgressDialogBox = new WaitingDialogBox(BookshelfController.this.getContext());
                this.mProgressDialogBox.open(new CancelDialog.OnCancelListener() {
                    public void onCancel(CancelDialog cancelDialog) {
                        // The flag is set before the session is closed; onSessionSucceeded checks
                        // it again.
                        mCancel = true;
                        close();
                        mProgressDialogBox.dismiss();
                    }
                });
            }

            protected void onSessionTry() throws Exception {
                for (Book book : books) {
                    // Store books and books with cloud book info are skipped. If every book is
                    // skipped, the list stays empty and no prompt follows.
                    if (!book.isDkStoreBook() && book.getMiCloudBookInfo() == null) {
                        UploadInfo uploadInfo = new UploadInfo(BookshelfController.this);
                        uploadInfo.book = book;
                        this.mUploadList.add(uploadInfo);
                        // Example: books of 2 MB and 3 MB give a total of 5 MB for the size
                        // prompt.
                        this.mTotalSize += book.getFileSize();
                    }
                }
            }

            protected void onSessionSucceeded() {
                this.mProgressDialogBox.dismiss();
                if (!this.mCancel && this.mUploadList.size() >= 1) {
                    BookTransferPrompter.promptBookSizeForUpload(BookshelfController.this.getActivity(), this.mTotalSize, new FileTransferPrompter.IFileTransferChoiceListener() {
                        public void onChoice(boolean transfer, FileTransferPrompter.FlowChargingTransferChoice flowChargingTransferChoice) {
                            if (transfer) {
                                for (UploadInfo uploadInfo : mUploadList) {
                                    Book book = uploadInfo.book;
                                    // Each task gets the book path, the file name and the one
                                    // transfer choice the user made for the whole batch.
                                    MiCloudBooksManager.get().addCreateFileTask(book.getBookPath(), book.getBookFile().getName(), flowChargingTransferChoice);
                                }
                            }
                        }
                    });
                }
            }

            protected void onSessionFailed() {
                this.mProgressDialogBox.dismiss();
                BookshelfController.this.getContext().queryFeature(ReaderFeature.class).prompt(BookshelfController.this.getString(R.string.general__shared__network_error));
            }
        };
        // The session object is built above in every case but opened only when a network is
        // connected; offline, only the toast appears.
        if (!NetworkMonitor.get().isNetworkConnected()) {
            DkToast.makeText(getContext(), getString(R.string.general__shared__network_error), Toast.LENGTH_SHORT).show();
        } else {
            session.open();
        }
    }

    /**
     * Asks for confirmation, then removes the books from the shelf. onSuccess runs on OK; onFailure
     * runs on both No and Cancel. Both are posted to the main thread.
     */
    public void removeBooks(final List<Book> books, final Runnable onSuccess, final Runnable onFailure) {
        final ConfirmDialogBox confirmDialogBox = new ConfirmDialogBox(getContext());
        confirmDialogBox.setPrompt(R.string.bookshelf__remove_books_dlg__title);
        confirmDialogBox.setCancelLabel(R.string.general__shared__cancel);
        confirmDialogBox.setOkLabel(R.string.general__shared__remove);
        confirmDialogBox.setCancelOnBack(true);
        confirmDialogBox.setCancelOnTouchOutside(false);
        // The source-file checkbox is added only when at least one book has source files.
        // Otherwise the index stays -1, and deleting sources is always off.
        boolean hasSourceFiles = false;
        for (Book book : books) {
            hasSourceFiles |= book.hasSourceFiles();
        }
        final int checkBoxIndex = hasSourceFiles ? confirmDialogBox.addCheckBoxView(R.string.bookshelf__remove_books_dlg__del_src_files) : -1;
        confirmDialogBox.open(new OkNoCancelDialog.OnOkNoCancelListener() {
            public void onOk(OkNoCancelDialog okNoCancelDialog) {
                boolean deleteSourceFiles = checkBoxIndex >= 0 && confirmDialogBox.isChecked(checkBoxIndex);
                for (Book book : books) {
                    // AbkPlayer is told about each removed AbkBook before the shelf drops it.
                    if (book instanceof AbkBook) {
                        AbkPlayer.get().bookRemoved((AbkBook) book);
                    }
                }
                Bookshelf.get().removeBooks(books, deleteSourceFiles);
                MainThread.run(onSuccess);
            }

            public void onNo(OkNoCancelDialog okNoCancelDialog) {
                MainThread.run(onFailure);
            }

            public void onCancel(OkNoCancelDialog okNoCancelDialog) {
                MainThread.run(onFailure);
            }
        });
    }

    /**
     * Like removeBooks, but the books stay on the shelf and only their local files are deleted.
     */
    public void clearBooks(final List<Book> books, final Runnable onSuccess, final Runnable onFailure) {
        ConfirmDialogBox confirmDialogBox = new ConfirmDialogBox(getContext());
        confirmDialogBox.setTitle(R.string.bookshelf__clear_local_files_dlg__title);
        // The prompt gets the number of books and the readable local total from calcTotalSize, for
        // example 3 books and 1.5MB.
        confirmDialogBox.setPrompt(String.format(getString(R.string.bookshelf__clear_local_files_dlg__prompt), Integer.valueOf(books.size()), calcTotalSize(books)));
        confirmDialogBox.setCancelLabel(R.string.general__shared__cancel);
        confirmDialogBox.setOkLabel(R.string.general__shared__clear);
        confirmDialogBox.setCancelOnBack(true);
        confirmDialogBox.setCancelOnTouchOutside(false);
        confirmDialogBox.open(new OkNoCancelDialog.OnOkNoCancelListener() {
            public void onOk(OkNoCancelDialog okNoCancelDialog) {
                for (BookshelfItem bookshelfItem : books) {
                    if (bookshelfItem instanceof Book) {
                        ((Book) bookshelfItem).clearLocalFiles();
                    }
                    // An AbkBook also drops its serial chapter file map and is reported to
                    // AbkPlayer as removed.
                    if (bookshelfItem instanceof AbkBook) {
                        AbkBook abkBook = (AbkBook) bookshelfItem;
                        abkBook.clearSerialChapterFileMap();
                        AbkPlayer.get().bookRemoved(abkBook);
                    }
                }
                MainThread.run(onSuccess);
            }

            public void onNo(OkNoCancelDialog okNoCancelDialog) {
                MainThread.run(onFailure);
            }

            public void onCancel(OkNoCancelDialog okNoCancelDialog) {
                MainThread.run(onFailure);
            }
        });
    }

    /**
     * Example: local sizes of 1,000,000 and 572,864 bytes sum to 1,572,864, which readableFileSize
     * shows as 1.5MB.
     */
    private String calcTotalSize(List<Book> books) {
        long totalSize = 0;
        for (Book book : books) {
            totalSize += book.getLocalFileSize();
        }
        return readableFileSize(totalSize);
    }

    /**
     * Picks the unit from the base-1024 logarithm and formats with thousands grouping and at most
     * one decimal. A zero or negative size gives the bare string 0 with no unit. Example: for
     * 5,000,000 the log ratio is about 2.23, so the unit is MB, and 5,000,000 / 1,048,576 = 4.77,
     * shown as 4.8MB.
     */
    private String readableFileSize(long size) {
        if (size <= 0) {
            return "0";
        }
        String[] units = {"B", "KB", "MB", "GB", "TB"};
        int unitIndex = (int) (Math.log10(size) / Math.log10(1024.0d));
        StringBuilder sb = new StringBuilder();
        DecimalFormat decimalFormat = new DecimalFormat("#,##0.#");
        sb.append(decimalFormat.format(size / Math.pow(1024.0d, unitIndex)));
        sb.append(units[unitIndex]);
        return sb.toString();
    }

    /**
     * Confirms, then imports the files on a worker thread. The checkbox is read on OK, before the
     * worker starts. After the import, a logged-in user who has never set the wifi auto-upload
     * preference first sees the upload prompt, which receives onSuccess. Otherwise onSuccess is
     * posted. Cancel dismisses the dialog and posts onFailure.
     */
    public void importLocalBooks(final List<File> files, final Runnable onSuccess, final Runnable onFailure) {
        final ConfirmDialogBox confirmDialogBox = new ConfirmDialogBox(getContext());
        final int checkBoxIndex = confirmDialogBox.addCheckBoxView(getString(R.string.bookshelf__file_import_view__import_default_category));
        confirmDialogBox.setPrompt(getString(R.string.bookshelf__file_import_view__ensure_import));
        confirmDialogBox.setCancelLabel(getString(R.string.bookshelf__file_import_view__cancel));
        confirmDialogBox.setOkLabel(R.string.general__shared__confirm);
        confirmDialogBox.open(new OkCancelDialog.OnOkCancelListener() {
            public void onOk(OkCancelDialog okCancelDialog) {
                // The waiting dialog is created on the UI thread before the worker starts. It is
                // dismissed from the main-thread post after the import.
                final WaitingDialogBox waitingDialogBox = WaitingDialogBox.show(BookshelfController.this.getContext(), null, BookshelfController.this.getString(R.string.importing));
                final boolean toDefaultCategory = confirmDialogBox.isChecked(checkBoxIndex);
                PooledThread.run(new Runnable() {
                    public void run() {
                        // The shelf import runs on a pooled thread; all work that touches views is
                        // posted back with MainThread.run.
                        Bookshelf.get().addLocalBooks(files, toDefaultCategory);
                        MainThread.run(new Runnable() {
                            public void run() {
                                waitingDialogBox.dismiss();
                                if (AccountManager.get().hasUserAccount() && !Bookshelf.get().getAutoUploadBooksOnWifi().hasValue()) {
                                    UploadBookPromptDialog uploadBookPromptDialog = new UploadBookPromptDialog(BookshelfController.this.getContext());
                                    uploadBookPromptDialog.open(onSuccess);
                                    return;
                                }
                                MainThread.runLater(onSuccess);
                            }
                        });
                    }
                });
            }

            public void onCancel(OkCancelDialog okCancelDialog) {
                confirmDialogBox.dismiss();
                MainThread.runLater(onFailure);
            }
        });
    }

    /**
     * Only a serial book with discount info and a non-empty chapter discount array opens the
     * purchase page. Any other book does nothing.
     */
    public void buyDiscountChapter(Book book) {
        if (book.isSerial()) {
            StorePageController storePageController = new StorePageController(getContext());
            String itemName = book.getItemName();
            String bookUuid = book.getBookUuid();
            DkFictionDiscountInfo fictionDiscountInfo = book.getFictionDiscountInfo();
            if (fictionDiscountInfo != null) {
                DkFictionChapterDiscountInfo[] dkFictionChapterDiscountInfoArr = fictionDiscountInfo.ficitonChapterDiscountInfos;
                if (dkFictionChapterDiscountInfoArr.length != 0) {
                    int i = 0;
                    int i2 = 0;
                    String join;
                    try {
                        // Keeps the discount entries still valid given the chapters already
                        // bought. The cast to DkBook and this call sit inside the try, so any
                        // exception logs and returns without opening a page.
                        List validInfos = fictionDiscountInfo.getValidInfos(((DkBook) book).listPurchasedSerialInfo());
                        String[] strArr = new String[validInfos.size()];
                        for (int i3 = 0; i3 < validInfos.size(); i3++) {
                            DkFictionChapterDiscountInfo dkFictionChapterDiscountInfo = (DkFictionChapterDiscountInfo) validInfos.get(i3);
                            // i sums the current prices, i2 sums the old prices and strArr
                            // collects the chapter ids in order. Example: entries (price 10, old
                            // 15, id c1) and (price 20, old 30, id c2) give 30, 45 and c1,c2.
                            i += dkFictionChapterDiscountInfo.mPrice;
                            strArr[i3] = dkFictionChapterDiscountInfo.mChapterId;
                            i2 += dkFictionChapterDiscountInfo.mOldPrice;
                        }
                        join = TextUtils.join(",", strArr);
                    } catch (Exception e) {
                        Debugger.get().printLine(LogLevel.ERROR, "chapter_discount", "webView for pay para error");
                        return;
                    }
                    // If no entry is valid, the page still opens, with zero totals and an empty id
                    // list.
                    storePageController.loadUrl(DkServerUriConfig.get().getDiscountChapterPurchase(itemName, bookUuid, i, i2, join));
                    getContext().queryFeature(ReaderFeature.class).pushFloatingPage(storePageController);
                }
            }
        }
    }

    public void hideBookManager() {
        // Only an active manager is asked to detach.
        if (this.mBookManagerController != null && this.mBookManagerController.isActive()) {
            this.mBookManagerController.requestDetach();
        }
    }

    public void backToTopSmoothly() {
        // After the smooth scroll to the top ends, shows the loading box and forces a discount
        // info refresh. The box is hidden after a fixed 1000 ms; the hide is timed, not tied to
        // the refresh result.
        this.mAllBooksController.scrollSmoothlyTo(0, 0, UiUtils.getScaledDuration(1), new Runnable() {
            public void run() {
                BookshelfController.this.showProgressDialog();
                Bookshelf.get().refreshDiscountInfos(true);
                MainThread.runLater(new Runnable() {
                    public void run() {
                        BookshelfController.this.hideProgressDialog();
                    }
                }, 1000);
            }
        }, null);
    }

    /**
     * Synchronized so that two concurrent show calls cannot each build a box. It needs a top
     * activity and returns without showing anything when there is none. An existing box is reused
     * and shown only if it is hidden.
     */
    public synchronized void showProgressDialog() {
        if (this.mProgressBox == null) {
            if (DkApp.get().getTopActivity() == null) {
                return;
            }
            this.mProgressBox = new LoadingDialogBox(DkApp.get().getTopActivity()) {
                protected boolean onBack() {
                    return super.onBack();
                }
            };
        }
        if (!this.mProgressBox.isShowing()) {
            this.mProgressBox.show();
        }
    }

    public void hideProgressDialog() {
        if (this.mProgressBox != null) {
            this.mProgressBox.dismiss();
            // The box is dropped after dismissing, so the next show builds a new one on whichever
            // activity is then on top.
            this.mProgressBox = null;
        }
    }

    public void requestBookVisible(Book book) {
        // With a category open, scrolls the main list behind the page to the book's category and
        // scrolls the page itself to the book. A book outside any category skips the first step.
        // With no category open, only the main list scrolls.
        if (this.mExpandedBooksController != null) {
            BookCategory category = Bookshelf.get().getCategoryOf(book);
            if (category != null) {
                this.mAllBooksController.requestItemVisible(category);
            }
            this.mExpandedBooksController.requestItemVisible(book);
            return;
        }
        this.mAllBooksController.requestItemVisible(book);
    }

    public boolean isFirstActive() {
        // True until the first onActive call that has first set.
        return this.mIsFirstActive;
    }

    /**
     * The view log fires on every activation. The block under first, which ends launch monitoring
     * and adds the system UI conditioner, runs only when first is true. The drag gesture is
     * re-enabled here after onDeactive turned it off.
     */
    protected void onActive(boolean first) {
        // The view log carries the item count as a string and the shelf type in lower case.
        HashMap hashMap = new HashMap();
        StringBuilder sb = new StringBuilder();
        sb.append("");
        sb.append(this.mBookshelfFeature.getBookshelfItems().size());
        hashMap.put("count", sb.toString());
        hashMap.put("type", Bookshelf.get().getBookShelfType().toString().toLowerCase());
        AutoLogManager.get().onView("bookshelf__bookshelf_main__view", hashMap);
        super.onActive(first);
        if (first) {
            this.mIsFirstActive = false;
            DkApp.get().monitorLaunchEnd(this);
            getContext().queryFeature(ReaderFeature.class).addSystemUiConditioner(this);
            DkReporter.get().logColdStartStage("shelf", 3);
            DkReporter.get().logAppUiInitDone();
            DkApp.get().setReadyToSee();
            SurfingFeature surfingFeature = getContext().queryFeature(SurfingFeature.class);
            if (surfingFeature != null) {
                surfingFeature.logTabTrack(true, "s");
            }
            if (!UserTypeUtils.isNewbie()) {
                DkReporter.get().logUiExposure("shelf", PersonalPrefs.get().getUserTag());
            }
            // Coupon service info is requested only when the privacy agreement has been accepted,
            // and then only once the app is ready.
            if (PrivacyManager.get().isPrivacyAgreed()) {
                DkApp.get().runWhenAppReady(new Runnable() {
                    public void run() {
                        DkUserCouponsManager.get().requestServiceInfo();
                    }
                });
            }
        }
        // The hint starts only when its flag is on, no newbie book is pending and no hint runnable
        // is already waiting or shown. The runnable clears mShowDiscountRunnable itself if the
        // shelf went inactive, so a later activation can try again.
        if (ReaderEnv.get().getShowChapterDiscountHint() && !ReaderEnv.get().needAddNewbieBook() && this.mShowDiscountRunnable == null) {
            this.mShowDiscountRunnable = new ShowDiscountHintRunnable();
            this.mShowDiscountRunnable.run();
        }
        this.mGesture.setIsEnabled(true);
        getContext().queryFeature(ReaderFeature.class).updateSystemUi(true);
    }

    protected void onDeactive() {
        // Any drag is ended without a merge before the gesture is turned off.
        this.mGesture.end(false);
        this.mGesture.setIsEnabled(false);
        super.onDeactive();
    }

    protected void onActivityConfigurationChanged(Configuration configuration) {
        // A drag in progress is ended, unmerged, before the configuration change is handled.
        this.mGesture.end(false);
        super.onActivityConfigurationChanged(configuration);
    }

    protected boolean onBack() {
        // While a category blurs out, back is swallowed. With a category open, back collapses it
        // instead of leaving the shelf.
        if (this.mCollapsingBooksController != null) {
            return true;
        }
        if (this.mExpandedBooksController != null) {
            this.mExpandedBooksController.requestDetach();
            return true;
        }
        return super.onBack();
    }

    /**
     * Handles sub-controller detach requests in four cases. The collapsing page is ignored because
     * it is already leaving. The expanded page is blurred out before removal. A share controller
     * is removed at once. Any controller containing the book manager tears edit mode down. Every
     * other request goes to the base class.
     */
    protected boolean onRequestDetach(Controller controller) {
        if (this.mCollapsingBooksController == controller) {
            return true;
        }
        // Runs for every request except the collapsing page's. It restores screen-reader access
        // and tells an open manager that a collapse is starting, even when the request comes from
        // a share or manager controller.
        resetImportantAccessibility();
        if (this.mBookManagerController != null) {
            this.mBookManagerController.startCollapseCategory();
        }
        if (this.mExpandedBooksController == controller) {
            // Moving the page into mCollapsingBooksController turns repeated requests and back
            // presses into no-ops until the blur-out finishes.
            this.mCollapsingBooksController = this.mExpandedBooksController;
            final SurfingFeature surfingFeature = getContext().queryFeature(SurfingFeature.class);
            surfingFeature.blurOut(this.mCollapsingBooksController.getContentView(), new Runnable() {
                public void run() {
                    // Cleanup order: remove the page, clear both fields, unlock the switch that
                    // expandCategory locked, notify the manager, and finally run the stored
                    // collapse callback once.
                    BookshelfController.this.removeSubController(BookshelfController.this.mCollapsingBooksController);
                    BookshelfController.this.mCollapsingBooksController = null;
                    BookshelfController.this.mExpandedBooksController = null;
                    surfingFeature.unlockSwitch();
                    if (BookshelfController.this.mBookManagerController != null) {
                        BookshelfController.this.mBookManagerController.collapseCategory();
                    }
                    if (BookshelfController.this.mCollapseFinish != null) {
                        BookshelfController.this.mCollapseFinish.run();
                        BookshelfController.this.mCollapseFinish = null;
                    }
                }
            });
            // Returns true because the page is removed in the blur-out callback rather than here.
            return true;
        } else if (this.mBookManagerController == null || !controller.contains(this.mBookManagerController)) {
            if (controller instanceof SnsShareController) {
                deactivate(controller);
                removeSubController(controller);
                return true;
            }
            return super.onRequestDetach(controller);
        } else {
            // Reverses showBookManager step by step. It leaves select mode, ends any drag, unlocks
            // the surfing switch, re-enables the header and releases the bookshelf lock before
            // clearing the field.
            setInSelectMode(false);
            this.mGesture.end(false);
            getContext().queryFeature(SurfingFeature.class).unlockSwitch();
            this.mAllBooksController.setHeaderViewEnable(true);
            this.mBookshelfFeature.unLockBookshelf();
            this.mBookManagerController = null;
            return super.onRequestDetach(controller);
        }
    }

    protected void onAttachToStub() {
        super.onAttachToStub();
    }

    protected void onDetachFromStub() {
        // Undoes the two feature registrations made in the constructor and the conditioner added
        // on first activation.
        getContext().unregisterLocalFeature(this.mBookshelfFeature);
        getContext().unregisterLocalFeature(this);
        getContext().queryFeature(ReaderFeature.class).removeSystemUiConditioner(this);
        super.onDetachFromStub();
    }

    public String logKey() {
        return "bookshelf";
    }

    /**
     * Handles three destination forms, each checked on its own rather than as alternatives. A
     * #bookuuid_ prefix scrolls to that book, an open prefix opens a book, and read_history pushes
     * the history page. param, animated and done are not used, and true is returned whatever
     * matched.
     */
    public boolean navigate(String destination, Object param, boolean animated, Runnable done) {
        if (destination.startsWith("#bookuuid_")) {
            // The prefix is 10 characters long, so #bookuuid_abc looks up the uuid abc. An unknown
            // uuid does nothing.
            final Book book = Bookshelf.get().findBookByUuid(destination.substring(10));
            if (book != null) {
                BookCategory category = Bookshelf.get().getCategoryOf(book);
                // Books in the main category, or in none, are shown on the main list. Others first
                // expand their category and are scrolled to inside it once the blur-in ends. If a
                // category is already expanded, expandCategory ignores the call and showBook never
                // runs.
                if (category == null || category.isMainCategory()) {
                    this.mAllBooksController.requestItemVisible(book);
                } else {
                    Runnable showBook = new Runnable() {
                        public void run() {
                            BookshelfController.this.mExpandedBooksController.requestItemVisible(book);
                        }
                    };
                    expandCategory(category, false, showBook);
                }
            }
        }
        final ReaderFeature readerFeature = getContext().queryFeature(ReaderFeature.class);
        if (destination.startsWith("open")) {
            // Example: open?book_id=42&chapter_index=3 opens book 42 at the anchor for chapter
            // index 3. open?id=7 first resolves 7 through the web service. With neither parameter,
            // nothing is opened.
            final String id = Uri.parse(destination).getQueryParameter("id");
            final String bookId = Uri.parse(destination).getQueryParameter("book_id");
            final long chapterIndex = getChapterIndex(destination);
            if (TextUtils.isEmpty(bookId)) {
                if (!TextUtils.isEmpty(id)) {
                    new WebSession(DkSessionConfig.VALUE) {
                        WebQueryResult<String> mWebResult = new WebQueryResult<>();

                        protected void onSessionTry() throws Exception {
                            this.mWebResult = new DkPersonalCenterService(this, null).getBookSourceId(id);
                        }

                        protected void onSessionSucceeded() {
                            // Status code 0 counts as success. Any other code, or a failed
                            // session, shows the fail-to-open toast.
                            if (this.mWebResult.mStatusCode == 0) {
                                readerFeature.openBook(this.mWebResult.mValue, EpubEngineHelper.getCharAnchor(chapterIndex, 0, 0));
                            } else {
                                DkToast.makeText(BookshelfController.this.getContext(), R.string.reading__shared__fail_to_open_book, Toast.LENGTH_SHORT).show();
                            }
                        }

                        protected void onSessionFailed() {
                            DkToast.makeText(BookshelfController.this.getContext(), R.string.reading__shared__fail_to_open_book, Toast.LENGTH_SHORT).show();
                        }
                    }.open();
                }
            } else {
                readerFeature.openBook(bookId, EpubEngineHelper.getCharAnchor(chapterIndex, 0, 0));
            }
        }
        if (destination.startsWith("read_history")) {
            readerFeature.pushPage(new ReadHistoryController(getContext(), true, "local"));
        }
        return true;
    }

    private long getChapterIndex(String destination) {
        // A missing, empty or non-numeric chapter_index gives 0.
        String chapterIndex = Uri.parse(destination).getQueryParameter("chapter_index");
        if (TextUtils.isEmpty(chapterIndex)) {
            return 0;
        }
        try {
            return Long.parseLong(chapterIndex);
        } catch (Exception e) {
            return 0;
        }
    }

    public boolean navigateSmoothly(String destination) {
        return navigate(destination, null, true, null);
    }

    public boolean navigateSmoothly(String destination, Runnable done) {
        return navigate(destination, null, true, done);
    }

    private void setInSelectMode(boolean inSelectMode) {
        // Listeners hear only real changes; setting the current mode again is silent.
        if (this.mInSelectMode != inSelectMode) {
            this.mInSelectMode = inSelectMode;
            notifySelectModeChanged(this.mInSelectMode);
        }
    }

    private void notifySelectModeChanged(boolean inSelectMode) {
        Iterator it = this.mOnSelectListeners.iterator();
        while (it.hasNext()) {
            ((BookshelfFeatureV4.OnSelectListener) it.next()).onSelectModeChanged(this, inSelectMode);
        }
    }

    private void notifySelectItems(List<BookshelfItem> items) {
        Iterator it = this.mOnSelectListeners.iterator();
        while (it.hasNext()) {
            ((BookshelfFeatureV4.OnSelectListener) it.next()).onSelectItems(this, items);
        }
    }

    private void notifyDeselectItems(List<BookshelfItem> items) {
        Iterator it = this.mOnSelectListeners.iterator();
        while (it.hasNext()) {
            ((BookshelfFeatureV4.OnSelectListener) it.next()).onDeselectItems(this, items);
        }
    }

    /**
     * Polls on the main thread every 500 ms until no top window is showing, then shows the hint.
     * It gives up, and clears the controller's reference, as soon as the shelf is inactive.
     */
    private class ShowDiscountHintRunnable implements Runnable {
        public void run() {
            if (!BookshelfController.this.isActive()) {
                BookshelfController.this.mShowDiscountRunnable = null;
                return;
            }
            // Wait until no other window is showing before presenting the hint.
            if (TopWindow.listShowingWindows().size() > 0) {
                MainThread.runLater(this, 500L);
            } else {
                showChapterDiscountHintView();
            }
        }

        private void showChapterDiscountHintView() {
            final Controller controller = new Controller(BookshelfController.this.getContext());
            // The all-books view is passed as parent only to get its layout params. The hint is
            // not attached there; it becomes the content of a new popup controller.
            View view = LayoutInflater.from(BookshelfController.this.getContext()).inflate(R.layout.bookshelf__discount_view__hint, (ViewGroup) BookshelfController.this.mAllBooksController.getContentView(), false);
            ImageView bookImage = (ImageView) view.findViewById(R.id.bookshelf__discount_book_image);
            final ImageView bookBtn = (ImageView) view.findViewById(R.id.bookshelf__discount_book_btn);
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) bookImage.getLayoutParams();
            // The image's top margin is 175 dp when the sign-in panel is shown and 90 dp
            // otherwise.
            if (PersonalPrefs.get().getIsUserShowSignInPanel()) {
                layoutParams.topMargin = UiUtils.dip2px(BookshelfController.this.getContext(), 175.0f);
            } else {
                layoutParams.topMargin = UiUtils.dip2px(BookshelfController.this.getContext(), 90.0f);
            }
            // A tap anywhere on the hint closes it and turns the hint flag off, which keeps
            // onActive from starting it again.
            view.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    controller.requestDetach();
                    ReaderEnv.get().setShowChapterDiscountHint(false);
                }
            });
            controller.setContentView(view);
            final ReaderFeature readerFeature = BookshelfController.this.getContext().queryFeature(ReaderFeature.class);
            // Returns to the home page first, and shows the popup only after that.
            readerFeature.goHome(new Runnable() {
                public void run() {
                    readerFeature.showPopup(controller);
                }
            });
            UiUtils.fadeViewIn(view, null);
            controller.runAfterActive(new Runnable() {
                public void run() {
                    // Pulse the button: grow, then shrink back, repeated a few times.
                    final ScaleAnimation growAnimation = new ScaleAnimation(1.0f, 1.1f, 1.0f, 1.1f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                    growAnimation.setAnimationListener(new Animation.AnimationListener() {
                        // Shared by every grow run, because the same growAnimation is restarted
                        // each time; it counts repeats after the first pulse.
                        private int mAnimateCount = 0;

                        public void onAnimationStart(Animation animation) {
                        }

                        public void onAnimationRepeat(Animation animation) {
                        }

                        public void onAnimationEnd(Animation animation) {
                            // A pivot of 0.5 relative to self scales about the button's center.
                            ScaleAnimation shrinkAnimation = new ScaleAnimation(1.1f, 1.0f, 1.1f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                            shrinkAnimation.setDuration(200L);
                            shrinkAnimation.setAnimationListener(new Animation.AnimationListener() {
                                public void onAnimationStart(Animation animation) {
                                }

                                public void onAnimationRepeat(Animation animation) {
                                }

                                public void onAnimationEnd(Animation animation) {
                                    // The counter is raised just before each repeat, so grows run
                                    // with counts 0 through 4. That makes five pulses of 200 ms up
                                    // and 200 ms down, with 400 ms between them.
                                    if (mAnimateCount >= 4) {
                                        return;
                                    }
                                    MainThread.runLater(new Runnable() {
                                        public void run() {
                                            mAnimateCount++;
                                            bookBtn.startAnimation(growAnimation);
                                        }
                                    }, 400L);
                                }
                            });
                            bookBtn.startAnimation(shrinkAnimation);
                        }
                    });
                    growAnimation.setDuration(200L);
                    bookBtn.startAnimation(growAnimation);
                }
            });
        }
    }

    /**
     * Drag-and-drop state for shelf items. A long press in doIntercept starts a drag on the page
     * in front. doDetect then moves the floating DragView and uses hovers to highlight merge
     * targets, auto-scroll, pull items out of a category or move their slot. On ACTION_UP it
     * merges or glides back. end tears the drag down, and doRestart clears the per-touch state.
     */
    private class DragGesture extends ViewGesture {
        /**
         * One listener is shared by all views of a layout animation. While mAnimating is true,
         * hovers, new long presses and the reset gesture are ignored.
         */
        private class DragAnimation implements Animation.AnimationListener {
            private DragAnimation() {
            }

            public void onAnimationStart(Animation animation) {
                DragGesture.this.mAnimating = true;
            }

            public void onAnimationEnd(Animation animation) {
                DragGesture.this.mAnimating = false;
            }

            public void onAnimationRepeat(Animation animation) {
            }
        }

        /**
         * Auto-scroll loop that moves the dragging page 7 dp per main-thread turn in one
         * direction. It stops when the content edge is reached, clearing mScroller, or as soon as
         * mScroller points to another scroller or to null.
         */
        private class Scroller implements Runnable {
            public final int mStep;

            public Scroller(int direction) {
                // Only the sign of direction matters, and zero counts as upward.
                this.mStep = UiUtils.dip2px(BookshelfController.this.getContext(), 7.0f) * (direction > 0 ? 1 : -1);
            }

            public void run() {
                if (DragGesture.this.mScroller == this) {
                    if ((!DragGesture.this.mDraggingController.reachesContentTop() && this.mStep < 0) || (!DragGesture.this.mDraggingController.reachesContentBottom() && this.mStep > 0)) {
                        DragGesture.this.mDraggingController.scrollContentBy(0, this.mStep);
                        MainThread.runLater(this);
                        return;
                    }
                    DragGesture.this.mScroller = null;
                }
            }
        }

        private final LongPressGesture mLongPressGesture;
        private final TranslateGesture mTranslateGesture;
        private final TranslateGesture mResetGesture;
        private final HoverGesture mHoverGesture;
        private boolean mDragging;
        private DragView mDragView;
        private BookshelfItemView mActiveView;
        private BookshelfItemsController mDraggingController;
        private BookshelfItem mDraggingItem;
        /**
         * Taken from the pressed item view when the drag starts. False disables merge highlighting
         * for the whole drag.
         */
        private boolean mAllowMerge;
        /**
         * Content scroll offset restored on an unmerged release. It is taken at drag start and
         * after each slot move, and becomes 0 after a move to the main list.
         */
        private int mScrollY;
        /**
         * Slot the dragged item now occupies. The hit tests compare against it to decide which
         * side of a target to drop on.
         */
        private int mTargetIndex;
        private Scroller mScroller;
        /**
         * True while mDragView sits on the surfing overlay. end pops the view and clears the item.
         */
        private boolean mShowOnTop;
        private boolean mAnimating;
        /**
         * Set by any slot move, merge or pull-out. A release while it is still false opens the
         * book manager instead.
         */
        private boolean mHasMoved;
        /**
         * Set after an item is pulled out of a category. It blocks merges and slot moves until the
         * reset gesture sees movement.
         */
        private boolean mMove2MainCategory;

        private DragGesture() {
            this.mLongPressGesture = new LongPressGesture();
            this.mTranslateGesture = new TranslateGesture();
            this.mResetGesture = new TranslateGesture();
            this.mHoverGesture = new HoverGesture();
            this.mDragging = false;
            this.mDragView = null;
            this.mActiveView = null;
            this.mDraggingController = null;
            this.mDraggingItem = null;
            this.mAllowMerge = true;
            this.mScrollY = 0;
            this.mTargetIndex = -1;
            this.mScroller = null;
            this.mShowOnTop = false;
            this.mAnimating = false;
            this.mHasMoved = false;
            this.mMove2MainCategory = false;
        }

        /**
         * Restarts the sub-gestures and resets the per-touch fields, and sets the hover timing and
         * reset slop, each time. mDragView, mActiveView and mShowOnTop are left for end to clear.
         */
        protected void doRestart(View view, boolean forceStop) {
            this.mLongPressGesture.restart(view, forceStop);
            this.mTranslateGesture.restart(view, forceStop);
            this.mResetGesture.restart(view, forceStop);
            this.mHoverGesture.restart(view, forceStop);
            this.mHoverGesture.setTimeout(300);
            this.mHoverGesture.setRepeatInterval(300);
            this.mResetGesture.setTranslateSlop(UiUtils.getScaledPagingTouchSlop(BookshelfController.this.getContext()));
            this.mDragging = false;
            this.mDraggingItem = null;
            this.mScrollY = 0;
            this.mTargetIndex = -1;
            this.mScroller = null;
            this.mAnimating = false;
            this.mHasMoved = false;
            this.mMove2MainCategory = false;
        }

        protected void doIntercept(View view, MotionEvent motionEvent, boolean handled, GestureListener gestureListener) {
            this.mLongPressGesture.detect(view, motionEvent, handled, new LongPressGesture.GestureListener() {
                public void onTouchDown(View view, PointF pointF) {
                }

                public void onLongPress(View view, PointF pointF) {
                    // A drag starts only when no drag, animation or floating view is in progress.
                    // The page in front is chosen, and the press point is truncated to whole
                    // pixels and mapped to screen coordinates. The hit test here does not require
                    // the item to be half visible.
                    if (!DragGesture.this.mDragging && !DragGesture.this.mAnimating && !DragGesture.this.mShowOnTop) {
                        DragGesture.this.mDraggingController = BookshelfController.this.mExpandedBooksController != null ? BookshelfController.this.mExpandedBooksController : BookshelfController.this.mAllBooksController;
                        PointF screenPoint = UiUtils.tempPointFs.acquire();
                        screenPoint.x = (float) ((int) pointF.x);
                        screenPoint.y = (float) ((int) pointF.y);
                        UiUtils.transformPointToScreen(screenPoint, view);
                        int index = DragGesture.this.hitTestDraggingItem(screenPoint, false);
                        UiUtils.tempPointFs.release(screenPoint);
                        // A miss, or an item that refuses drag, leaves mDraggingController null,
                        // and no drag begins.
                        if (index >= 0) {
                            BookshelfItemView itemView = DragGesture.this.getItemView(index);
                            if (itemView.allowDrag()) {
                                DragGesture.this.holdDetecting(true);
                                DragGesture.this.mDraggingItem = DragGesture.this.getItem(index);
                                DragGesture.this.mTargetIndex = index;
                                // Records the slot and the scroll offset that an unmerged release
                                // returns to.
                                DragGesture.this.mScrollY = DragGesture.this.mDraggingController.getContentScrollY();
                                DragGesture.this.mDragging = true;
                                DragGesture.this.mAllowMerge = itemView.allowMerge();
                                DragGesture.this.mDragView = new DragView(BookshelfController.this.getContext(), itemView);
                                BookshelfController.this.mSurfingFeature.pushView(DragGesture.this.mDragView);
                                DragGesture.this.mShowOnTop = true;
                                itemView.setItemStatus(DragItemStatus.Draged);
                                Iterator it = BookshelfController.this.mOnDragListeners.iterator();
                                while (it.hasNext()) {
                                    ((BookshelfFeatureV4.OnDragListener) it.next()).startDrag();
                                }
                                DragGesture.this.mDraggingController.setDraggingItem(DragGesture.this.mDraggingItem, true);
                            } else {
                                DragGesture.this.mDraggingController = null;
                            }
                        } else {
                            DragGesture.this.mDraggingController = null;
                        }
                    }
                }

                public void onTouchUp(View view, PointF pointF) {
                }

                public void onTouchCancel(View view, PointF pointF) {
                }
            });
        }

        protected void doDetect(View view, MotionEvent motionEvent, boolean handled, GestureListener gestureListener) {
            this.mTranslateGesture.detect(view, motionEvent, handled, new TranslateGesture.GestureListener() {
                public void onTouchDown(View view, PointF pointF) {
                }

                public void onTranslate(ViewGesture viewGesture, View view, PointF pointF, PointF offset) {
                    if (!DragGesture.this.mDragging) {
                        return;
                    }
                    // The offset is converted to screen coordinates because DragView tracks screen
                    // positions. In list mode the view moves only vertically.
                    UiUtils.transformOffsetToScreen(offset, view);
                    if (Bookshelf.get().isListBookshelf()) {
                        DragGesture.this.mDragView.dragBy(0, (int) offset.y);
                    } else {
                        DragGesture.this.mDragView.dragBy((int) offset.x, (int) offset.y);
                    }
                    // Refresh-only check: an existing highlight is kept or dropped, but a new one
                    // is made only on hover.
                    DragGesture.this.detectorActive(true);
                }

                public void onTouchUp(View view, PointF pointF) {
                }

                public void onTouchCancel(View view, PointF pointF) {
                }
            });
            // The reset detector runs only after a pull-out or during auto-scroll, and never
            // during a layout animation. Its first translate clears both flags, which also stops
            // the scroller because mScroller no longer matches it, and then restarts the detector.
            if ((DragGesture.this.needReset() || DragGesture.this.justMove2MainCategory() || DragGesture.this.isScrolling()) && !DragGesture.this.isAnimating()) {
                TranslateGesture.GestureListener resetListener = new TranslateGesture.GestureListener() {
                    public void onTouchDown(View view, PointF pointF) {
                    }

                    public void onTranslate(ViewGesture viewGesture, View view, PointF pointF, PointF offset) {
                        if (DragGesture.this.mDragging) {
                            DragGesture.this.reset();
                            DragGesture.this.mResetGesture.restart(view, true);
                        }
                    }

                    public void onTouchUp(View view, PointF pointF) {
                    }

                    public void onTouchCancel(View view, PointF pointF) {
                    }
                };
                this.mResetGesture.detect(view, motionEvent, handled, resetListener);
            }
            this.mHoverGesture.detect(view, motionEvent, handled, new HoverGesture.GestureListener() {
                public void onTouchDown(View view, PointF pointF) {
                }

                public void onHover(View view, PointF pointF, int repeatCount) {
                    // Order of checks: merge range first, then leaving the category page
                    // vertically, then auto-scroll at the edges, and a slot move only if none of
                    // these applied.
                    if (!DragGesture.this.mDragging || DragGesture.this.mAnimating) {
                        return;
                    }
                    PointF viewCenter = DragGesture.this.mDragView.getViewCenter();
                    boolean handled = DragGesture.this.detectorActive(false);
                    if (!handled) {
                        Rect rect = UiUtils.tempRects.acquire();
                        RectF rectF = UiUtils.tempRectFs.acquire();
                        DragGesture.this.getControllerVisibleRect(rect);
                        DragGesture.this.mDragView.getViewBounds(rectF);
                        // Inverted test: the else branch runs when, inside a category, the drag
                        // view's center is above the visible top, and it pulls the item out to the
                        // main list. A center below the bottom does the same in the next branch.
                        if (rectF.centerY() >= rect.top || !DragGesture.this.inSubCategory() || DragGesture.this.needReset()) {
                            if (rectF.centerY() > rect.bottom && DragGesture.this.inSubCategory() && !DragGesture.this.needReset()) {
                                DragGesture.this.moveBookToMainCategory(DragGesture.this.mDraggingItem);
                                handled = true;
                            } else if (rectF.top < rect.top && !DragGesture.this.mDraggingController.reachesContentTop()) {
                                // The overshoot past the edge only sets the direction; Scroller
                                // always uses a fixed 7 dp step.
                                DragGesture.this.mScroller = new Scroller((int) (rectF.top - rect.top) / 2);
                                MainThread.run(DragGesture.this.mScroller);
                                handled = true;
                            } else if (rectF.bottom > rect.bottom && !DragGesture.this.mDraggingController.reachesContentBottom()) {
                                // ceil keeps any overshoot positive. 1 px past the bottom gives
                                // ceil(0.5) = 1 and scrolls down, where truncation would give 0
                                // and scroll up.
                                DragGesture.this.mScroller = new Scroller((int) Math.ceil((rectF.bottom - rect.bottom) / 2.0f));
                                MainThread.run(DragGesture.this.mScroller);
                                handled = true;
                            }
                        } else {
                            DragGesture.this.moveBookToMainCategory(DragGesture.this.mDraggingItem);
                            handled = true;
                        }
                        UiUtils.tempRects.release(rect);
                        UiUtils.tempRectFs.release(rectF);
                    }
                    if (!handled) {
                        int target = DragGesture.this.hitTestMovingTarget(viewCenter);
                        BookshelfItem targetItem = DragGesture.this.getItem(target);
                        // Moves only to a valid slot that holds another item, and not while a
                        // pull-out or an auto-scroll is pending.
                        if (target >= 0 && target < DragGesture.this.getItemCount() && targetItem != DragGesture.this.mDraggingItem && !DragGesture.this.justMove2MainCategory() && !DragGesture.this.isScrolling() && !DragGesture.this.needReset()) {
                            DragGesture.this.moveBookInCategory(target);
                        }
                    }
                }

                public void onTouchUp(View view, PointF pointF) {
                }

                public void onTouchCancel(View view, PointF pointF) {
                }
            });
            // Release over a highlighted item in the main list merges both into a new category;
            // inside a category no merge is offered.
            if (motionEvent.getActionMasked() == MotionEvent.ACTION_UP && this.mDragging && this.mShowOnTop) {
                boolean merged = false;
                int hitIndex = hitTestDraggingItem(this.mDragView.getViewCenter(), true);
                if (hitIndex >= 0 && !inSubCategory()) {
                    BookshelfItemView itemView = getItemView(hitIndex);
                    // Only the item highlighted by detectorActive takes the merge.
                    if (itemView.getItemStatus() == DragItemStatus.Actived) {
                        BookshelfItem item = getItem(hitIndex);
                        moveBookToNewCategory(itemView, this.mDraggingItem, item, hitIndex);
                        merged = true;
                    }
                }
                if (!merged) {
                    int scaledDuration = UiUtils.getScaledDuration(1);
                    this.mDraggingController.scrollSmoothlyTo(0, this.mScrollY, scaledDuration, null, null);
                    resetActiveView();
                    // Captured now, so the glide callback uses the values as they were at release.
                    final BookshelfItem draggingItem = this.mDraggingItem;
                    final boolean hasMoved = this.mHasMoved;
                    // Glides to mTransEndPos, which is the drag's start point unless a slot move
                    // or a pull-out updated it.
                    this.mDragView.translateAnimation(scaledDuration, new Runnable() {
                        public void run() {
                            if (!hasMoved) {
                                BookshelfController.this.showBookManager(draggingItem);
                            }
                            DragGesture.this.end(false);
                        }
                    });
                }
            }
        }

        /**
         * Tears down a drag in whatever state it reached: listeners first, then the controller's
         * dragging item, the highlight and the floating view. Each step checks its own state.
         * merged is true only after a merge.
         */
        private void end(boolean merged) {
            Iterator it = BookshelfController.this.mOnDragListeners.iterator();
            while (it.hasNext()) {
                ((BookshelfFeatureV4.OnDragListener) it.next()).endDrag();
            }
            if (this.mDraggingController != null) {
                this.mDraggingController.setDraggingItem(null, !merged);
            }
            if (this.mActiveView != null) {
                this.mActiveView.deActive();
                this.mActiveView = null;
            }
            if (this.mShowOnTop) {
                BookshelfController.this.mSurfingFeature.popView(this.mDragView);
                this.mShowOnTop = false;
                this.mDraggingItem = null;
            }
        }

        /**
         * Returns true when the drag view's center is within merge range of another item: 15 dp in
         * list mode, 25 dp in grid mode. The target must also accept merges and the dragged item
         * allow them. Only a call with refreshOnly false turns a Normal item active and shrinks the
         * floating view. Leaving the range undoes both.
         */
        private boolean detectorActive(boolean refreshOnly) {
            PointF viewCenter = this.mDragView.getViewCenter();
            int hitIndex = hitTestDraggingItem(viewCenter, true);
            boolean inRange = false;
            // No highlight inside a category, during auto-scroll, right after a pull-out, or when
            // no item lies under the center.
            if (hitIndex < 0 || inSubCategory() || isScrolling() || justMove2MainCategory()) {
                resetActiveView();
            } else {
                BookshelfItem item = getItem(hitIndex);
                BookshelfItemView itemView = getItemView(hitIndex);
                // Example: in list mode at 2 px per dp the threshold is 30 px, so centers 29 px
                // apart are in range and centers 30 px apart are not.
                int mergeDistance = UiUtils.dip2px(BookshelfController.this.getContext(), Bookshelf.get().isListBookshelf() ? 15.0f : 25.0f);
                if (UiUtils.calcDistance(itemView.getViewCenter(), viewCenter) >= mergeDistance || this.mDraggingItem == item || !itemView.acceptMerge() || !this.mAllowMerge) {
                    resetActiveView();
                    if (this.mDraggingController != null) {
                        BookshelfItemView draggingItemView = this.mDraggingController.getDraggingItemView();
                        if (draggingItemView != null) {
                            // Leaving range also tells the dragged item's view to cancel its
                            // move-into-category state.
                            draggingItemView.moveIntoCategoryCancel();
                        }
                    }
                } else {
                    if (!refreshOnly && itemView.getItemStatus() == DragItemStatus.Normal) {
                        itemView.gotoActive();
                        this.mDragView.onItemMergeBegin();
                        if (this.mDraggingController != null) {
                            BookshelfItemView draggingItemView = this.mDraggingController.getDraggingItemView();
                            if (draggingItemView != null) {
                                draggingItemView.moveIntoCategoryStart();
                            }
                        }
                        this.mActiveView = itemView;
                    }
                    inRange = true;
                }
            }
            return inRange;
        }

        /**
         * Drops the highlight and scales the drag view back to the pressed size. It does nothing
         * when no item is highlighted.
         */
        private void resetActiveView() {
            if (this.mActiveView != null) {
                this.mActiveView.deActive();
                this.mActiveView = null;
                this.mDragView.onItemPressed();
            }
        }

        private void moveBookInCategory(final int targetIndex) {
            // Marks the drag as moved and reorders under a layout animation; the end point,
            // mTargetIndex and mScrollY follow the new slot.
            this.mHasMoved = true;
            animation(UiUtils.getScaledDuration(1), new Runnable() {
                public void run() {
                    RectF rectF = UiUtils.tempRectFs.acquire();
                    PointF pointF = UiUtils.tempPointFs.acquire();
                    DragGesture.this.getItemBounds(rectF, targetIndex);
                    pointF.set(rectF.centerX(), rectF.centerY());
                    // The end position becomes slot targetIndex's center, so release glides there.
                    DragGesture.this.mDragView.updateEndPos(pointF);
                    UiUtils.tempPointFs.release(pointF);
                    UiUtils.tempRectFs.release(rectF);
                    DragGesture.this.mTargetIndex = targetIndex;
                    DragGesture.this.mScrollY = DragGesture.this.mDraggingController.getContentScrollY();
                    DragGesture.this.mDraggingController.alterItemPosition(DragGesture.this.mDraggingItem, targetIndex);
                }
            });
        }

        /**
         * Layout animation. It records the screen bounds of every visible item view, plus the item
         * after the last visible index, then runs runnable to change the layout. Each
         * still-visible view then slides from its recorded place to its new one. The bounds must
         * be captured before runnable runs, or the views would animate from their new places.
         */
        private void animation(long duration, Runnable runnable) {
            int[] visibleItemIndices = this.mDraggingController.getVisibleItemIndices();
            final ArrayList views = new ArrayList(visibleItemIndices.length + 1);
            ArrayList viewBounds = new ArrayList(visibleItemIndices.length + 1);
            for (int i : visibleItemIndices) {
                BookshelfItemView itemView = this.mDraggingController.getItemView(i);
                Rect rect = new Rect();
                if (itemView != null) {
                    UiUtils.getViewBounds(rect, itemView, null);
                    views.add(itemView);
                    viewBounds.add(rect);
                }
            }
            // The item after the last visible one is included so that it animates too.
            if (visibleItemIndices.length > 0) {
                int nextIndex = visibleItemIndices[visibleItemIndices.length - 1] + 1;
                if (nextIndex < this.mDraggingController.getItemCount()) {
                    Rect itemBounds = this.mDraggingController.getItemBounds(nextIndex);
                    BookshelfItemView nextItemView = this.mDraggingController.getItemView(nextIndex);
                    UiUtils.getViewBounds(itemBounds, nextItemView, null);
                    views.add(nextItemView);
                    viewBounds.add(itemBounds);
                }
            }
            runnable.run();
            // A single listener serves all the views. Each end resets mAnimating and clears the
            // animation on every recorded view.
            DragAnimation dragAnimation = new DragAnimation() {
                public void onAnimationEnd(Animation animation) {
                    super.onAnimationEnd(animation);
                    for (int i = 0; i < views.size(); i++) {
                        ((View) views.get(i)).clearAnimation();
                    }
                }
            };
            for (int i = 0; i < views.size(); i++) {
                View view = (View) views.get(i);
                Rect rect = (Rect) viewBounds.get(i);
                if (view.getVisibility() == View.VISIBLE) {
                    Animation animation = getAnimation(rect, view, duration);
                    animation.setAnimationListener(dragAnimation);
                    view.startAnimation(animation);
                }
            }
        }

        private Animation getAnimation(Rect rect, View view, long duration) {
            // The old screen rect is converted into the view's coordinates, so the translation
            // runs from the old offset to 0, the view's laid-out place.
            UiUtils.transformRectFromScreen(rect, view);
            Animation translateAnimation = new TranslateAnimation(rect.left, 0.0f, rect.top, 0.0f);
            translateAnimation.setDuration(duration);
            return translateAnimation;
        }

        /**
         * Merge sequence: drop the highlight, let the target view work out where the inserted item
         * goes, and scale the drag view into that rect. Then a longer layout animation runs while
         * the controller merges source and target at position, and the drag ends as merged.
         */
        private void moveBookToNewCategory(BookshelfItemView targetView, final BookshelfItem source, final BookshelfItem target, final int position) {
            this.mHasMoved = true;
            resetActiveView();
            Rect rect = UiUtils.tempRects.acquire();
            long scaledDuration = UiUtils.getScaledDuration(1);
            targetView.insertItem(rect, scaledDuration);
            this.mDragView.scaleAnimation(rect, scaledDuration, new Runnable() {
                public void run() {
                    DragGesture.this.animation(UiUtils.getScaledDuration(2), new Runnable() {
                        public void run() {
                            DragGesture.this.mDraggingController.mergeItem(source, target, position);
                            DragGesture.this.end(true);
                        }
                    });
                }
            });
            // The rect can go back to the pool here, because scaleAnimation already copied it into
            // mScaleEndRect.
            UiUtils.tempRects.release(rect);
        }

        /**
         * Collapses the open category; once its blur-out ends, it switches the drag to the main
         * list. The item takes slot 0 with scroll 0, the end point becomes slot 0's center, and
         * the pull-out runs under a layout animation.
         */
        private void moveBookToMainCategory(final BookshelfItem bookshelfItem) {
            this.mHasMoved = true;
            // The category is read before collapsing, because the blur-out clears
            // mExpandedBooksController.
            final BookCategory category = BookshelfController.this.mExpandedBooksController.getCategory();
            BookshelfController.this.collapseCategory(new Runnable() {
                public void run() {
                    DragGesture.this.mMove2MainCategory = true;
                    DragGesture.this.mDraggingController = BookshelfController.this.mAllBooksController;
                    DragGesture.this.mDraggingController.setDraggingItem(DragGesture.this.mDraggingItem, true);
                    DragGesture.this.mTargetIndex = 0;
                    DragGesture.this.mScrollY = 0;
                    Rect itemBounds = DragGesture.this.mDraggingController.getItemBounds(0);
                    PointF pointF = UiUtils.tempPointFs.acquire();
                    pointF.set(itemBounds.centerX(), itemBounds.centerY());
                    DragGesture.this.mDragView.updateEndPos(pointF);
                    UiUtils.tempPointFs.release(pointF);
                    DragGesture.this.animation(UiUtils.getScaledDuration(1), new Runnable() {
                        public void run() {
                            DragGesture.this.mDraggingController.pullout(category, bookshelfItem);
                        }
                    });
                }
            });
        }

        private void reset() {
            // Clearing mScroller stops a running Scroller on its next turn.
            this.mMove2MainCategory = false;
            this.mScroller = null;
        }

        private boolean needReset() {
            return false;
        }

        private boolean inSubCategory() {
            return this.mDraggingController == BookshelfController.this.mExpandedBooksController;
        }

        private BookshelfItem getItem(int i) {
            // These accessors return null, or 0 for the count, when there is no dragging
            // controller.
            if (this.mDraggingController == null) {
                return null;
            }
            return this.mDraggingController.getItem(i);
        }

        private int getItemCount() {
            return this.mDraggingController != null ? this.mDraggingController.getItemCount() : 0;
        }

        private BookshelfItemView getItemView(int i) {
            if (this.mDraggingController == null) {
                return null;
            }
            return this.mDraggingController.getItemView(i);
        }

        private View getItemViewAt(int i) {
            if (this.mDraggingController == null) {
                return null;
            }
            return this.mDraggingController.getItemViewAt(i);
        }

        private void getItemBounds(RectF rectF, int i) {
            // Screen bounds of the view at index i, or an empty rect when there is no view.
            View itemViewAt = getItemViewAt(i);
            if (itemViewAt == null) {
                rectF.setEmpty();
                return;
            }
            rectF.set(0.0f, 0.0f, itemViewAt.getWidth(), itemViewAt.getHeight());
            UiUtils.transformRectToScreen(rectF, itemViewAt);
        }

        private int hitTestMovingTarget(PointF pointF) {
            return Bookshelf.get().isListBookshelf() ? hitListBookshelfTestMovingTarget(pointF) : hitGridBookshelfTestMovingTarget(pointF);
        }

        /**
         * Looks only at visible, movable, at-least-half-visible items other than the dragged one
         * whose row spans the point's y. It picks the one whose center is horizontally nearest,
         * within one item width. The item just after the current slot is ignored while the point
         * is left of its center.
         */
        private int hitGridBookshelfTestMovingTarget(PointF pointF) {
            if (this.mDraggingController == null) {
                return -1;
            }
            int[] visibleItemIndices = this.mDraggingController.getVisibleItemIndices();
            float minDistance = Float.MAX_VALUE;
            int nearest = -1;
            for (int i = 0; i < visibleItemIndices.length; i++) {
                int index = visibleItemIndices[i];
                BookshelfItemView itemView = getItemView(index);
                if (itemView != null) {
                    RectF viewBounds = itemView.getViewBounds();
                    PointF viewCenter = itemView.getViewCenter();
                    if (itemView.allowMove() && this.mDraggingItem != itemView.getItem() && isVisible(itemView, 0.5f) && pointF.y >= viewBounds.top && pointF.y <= viewBounds.bottom) {
                        float dx = viewCenter.x - pointF.x;
                        float distance = Math.abs(dx);
                        if ((dx <= 0.0f || this.mTargetIndex != index - 1) && distance < viewBounds.width() && distance < minDistance) {
                            minDistance = distance;
                            nearest = index;
                        }
                    }
                }
            }
            // Example: with the item in slot 3, a point over item 5 returns 5. With the item in
            // slot 6, a point right of item 5's center returns 6 unless item 5 ends its row, and a
            // point left of the center returns 5.
            if (nearest >= 0) {
                if (this.mTargetIndex < nearest) {
                    return nearest;
                }
                BookshelfItemView nearestView = getItemView(nearest);
                PointF nearestCenter = nearestView.getViewCenter();
                if (pointF.x <= nearestCenter.x) {
                    return nearest;
                }
                if (pointF.x > nearestCenter.x && !this.mDraggingController.isRightEdgeItem(nearest, nearestView)) {
                    return nearest + 1;
                }
            }
            // Fallback: a point below the last visible item, or in its row right of its center,
            // targets the last index; anything else gives -1.
            if (visibleItemIndices.length > 0) {
                int lastIndex = visibleItemIndices[visibleItemIndices.length - 1];
                RectF dragBounds = getItemView(lastIndex).getDragBounds();
                if (pointF.y > dragBounds.bottom || (pointF.y > dragBounds.top && pointF.y < dragBounds.bottom && pointF.x > dragBounds.centerX())) {
                    return lastIndex;
                }
            }
            return -1;
        }

        private int hitListBookshelfTestMovingTarget(PointF pointF) {
            if (this.mDraggingController == null) {
                return -1;
            }
            int[] visibleItemIndices = this.mDraggingController.getVisibleItemIndices();
            for (int i = 0; i < visibleItemIndices.length; i++) {
                int index = visibleItemIndices[i];
                BookshelfItemView itemView = getItemView(index);
                if (itemView != null) {
                    RectF viewBounds = itemView.getViewBounds();
                    PointF viewCenter = itemView.getViewCenter();
                    if (itemView.allowMove() && this.mDraggingItem != itemView.getItem() && isVisible(itemView, 0.5f) && pointF.y >= viewBounds.top && pointF.y <= viewBounds.bottom) {
                        // Example with the item in slot 2: item 4's upper half returns 3 and its
                        // lower half returns 4. With the item in slot 6, item 4's upper half
                        // returns 4 and its lower half returns 5.
                        if (this.mTargetIndex < index) {
                            return pointF.y > viewCenter.y ? index : index - 1;
                        }
                        if (pointF.y <= viewCenter.y) {
                            return index;
                        }
                        if (pointF.y > viewCenter.y) {
                            return index + 1;
                        }
                    }
                }
            }
            // Outside every item row, a point above the first visible item's drag center gives
            // that item's index, and one below the last item's gives the last index.
            if (visibleItemIndices.length > 0) {
                int firstIndex = visibleItemIndices[0];
                BookshelfItemView firstView = getItemView(firstIndex);
                if (firstView != null && pointF.y < firstView.getDragBounds().centerY()) {
                    return firstIndex;
                }
                int lastIndex = visibleItemIndices[visibleItemIndices.length - 1];
                BookshelfItemView lastView = getItemView(lastIndex);
                if (lastView != null && pointF.y > lastView.getDragBounds().centerY()) {
                    return lastIndex;
                }
            }
            return -1;
        }

        /**
         * The first visible item whose drag bounds contain the point. With requireVisible, the item
         * must also pass isVisible at 0.5. Returns -1 on no hit or with no controller.
         */
        private int hitTestDraggingItem(PointF pointF, boolean requireVisible) {
            if (this.mDraggingController == null) {
                return -1;
            }
            int[] visibleItemIndices = this.mDraggingController.getVisibleItemIndices();
            for (int i = 0; i < visibleItemIndices.length; i++) {
                BookshelfItemView itemView = this.mDraggingController.getItemView(visibleItemIndices[i]);
                if (itemView != null) {
                    RectF dragBounds = itemView.getDragBounds();
                    if ((!requireVisible || isVisible(itemView, 0.5f)) && dragBounds.contains(pointF.x, pointF.y)) {
                        return visibleItemIndices[i];
                    }
                }
            }
            return -1;
        }

        private boolean isScrolling() {
            return this.mScroller != null;
        }

        private boolean isAnimating() {
            return this.mAnimating;
        }

        private boolean justMove2MainCategory() {
            return this.mMove2MainCategory;
        }

        private void getControllerVisibleRect(Rect rect) {
            this.mDraggingController.getContentBounds(rect);
        }

        /**
         * Example: a 100 by 100 drag bounds with 60 of its rows inside the visible rect overlaps
         * 6,000 of 10,000, which meets a 0.5 ratio.
         */
        private boolean isVisible(BookshelfItemView bookshelfItemView, float minRatio) {
            Rect rect = UiUtils.tempRects.acquire();
            RectF rectF = UiUtils.tempRectFs.acquire();
            getControllerVisibleRect(rect);
            rectF.set(rect);
            RectF dragBounds = bookshelfItemView.getDragBounds();
            boolean visible = false;
            if (RectF.intersects(rectF, dragBounds)) {
                float intersectArea = (Math.min(rectF.right, dragBounds.right) - Math.max(rectF.left, dragBounds.left)) * (Math.min(rectF.bottom, dragBounds.bottom) - Math.max(rectF.top, dragBounds.top));
                if (Float.compare((dragBounds.width() * dragBounds.height()) * minRatio, intersectArea) <= 0) {
                    visible = true;
                }
            }
            UiUtils.tempRectFs.release(rectF);
            UiUtils.tempRects.release(rect);
            return visible;
        }
    }

    /**
     * Floating copy of the dragged item, drawn on the surfing overlay. It tracks two screen
     * points: the drag point, moved by dragBy and dragTo, and the view center used for hit tests.
     * Its single child is drawn through a static transformation that scales about the drag point,
     * or fits into mScaleEndRect during a merge. Scale changes go through scale, which polls an
     * AlphaAnimation as a progress value.
     */
    private class DragView extends FrameLayout {
        private final float mZoomIn;
        private final float mZoomOut;
        private final PointF mDraggingCenter2Screen;
        private final PointF mViewCenter2Screen;
        private final PointF mTransEndPos;
        private final RectF mScaleEndRect;
        private AlphaAnimation mScaleAnimation;
        private float mCurScale;
        private float mScaleTarget;
        private Runnable mOnScaleFinish;
        private final BookshelfItemView mProxyItemView;

        public DragView(Context context, BookshelfItemView bookshelfItemView) {
            super(context);
            this.mZoomIn = 1.1f;
            this.mZoomOut = 0.9f;
            this.mDraggingCenter2Screen = new PointF();
            this.mViewCenter2Screen = new PointF();
            this.mTransEndPos = new PointF();
            this.mScaleEndRect = new RectF();
            this.mScaleAnimation = null;
            this.mCurScale = 1.0f;
            this.mScaleTarget = 1.0f;
            this.mOnScaleFinish = null;
            this.mProxyItemView = Bookshelf.get().isListBookshelf() ? new BookshelfListItemView(getContext()) : new BookshelfGridItemView(getContext());
            this.mProxyItemView.setItemData(bookshelfItemView.getItem());
            this.mProxyItemView.setItemStatus(DragItemStatus.Dragging);
            this.mProxyItemView.clearLabels();
            // The proxy takes the source view's size, so the drawn copy matches it.
            addView(this.mProxyItemView, bookshelfItemView.getWidth(), bookshelfItemView.getHeight());
            // Starting drag point: half the drag bounds' size, measured from the source view's
            // origin and mapped to screen. The glide end point starts there too.
            this.mDraggingCenter2Screen.set(bookshelfItemView.getDragBounds().width() / 2.0f, bookshelfItemView.getDragBounds().height() / 2.0f);
            UiUtils.transformPointToScreen(this.mDraggingCenter2Screen, bookshelfItemView);
            this.mTransEndPos.set(this.mDraggingCenter2Screen);
            this.mViewCenter2Screen.set(bookshelfItemView.getViewCenter());
            // Needed for getChildStaticTransformation to be consulted on each draw. Children are
            // not clipped, so the scaled-up proxy can reach past the frame.
            setStaticTransformationsEnabled(true);
            setClipChildren(false);
            onItemPressed();
        }

        public void onItemPressed() {
            scale(1.1f, UiUtils.getScaledDuration(1));
        }

        public void onItemMergeBegin() {
            scale(0.9f, UiUtils.getScaledDuration(1));
        }

        public void dragBy(int dx, int dy) {
            // Both points move by the same screen offset. Only the drag point feeds drawing; the
            // center feeds the hit tests.
            this.mDraggingCenter2Screen.offset(dx, dy);
            this.mViewCenter2Screen.offset(dx, dy);
            getChildAt(0).invalidate();
        }

        public PointF getViewCenter() {
            return this.mViewCenter2Screen;
        }

        public void getViewBounds(RectF rectF) {
            // Example: a 100 by 150 proxy at scale 1.1 gives a 110 by 165 rect centered on the
            // view center.
            float width = this.mProxyItemView.getViewBounds().width() * this.mCurScale;
            float height = this.mProxyItemView.getViewBounds().height() * this.mCurScale;
            float left = this.mViewCenter2Screen.x - (width / 2.0f);
            float top = this.mViewCenter2Screen.y - (height / 2.0f);
            rectF.set(left, top, width + left, height + top);
        }

        public void updateEndPos(PointF pointF) {
            this.mTransEndPos.set(pointF);
        }

        public void scaleAnimation(Rect rect, long duration, Runnable onFinish) {
            // Stores the target rect and the callback. scale's poll loop runs the callback once
            // the animation ends, then empties the rect so drawing follows the drag point again.
            this.mScaleEndRect.set(rect);
            this.mOnScaleFinish = onFinish;
            scale(0.42105263f, duration);
        }

        /**
         * Glides the drag point from where it is to mTransEndPos over duration ms with
         * deceleration, while the scale returns to 1. Progress is the alpha of an unattached
         * AlphaAnimation, polled once per frame by posting. runnable runs when it ends.
         */
        public void translateAnimation(long duration, final Runnable runnable) {
            final AlphaAnimation alphaAnimation = new AlphaAnimation(0.0f, 1.0f);
            alphaAnimation.setInterpolator(new DkSimulationInterpolator(DkSimulationInterpolator.Mode.DECELERATE));
            // initialize is required before getTransformation. With no explicit start, timing
            // begins at the first poll.
            alphaAnimation.initialize(0, 0, 0, 0);
            alphaAnimation.setDuration(duration);
            alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
                public void onAnimationStart(Animation animation) {
                }

                public void onAnimationRepeat(Animation animation) {
                }

                public void onAnimationEnd(Animation animation) {
                    runnable.run();
                }
            });
            final float startX = this.mDraggingCenter2Screen.x;
            final float startY = this.mDraggingCenter2Screen.y;
            final float endX = this.mTransEndPos.x;
            final float endY = this.mTransEndPos.y;
            // The alpha value of the animation serves as the interpolated progress of the move.
            Runnable step = new Runnable() {
                public void run() {
                    Transformation transformation = new Transformation();
                    alphaAnimation.getTransformation(AnimationUtils.currentAnimationTimeMillis(), transformation);
                    float alpha = transformation.getAlpha();
                    // Example: moving from x 100 to x 300 with alpha 0.5 draws the drag point at x
                    // 200.
                    int x = (int) (startX + (endX - startX) * alpha);
                    int y = (int) (startY + (endY - startY) * alpha);
                    DragView.this.dragTo(x, y);
                    if (!alphaAnimation.hasEnded()) {
                        DragView.this.post(this);
                    }
                }
            };
            // The scale back to 1 runs alongside the glide.
            scale(1.0f, duration);
            step.run();
        }

        /**
         * Rebuilds the child's matrix on every draw.
         */
        protected boolean getChildStaticTransformation(View view, Transformation transformation) {
            PointF pointF = UiUtils.tempPointFs.acquire();
            pointF.set(this.mDraggingCenter2Screen);
            UiUtils.transformPointFromScreen(pointF, this);
            transformation.clear();
            transformation.setTransformationType(Transformation.TYPE_MATRIX);
            if (this.mScaleAnimation != null) {
                if (!this.mScaleAnimation.hasEnded()) {
                    Transformation transformation2 = new Transformation();
                    this.mScaleAnimation.getTransformation(AnimationUtils.currentAnimationTimeMillis(), transformation2);
                    float alpha = transformation2.getAlpha();
                    // Each draw closes the current alpha fraction of the gap that remains to the
                    // scale target.
                    this.mCurScale += (this.mScaleTarget - this.mCurScale) * alpha;
                }
            } else {
                // Without a scale animation, the scale is simply the target.
                this.mCurScale = this.mScaleTarget;
            }
            float f = (((float) this.mProxyItemView.getWidth()) * 1.0f) / 2.0f;
            float f2 = (((float) this.mProxyItemView.getHeight()) * 1.0f) / 2.0f;
            float f3;
            transformation.getMatrix().preTranslate(f, f2);
            transformation.getMatrix().preScale(this.mCurScale, this.mCurScale);
            if (!this.mScaleEndRect.isEmpty()) {
                Rect rect = UiUtils.tempRects.acquire();
                this.mProxyItemView.getItemDrawable().getPadding(rect);
                // Merge mode places the child from mScaleEndRect's center, its size at the current
                // scale, and half the item drawable's left and top padding, instead of from the
                // drag point.
                f3 = (((-f) - ((float) (rect.left / 2))) + this.mScaleEndRect.centerX()) - ((this.mScaleEndRect.width() * this.mCurScale) / 2.0f);
                f2 = (((-f2) - ((float) (rect.top / 2))) + this.mScaleEndRect.centerY()) - ((this.mScaleEndRect.height() * this.mCurScale) / 2.0f);
                UiUtils.tempRects.release(rect);
            } else {
                // Drag-point mode: with f4 = (s + 1) / 2, the child maps x to px + s(x - w/2), so
                // its center sits on the drag point and scales about it. Example: w = 100 at s =
                // 1.1 puts the left edge 55 px left of the drag point.
                float f4 = ((this.mCurScale - 1.0f) / 2.0f) + 1.0f;
                f3 = pointF.x - (((float) this.mProxyItemView.getWidth()) * f4);
                f2 = pointF.y - (((float) this.mProxyItemView.getHeight()) * f4);
            }
            transformation.getMatrix().postTranslate(f3, f2);
            UiUtils.tempPointFs.release(pointF);
            return true;
        }

        private void dragTo(float x, float y) {
            this.mDraggingCenter2Screen.set(x, y);
            getChildAt(0).invalidate();
        }

        private void scale(float target, long duration) {
            // Replaces any running scale animation; the new target applies from the next draw. The
            // posted loop invalidates the child every frame until the animation ends, then runs a
            // pending scaleAnimation callback once.
            if (this.mScaleAnimation != null) {
                this.mScaleAnimation.cancel();
                this.mScaleAnimation = null;
            }
            this.mScaleTarget = target;
            this.mScaleAnimation = new AlphaAnimation(0.0f, 1.0f);
            this.mScaleAnimation.setFillEnabled(true);
            this.mScaleAnimation.setFillAfter(true);
            this.mScaleAnimation.setDuration(duration);
            this.mScaleAnimation.start();
            post(new Runnable() {
                public void run() {
                    if (!DragView.this.mScaleAnimation.hasEnded()) {
                        DragView.this.getChildAt(0).invalidate();
                        DragView.this.invalidate();
                        DragView.this.post(this);
                    }
                    if (DragView.this.mScaleAnimation.hasEnded() && DragView.this.mOnScaleFinish != null) {
                        DragView.this.mOnScaleFinish.run();
                        DragView.this.mOnScaleFinish = null;
                        DragView.this.mScaleEndRect.setEmpty();
                    }
                }
            });
        }
    }
}
