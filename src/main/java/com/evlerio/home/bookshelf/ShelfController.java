/*
 * Runs the bookshelf home scene. It fetches the shelf (top-level books and categories) from
 * DkShelfClient, shows it in ShelfMainView, and turns user actions into client calls: selecting,
 * moving, deleting, grouping, importing recent reads and downloading. Almost every action that
 * changes the shelf ends in doRefreshShelf, which queries all books again, rebuilds
 * mShelfBookItemList and mShelfBookSet, and redraws the main view and any open category page. A
 * one-second Timer polls the books in mNeedRefreshBook until the client reports state 2 or 3 or
 * the book leaves the shelf. syncSdCard scans storage, removes books whose files have vanished and
 * imports changed files in batches of onceBooks, while scanLock lets only one scan run at a time.
 */
package com.evlerio.home.bookshelf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.evlerio.common.ui.LoadingDialog;
import com.evlerio.core.app.Controller;
import com.evlerio.core.app.HomeKeyEventManager;
import com.evlerio.core.app.ManagedContextBase;
import com.evlerio.core.diagnostic.Debugger;
import com.evlerio.core.diagnostic.LogLevel;
import com.evlerio.core.io.FileUtils;
import com.evlerio.core.sys.Coming;
import com.evlerio.core.sys.MainThread;
import com.evlerio.core.sys.ParamRunnable;
import com.evlerio.core.ui.DialogBox;
import com.evlerio.core.ui.UiUtils;
import com.evlerio.home.DkHomeApp;
import com.evlerio.home.DkHomeFeature;
import com.evlerio.home.DkShelfMenu;
import com.evlerio.home.R;
import com.evlerio.home.SceneController;
import com.evlerio.home.baiduNetDisc.BaiduNetDiscController;
import com.evlerio.home.common.AppendPageFeature;
import com.evlerio.home.domain.BookUiUtils;
import com.evlerio.home.domain.account.AccountManager;
import com.evlerio.home.search.AsyncSearchResult;
import com.evlerio.home.store.StoreDetailController;
import com.evlerio.home.utils.ShareStorage;
import com.evlerio.reader.DkWebService;
import com.evlerio.reader.common.route.RouteUtils;
import com.evlerio.reader.common.ui.LoginDialog;
import com.evlerio.reader.common.ui.TipsDialog;
import com.evlerio.reader.common.webservices.WebSession;
import com.evlerio.reader.services.DkClientFactory;
import com.evlerio.reader.services.DkShelfClient;
import com.evlerio.reader.services.NetDiscBookInfo;
import com.evlerio.reader.services.ShelfBaseItem;
import com.evlerio.reader.services.ShelfBookId;
import com.evlerio.reader.services.ShelfBookItem;
import com.evlerio.reader.services.ShelfCategoryItem;
import com.evlerio.reader.ui.general.DkToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ShelfController extends SceneController implements ShelfFeature, AppendPageFeature, HomeKeyEventManager.HomeKeyEventListener, AccountManager.OnAccountInfoChanged {
    private static final String TAG = "ShelfController";
    /**
     * Client used for every shelf query and change in this controller; its callbacks trigger all
     * the refreshes here.
     */
    private final DkShelfClient mDkShelfClient;
    /**
     * Key in the "book_shelf" shared preferences (opened with MODE_MULTI_PROCESS). While it is
     * true, syncSdCard returns without scanning. onActive with precede, and the final sync batch,
     * write it back to false.
     */
    final String PKEY_BOOK_SHELF_DELETE_LOCK_STATUS = "book_shelf_delete_books";
    private DkHomeFeature mHomeFeature = null;
    /**
     * Renames book files on storage after books move into another category, so the files follow
     * the new category title.
     */
    private StorageResourceManager mStorageResourceManager;
    private ShelfMainView mainView = null;
    private ShareStorage mPrefs;
    /**
     * Current top-level shelf entries, both books and categories. Each doRefreshShelf callback
     * replaces the whole list. It is a copy-on-write list, so loops in the searches, the timer
     * poll and the category picker each walk a fixed snapshot even while a refresh clears and
     * refills it.
     */
    private CopyOnWriteArrayList<ShelfBaseItem> mShelfBookItemList = new CopyOnWriteArrayList<>();
    /**
     * Every book on the shelf, including books inside categories. It is rebuilt together with
     * mShelfBookItemList in doRefreshShelf.
     */
    private HashSet<ShelfBookItem> mShelfBookSet = new HashSet<>();
    /**
     * Page of the category that is currently open, or null. showCategory sets it and
     * onRequestDetach clears it. While it is set, refreshShelfItemInfo and refreshMainView push
     * fresh data into it.
     */
    private ShelfBookGroupContorller mBookGroupController = null;
    /**
     * Non-null only while polling is scheduled. setupRefreshTimer creates it; it is cancelled when
     * the queue empties or the controller detaches from its stub.
     */
    private Timer mDataRefreshTimer = null;
    /**
     * Ids of books whose download state is polled. Callers check isEqual before adding, so one
     * book appears at most once.
     */
    private CopyOnWriteArrayList<ShelfBookId> mNeedRefreshBook = new CopyOnWriteArrayList<>();
    /**
     * Selected books keyed by their valid book id, so selecting the same book twice keeps a single
     * entry. The LinkedHashMap keeps selection order for the move and delete actions.
     */
    private LinkedHashMap<String, ShelfBookItem> mSelectedBooks = new LinkedHashMap<>();
    private ShelfRecentBookChecker mShelfRecentBookChecker;//检查最近阅读
    /**
     * Recent reads waiting to be offered in the import dialog. The recent-book check fills it and
     * showImportRecentBooks empties it.
     */
    private List<ShelfBaseItem> mRecentBooks = new LinkedList<>();
    /**
     * Working copy of the stored map from book id to file path. Each edit reloads it from mPrefs
     * first and writes it back after.
     */
    private Map<String, String> mDirMirror = new HashMap<>();
    /**
     * True while a storage scan or its batched import is running. Every path that ends syncSdCard
     * or syncBooksOnce sets it back to false.
     */
    private volatile boolean scanLock = false;
    /**
     * Number of file paths sent to syncBooksFromPath in one batch.
     */
    private final int onceBooks = 120;

    public ShelfController(ManagedContextBase context) {
        super(context);
        mPrefs = ShareStorage.get(getContext());
        mShelfRecentBookChecker = new ShelfRecentBookCheckerImpl(mPrefs);
        // The main view looks this feature up while it is built.
        getContext().registerLocalFeature(this);
        // The main view is built here, before mDkShelfClient and mHomeFeature are assigned below.
        // Any call the view makes into this controller while it is being built would therefore see
        // those fields as null.
        mainView = new ShelfMainView(getContext());
        setHomeView(mainView);
        mDkShelfClient = DkClientFactory.get().getShelfClient();
        mHomeFeature = context.queryFeature(DkHomeFeature.class);
        mStorageResourceManager = new StorageResourceManager();


        // The menu button opens the shelf menu built in showShelfMenu. The search button hands
        // control to the home feature's search view.
        findViewById(R.id.home__main_view__menu).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showShelfMenu();
            }
        });
        findViewById(R.id.shelf__main_view__search).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mHomeFeature.showSearchView();
            }
        });
    }

    @Override
    public void onAccountInfoChanged() {
        // Once an account is present, marks the recent-book checker to request data again. The
        // flag test keeps an already-set flag from being set again on every account change.
        if (AccountManager.get().getAccountInfo() != null && !mShelfRecentBookChecker.getNeedRequestFlag()) {
            mShelfRecentBookChecker.setNeedRequestFlag();
        }
    }

    @Override
    protected void onActivityPaused() {
        super.onActivityPaused();
        // Hides the main view while the activity is paused. onActivityResumed shows it again
        // before the base resume logic runs.
        mainView.setVisibility(View.GONE);
    }

    @Override
    protected void onActivityResumed() {
        mainView.setVisibility(View.VISIBLE);
        super.onActivityResumed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A RESULT_OK for request code 17 marks recent-read data for another request. The next
        // checkRecentBooks call, run from onActive, picks it up.
        if (requestCode == 17) {
            if (resultCode == Activity.RESULT_OK) {
                mShelfRecentBookChecker.setNeedRequestFlag();
            }
        }
    }

    @Override
    public void triggerHomeKey() {
        // The Home key leaves edit or import state the same way the Back key does.
        resetBookShelf();
    }

    @Override
    protected boolean onKeyDown(int keyCode, KeyEvent event) {
        // Key-down events are consumed only in edit state, so the matching key-up reaches onKeyUp
        // and can end editing.
        return (mainView != null && mainView.getShelfState() == ShelfMainView.ShelfState.edit);
    }

    @Override
    protected boolean onKeyUp(int keyCode, KeyEvent event) {
        // In any state other than normal, Back first returns the shelf to normal and is consumed.
        // Only in normal state does it fall through to the base handler.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (resetBookShelf()) {
                return true;
            }
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * Returns true when it switched the view back from a non-normal state, and false when the view
     * is missing or already normal.
     */
    private boolean resetBookShelf() {
        if (mainView == null || mainView.getShelfState() == ShelfMainView.ShelfState.normal) {
            return false;
        }
        mainView.resetBookShelf();
        return true;
    }

    public void moveSelectedBooks() {//移动选中的书籍到另一个分类目录
        // With nothing selected, only a toast is shown.
        if (mSelectedBooks.size() == 0) {
            DkToast.makeText(getContext(), getContext().getResources().getString(R.string.home_shelf__move__unselect_tip), Toast.LENGTH_SHORT).show();
            return;
        }
        // Collects the selected ids in selection order for the category picker. The picker clears
        // the selection once a category is chosen.
        List<ShelfBookId> bookIds = new LinkedList<>();
        for (String k : mSelectedBooks.keySet()) {
            bookIds.add(mSelectedBooks.get(k).bookId);
        }
        showShelfCategoryList(bookIds);
        // This refresh runs as soon as the picker opens, before any move has finished. The move's
        // own callback refreshes again later.
        doRefreshShelf();
    }

    public void deleteSelectedBook() {
        if (mSelectedBooks.size() == 0) {
            DkToast.makeText(getContext(), getContext().getResources().getString(R.string.home_shelf__move__unselect_tip), Toast.LENGTH_SHORT).show();
            return;
        }

        // Nothing is deleted until the user confirms; cancel does nothing.
        TipsDialog dialog = new TipsDialog(getContext(), "确定要删除吗？") {
            @Override
            protected void onConfirm() {
                super.onConfirm();
                List<String> bookIds = new LinkedList<>();
                for (String k : mSelectedBooks.keySet()) {
                    // Deletion here works by file path, not by id, so deleteBookByPath must
                    // translate paths back to ids to clean the storage mirror.
                    bookIds.add(mSelectedBooks.get(k).bookPath);
                }
                // The selection is cleared before the delete is issued, so the edit view starts
                // empty whatever the delete outcome.
                mSelectedBooks.clear();
                deleteBookByPath(bookIds, true);
            }

            @Override
            protected void onCancel() {

            }
        };
        dialog.show();
    }

    @Override
    protected void onAttachToStub() {
        super.onAttachToStub();

        // Listener and feature registration is repeated on every attach. onDetachFromStub undoes
        // each registration, so attach and detach must stay paired.
        HomeKeyEventManager.get().addHomeLeyListener(this);
        getContext().registerLocalFeature(this);
        AccountManager.get().addAccountInfoChangedListener(this);
        // Books still queued from before a detach restart polling here.
        if (!mNeedRefreshBook.isEmpty()) {
            setupRefreshTimer();
        }
    }

    @Override
    protected void onDetachFromStub() {
        super.onDetachFromStub();

        HomeKeyEventManager.get().removeHomeLeyListener(this);
        getContext().unregisterLocalFeature(this);
        AccountManager.get().removeAccountInfoChangedListener(this);
        // Only the timer is stopped. mNeedRefreshBook is kept so onAttachToStub can resume polling
        // those books.
        if (mDataRefreshTimer != null) {
            mDataRefreshTimer.cancel();
            mDataRefreshTimer = null;
        }
    }

    @Override
    protected void onActive(boolean precede) {
        super.onActive(precede);
        // When precede is true, the delete lock is reset so a later syncSdCard is allowed to scan.
        if (precede) {
            SharedPreferences.Editor editor = getContext().getSharedPreferences("book_shelf", Context.MODE_MULTI_PROCESS).edit();
            editor.putBoolean(PKEY_BOOK_SHELF_DELETE_LOCK_STATUS, false);
            editor.commit();
        }

        // showImportRecentBooks runs right after the check, so recent books collected while the
        // scene was inactive are offered now. The check's callback may also show the dialog if
        // results arrive later.
        checkAndLoadRecentReadData();
        showImportRecentBooks();

        // The shelf refresh and the storage scan run on every activation. syncSdCard returns at
        // once if a scan is already running.
        doRefreshShelf();
        syncSdCard();
    }

    private void checkAndLoadRecentReadData() {
        mShelfRecentBookChecker.checkRecentBooks(getContext(), new ShelfRecentBookChecker.ShelfRecetnBookCallback() {
            @Override
            public void callBack(List<RecentBookInfo> recentBooks) {
                // A non-empty result hides the empty-shelf placeholder and converts each record
                // into a shelf book queued in mRecentBooks.
                if (recentBooks.size() > 0) {
                    mainView.hiddenEmptyView();
                    for (RecentBookInfo item : recentBooks) {//加入恢复列表
                        ShelfBookItem shelfBookItem = item.convertToShelfBookItem();
                        mRecentBooks.add(shelfBookItem);
                    }
                    showImportRecentBooks();
                }
            }
        });
    }

    private void showImportRecentBooks() {
        // While the scene is inactive, queued recent books wait in mRecentBooks until the next
        // onActive.
        if (!isActive()) {
            return;
        }
        //导入书籍
        if (mRecentBooks.size() > 0) {
            // The queue is copied and then cleared, so each batch of recent books is offered in
            // the dialog only once, whichever option the user picks.
            final List<ShelfBaseItem> bookItems = new LinkedList<>(mRecentBooks);
            mRecentBooks.clear();

            // Coming holds the dialog so the callbacks passed to its constructor can dismiss it
            // once it exists; coming.receive must run before the dialog can be clicked.
            final Coming<ImportRecentBooksAlert> coming = new Coming<ImportRecentBooksAlert>();
            ImportRecentBooksAlert dialog = new ImportRecentBooksAlert(getContext(), new ImportRecentBooksAlert.ImportRecentBookInterface() {
                @Override
                public void autoImportRecentBook() {
                    coming.get().dismiss();
                    //一键恢复
                    List<ShelfBaseItem> tmpList = new LinkedList<>();
                    // One-tap restore sends at most the first 12 items. For example, 20 queued
                    // books send items 0 to 11, and the other 8 are not added because the queue
                    // was already cleared.
                    if (bookItems.size() > 12) {
                        tmpList.addAll(bookItems.subList(0, 12));
                    } else {
                        tmpList.addAll(bookItems);
                    }

                    List<ShelfBookId> bookIds = new LinkedList<>();
                    for (ShelfBaseItem item : tmpList) {
                        if (!(item instanceof ShelfBookItem)) {
                            continue;
                        }
                        bookIds.add(((ShelfBookItem) item).bookId);
                    }
                    // Each id is mapped back to its stored recent-read record, and the record's
                    // detail string is what the client adds to the shelf. The shelf is refreshed
                    // whatever the add reports.
                    List<RecentBookInfo> recentBookInfos = mShelfRecentBookChecker.queryRecentBookData(bookIds);
                    List<String> details = new LinkedList<>();
                    for (RecentBookInfo info : recentBookInfos) {
                        details.add(info.detail);
                    }
                    mDkShelfClient.addBookToShelf(details, new DkShelfClient.ShelfCallback<Boolean>() {
                        @Override
                        public void callback(Boolean success) {
                            doRefreshShelf();
                        }
                    });
                }

                @Override
                public void importPersonalizedRecentBook() {
                    coming.get().dismiss();
                    //个性化恢复
                    refreshMainView(bookItems);
                    mainView.setShelfState(ShelfMainView.ShelfState.importBook);
                }
            });
            coming.receive(dialog);
            dialog.show();
        }
    }

    @Override
    public void refreshShelf() {
        doRefreshShelf();
    }

    public enum ShelfStyle {
        GIRD_STYLE, LIST_STYLE
    }

    @Override
    public void showCategory(ShelfCategoryItem item, ShelfMainView.ShelfState state) {
        // The instanceof test is false only for null, so a null item opens nothing. The page is
        // pushed before its category data is set.
        if (item instanceof ShelfCategoryItem) {
            mBookGroupController = new ShelfBookGroupContorller(getContext(), state);
            pushPage(mBookGroupController);
            mBookGroupController.setupCategoryInfo(item);
        }
    }

    @Override
    public void deleteCategory(ShelfCategoryItem item) {
        // The category's books are not deleted. Books with a valid id are moved into the category
        // titled by the main-category string resource; books without a valid id are left out of
        // the move.
        List<ShelfBookId> moveBookIdList = new LinkedList<>();
        // Category folders live under the "Books" directory of external storage and are named by
        // the category title.
        String strDownloadPath = new File(Environment.getExternalStorageDirectory(), "Books").toString();
        final File delCatName= new File(strDownloadPath, item.title);

        for (ShelfBookItem book : item.mShelfBookItems) {
            if (book.bookId.isValid()) {
                moveBookIdList.add(book.bookId);
            }
        }
        mDkShelfClient.moveBookToCategory(moveBookIdList, this.getResources().getString(R.string.home_shelf__main_category__title), new DkShelfClient.ShelfCallback<List<ShelfBookItem>>() {
            @Override
            public void callback(List<ShelfBookItem> item) {
                // Files are renamed to the target category before the refresh. The old folder is
                // removed only if it exists, through delEmptyDir, and a rescan follows.
                mStorageResourceManager.renameBookFile(item, getResources().getString(R.string.home_shelf__main_category__title));
                doRefreshShelf();
                //保证文件夹的清空
                if(delCatName.exists()){
                    FileUtils.delEmptyDir(DkHomeApp.get().getAttachContext(),delCatName);
                }
                syncSdCard();
            }
        });
    }

    @Override
    public void deleteTotalCategory(ShelfCategoryItem item) {
        List<String> paths = new LinkedList<>();
        String strDownloadPath = new File(Environment.getExternalStorageDirectory(), "Books").toString();
        final File delCatName=new File(strDownloadPath, item.title);

        // Ids are dropped from the storage mirror before the delete starts, so the mirror no
        // longer lists these books even if the delete later reports failure.
        mDirMirror= mPrefs.getSDCardFilesMirror();
        for (ShelfBookItem book : item.mShelfBookItems) {
            paths.add(book.bookPath);
            mDirMirror.remove(book.bookId.getValidBookId());
        }
        mPrefs.setSDCardFilesMirror(mDirMirror);
        mDkShelfClient.deleteBookByPath(paths, true, new DkShelfClient.ShelfCallback<Boolean>() {
            @Override
            public void callback(final Boolean successiful) {
                // The empty folder is removed and the shelf refreshed only when the delete
                // succeeds.
                if (successiful){
                    if(delCatName.exists()) {
                        FileUtils.delEmptyDir(DkHomeApp.get().getAttachContext(), delCatName);
                    }
                    doRefreshShelf();
                }
            }
        });
    }

    @Override
    public void showBookDetail(ShelfBookId bookId) {
        // Books without a valid id have no store page, so the request is ignored.
        if (!bookId.isValid()) {
            return;
        }
        StoreDetailController stackController = new StoreDetailController(this.getContext(), bookId.getValidBookId());
        mHomeFeature.pushController(stackController);
    }

    @Override
    public void downLoadBook(final ShelfBookId bookId) {
        if (!bookId.isValid()) {
            Debugger.get().printLine(LogLevel.INFO, TAG, "downLoadBook book id is invalid");
            return;
        }
        boolean needDownLoad = true;
        // A book already queued is waiting for its download, so a second request is not sent.
        for (ShelfBookId id : mNeedRefreshBook) {
            if (id.isEqual(bookId)) {
                needDownLoad = false;//已经加入到下载列表中，等待被下载
                break;
            }
        }
        if (!needDownLoad) {
            return;
        }
        if (!checkBookIdInQueue(bookId)) {
            mNeedRefreshBook.add(bookId);
        }
        // If the request succeeds, polling starts so progress reaches the view. If it fails, the
        // id is taken out of the queue so a later request can try again.
        mDkShelfClient.requestDownloadBook(bookId, new DkShelfClient.ShelfCallback<Boolean>() {
            @Override
            public void callback(Boolean success) {
                if (success) {
                    setupRefreshTimer();
                } else {
                    removeBookIdFromQueue(bookId);
                }
            }
        });
    }

    @Override
    public void deleteBook(List<ShelfBookId> bookIdLst, boolean delFile) {
        // The client delete runs asynchronously. The mirror edit below runs straight away,
        // whatever the delete's outcome.
        mDkShelfClient.deleteBook(bookIdLst, delFile, new DkShelfClient.ShelfCallback<Boolean>() {
            @Override
            public void callback(Boolean successiful) {
                if (successiful){
                    doRefreshShelf();
                }
            }
        });
        if (delFile) {
            // Only when files are deleted are their ids taken out of the id-to-path mirror.
            mDirMirror= mPrefs.getSDCardFilesMirror();
            for (ShelfBookId id : bookIdLst){
                mDirMirror.remove(id.getValidBookId());
            }
            mPrefs.setSDCardFilesMirror(mDirMirror);
        }
    }

    @Override
    public void deleteBookByPath(List<String> pathLst, boolean delFile) {
        mDkShelfClient.deleteBookByPath(pathLst, delFile, new DkShelfClient.ShelfCallback<Boolean>() {
            @Override
            public void callback(Boolean successiful) {
                if (successiful){
                    doRefreshShelf();
                }
            }
        });
        if (delFile) {
            mDirMirror= mPrefs.getSDCardFilesMirror();
            // The mirror maps id to path, so it is inverted to find ids by path. For example,
            // mirror {"a": "/x/a.epub"} inverts to {"/x/a.epub": "a"}, and deleting that path
            // removes key "a". If two ids share a path, the one seen last wins the inversion.
            Map<String,String> pathMirror=new HashMap<>();
            for (String key: mDirMirror.keySet()){
                pathMirror.put(mDirMirror.get(key),key);
            }
            for (String path: pathLst) {
                String bookId= pathMirror.get(path);
                mDirMirror.remove(bookId);
            }
            mPrefs.setSDCardFilesMirror(mDirMirror);
        }
    }

    @Override
    public List<ShelfBookItem> searchLocalBooksForKey(String key) {
        LinkedList<ShelfBookItem> result = new LinkedList<ShelfBookItem>();

        // A null or empty key returns an empty list without scanning.
        if (key == null || key.length() <= 0) {
            return result;
        }

        // Searches a copy of the shelf list. Books inside categories are included, and each title
        // is lowercased before the contains check against the key as passed.
        List<ShelfBaseItem> shelfItems = new LinkedList<>(mShelfBookItemList);
        for (ShelfBaseItem item : shelfItems) {
            if (item instanceof ShelfBookItem) {
                ShelfBookItem bookItem = (ShelfBookItem) item;
                String title = bookItem.title.toLowerCase();
                if (title.contains(key)) {
                    result.add(bookItem);
                }
            } else if (item instanceof ShelfCategoryItem) {
                ShelfCategoryItem cateItem = (ShelfCategoryItem) item;
                List<ShelfBookItem> bookItems = cateItem.mShelfBookItems;
                for (ShelfBookItem book : bookItems) {
                    String strName = book.title.toLowerCase();
                    if (strName.contains(key)) {
                        result.add(book);
                    }
                }
            }
        }


        return result;
    }

    @Override
    public void searchBookForKey(final String searchWord, final boolean isAsrSearch, final AsyncSearchResult render, final int startIndex) {
        // The request and parsing run in onSessionTry. Results or the error reach render through
        // onSessionSucceeded or onSessionFailed, and a null render receives nothing.
        new WebSession() {
            ShelfSearchInfo mShelfSearchInfo = new ShelfSearchInfo();

            @Override
            protected void onSessionTry() throws Exception {
                DkWebService service = new DkWebService(this);
                JSONObject jR = service.searchStoreBooks(
                        searchWord,
                        isAsrSearch,
                        startIndex, ShareStorage.get(getContext()).getTeenagerMode());

                // getJSONArray throws when "items" is missing, and that exception escapes
                // onSessionTry. Errors inside a single entry are caught per item below, so one bad
                // entry only skips itself.
                JSONArray books = jR.getJSONArray("items");
                int nTotal = jR.optInt("total");
                List<ShelfBookItem> resultList = new LinkedList<>();
                for (int i = 0; i < books.length(); i++) {
                    try {
                        JSONObject bookInfo = (JSONObject) books.get(i);
                        String bookTitle = bookInfo.optString("title");
                        String bookId = bookInfo.optString("source_id");
                        // Entries whose source_id passes none of the book, fiction or comic id
                        // checks are skipped.
                        if (!(BookUiUtils.checkBookId(bookId) || BookUiUtils.checkFictionId(bookId) || BookUiUtils.checkComicId(bookId))) {
                            continue;
                        }
                        String authorName = "";
                        // The author name is read from role[0][1]; if either level is missing, it
                        // stays empty.
                        JSONArray author = bookInfo.optJSONArray("role");
                        JSONArray author1 = null;
                        if (author != null) {
                            author1 = author.optJSONArray(0);
                        }
                        if (author1 != null) {
                            authorName = author1.optString(1);
                        }
                        String coverUri = bookInfo.optString("cover");
                        // Only entries with both a title and an id become results; they are marked
                        // as store books with an empty second id part.
                        if (bookTitle.length() > 0 && bookId.length() > 0) {
                            ShelfBookId id = new ShelfBookId(bookId, "");

                            ShelfBookItem bookItem = new ShelfBookItem.Builder().title(bookTitle).bookId(id).author(authorName)
                                    .onlineCoverUri(coverUri).isDkStoreBook(1).build();
                            resultList.add(bookItem);
                        }
                    } catch (Exception ex) {

                    }
                }
                mShelfSearchInfo.addBookList(0, resultList);
                // When the server total is 25 or less, the parsed count is used instead. For
                // example, total 20 with 3 skipped entries reports 17. A larger total is reported
                // as the server gives it.
                if (nTotal <= 25) {
                    mShelfSearchInfo.mTotal = resultList.size();
                } else {
                    mShelfSearchInfo.mTotal = nTotal;
                }


            }

            @Override
            protected void onSessionSucceeded() {
                if (render != null) {
                    render.onSearchBooks(mShelfSearchInfo);
                }
            }

            @Override
            protected void onSessionFailed() {
                if (render != null) {
                    render.onSearchError(-1, "网络错误");
                }
            }
        }.open();
    }

    @Override
    public void appendPage(Controller controller) {
        // Order matters: the page is registered and activated before its view is added. removePage
        // undoes these steps in reverse.
        addSubController(controller);
        activate(controller);
        mainView.addView(controller.getContentView());
    }

    @Override
    public void removePage(Controller controller) {
        deactivate(controller);
        removeSubController(controller);
        mainView.removeView(controller.getContentView());
    }

    private void showShelfCategoryList(final List<ShelfBookId> bookIds) {
        // The picker receives the ids and the live shelf list. On a pick it clears the selection,
        // moves the books, renames their files to the chosen title, refreshes and rescans.
        ShelfCategoryListController controller = new ShelfCategoryListController(getContext(), bookIds, mShelfBookItemList, new ParamRunnable<String>() {
            @Override
            public void run(final String catTitle) {
                clearSelectedBook();
                mDkShelfClient.moveBookToCategory(bookIds, catTitle, new DkShelfClient.ShelfCallback<List<ShelfBookItem>>() {
                    @Override
                    public void callback(List<ShelfBookItem> item) {
                        mStorageResourceManager.renameBookFile(item, catTitle);
                        doRefreshShelf();
                        syncSdCard();
                    }
                });
            }
        });
        activate(controller);
        // The picker is activated before it is shown as a popup.
        showPopup(controller);
    }

    private void queryRefreshBooksState() {
        // Called from the Timer thread every second. It queries only the queued ids, and each
        // result is cast to ShelfBookItem.
        mDkShelfClient.queryBooks(mNeedRefreshBook, new DkShelfClient.ShelfCallback<List<ShelfBaseItem>>() {
            @Override
            public void callback(List<ShelfBaseItem> item) {
                for (ShelfBaseItem shelfItem : item) {
                    ShelfBookItem bookItem = (ShelfBookItem) shelfItem;
                    if (refreshShelfItemInfo(bookItem, null)) {
                        //书还在书架上
                        if (bookItem.state == 2 || bookItem.state == 3) {
                            removeBookIdFromQueue(bookItem.bookId);
                        }
                    } else {
                        //书已不在书架上
                        ShelfBookId bookId = bookItem.bookId;
                        removeBookIdFromQueue(bookId);
                    }
                    // Once the queue is empty, polling stops. setupRefreshTimer starts it again
                    // when a new book is queued.
                    if (mNeedRefreshBook.isEmpty() && mDataRefreshTimer != null) {
                        mDataRefreshTimer.cancel();
                        mDataRefreshTimer = null;
                    }
                }
            }
        });
    }

    private boolean refreshShelfItemInfo(final ShelfBookItem item, ParamRunnable<ShelfBookItem> callback) {
        boolean isChanged = false;
        // A null item or one without a valid id runs the callback with null and reports no match.
        if (item == null || !item.bookId.isValid()) {
            if (callback != null) {
                callback.run(null);
            }
            return false;
        }

        ShelfBookId bookId = item.bookId;
        // Walks top-level books and the books inside every category, so the same id can match more
        // than once. The callback runs once per match.
        for (ShelfBaseItem shelfItem : mShelfBookItemList) {
            if (shelfItem instanceof ShelfBookItem) {
                ShelfBookItem bookItem = (ShelfBookItem) shelfItem;
                if (bookItem.bookId.isEqual(bookId)) {
                    // The view is redrawn only when state or progress actually changed; other
                    // matches still run the callback and count as found.
                    if (bookItem.state != item.state || bookItem.downloadProgress != item.downloadProgress) {
                        bookItem.state = item.state;
                        bookItem.downloadProgress = item.downloadProgress;
                        bookItem.bookId = item.bookId;
                        mainView.refreshItemState(bookItem);
                    }
                    if (callback != null) {
                        callback.run(bookItem);
                    }
                    isChanged = true;
                }
            } else {
                ShelfCategoryItem category = (ShelfCategoryItem) shelfItem;
                for (ShelfBookItem category_book : category.mShelfBookItems) {
                    if (category_book.bookId.isEqual(bookId)) {
                        if (category_book.state != item.state || category_book.downloadProgress != item.downloadProgress) {
                            category_book.state = item.state;
                            category_book.downloadProgress = item.downloadProgress;
                            // A book inside a category is redrawn only if that category's page is
                            // the one open, matched by title.
                            if (mBookGroupController != null && mBookGroupController.mCategoryItem.title.equals(category.title)) {
                                mBookGroupController.mMainView.refreshItemState(category_book);
                            }
                        }
                        if (callback != null) {
                            callback.run(category_book);
                        }
                        isChanged = true;
                    }
                }
            }
        }
        // True when the id was found anywhere on the shelf, even if nothing changed.
        // queryRefreshBooksState uses this to tell whether the book is still on the shelf.
        return isChanged;
    }

    private boolean checkBookIdInQueue(ShelfBookId bookId) {
        boolean isInQueue = false;
        for (ShelfBookId id : mNeedRefreshBook) {
            if (id.isEqual(bookId)) {
                isInQueue = true;
                break;
            }
        }
        return isInQueue;
    }

    private void removeBookIdFromQueue(ShelfBookId bookId) {
        // Scans backward and removes only the last matching entry, using equality of the list
        // element, then stops.
        for (int i = mNeedRefreshBook.size() - 1; i >= 0; --i) {
            ShelfBookId currBookId = mNeedRefreshBook.get(i);
            if (currBookId.isEqual(bookId)) {
                mNeedRefreshBook.remove(currBookId);
                return;
            }
        }
    }

    private void showShelfMenu() {
        DkShelfMenu shelfMenu = new DkShelfMenu(this.getContext());
        // Entering edit mode also asks the home feature to show the shelf tab bar.
        shelfMenu.addItemView("书架管理", new ParamRunnable<View>() {
            @Override
            public void run(View v) {
                mainView.setShelfState(ShelfMainView.ShelfState.edit);
                mHomeFeature.showShelfTabbarView();
            }
        });
        // 我的书库
        shelfMenu.addItemView("我的书库", new ParamRunnable<View>() {
            @Override
            public void run(View v) {
                // Without an account, a login dialog is shown instead of opening the cloud
                // library.
                if (AccountManager.get().getAccountInfo() == null) {
                    LoginDialog dialog = new LoginDialog(getContext());
                    dialog.show();
                } else {
                    RouteUtils.routeToCloud(getContext());
                }
            }
        });

        // WLAN传书
        shelfMenu.addItemView("WLAN传书", new ParamRunnable<View>() {
            @Override
            public void run(View view) {
                RouteUtils.routeToWiki(getActivity());
            }
        });

        // 百度网盘传书
        shelfMenu.addItemView(getString(R.string.home_personal__book_transfer_view__baidu), false, new ParamRunnable<View>() {
            @Override
            public void run(View v) {
                BaiduNetDiscController baiduNetDiscController = new BaiduNetDiscController(getContext());

                // The net-disc page is pushed through the home feature and then activated by this
                // controller.
                mHomeFeature.pushController(baiduNetDiscController);
                activate(baiduNetDiscController);
            }
        });
        shelfMenu.show();
    }

    @Override
    public void moveBook(ShelfBookItem bookItem) {
        //判断当前书架是否有书籍分组
        boolean hasBookGroup = false;
        // If any category exists, the user picks one from the list. Otherwise they are asked to
        // name a new one, and the book moves into it.
        for (ShelfBaseItem item : mShelfBookItemList) {
            if (item instanceof ShelfCategoryItem) {
                hasBookGroup = true;
                break;
            }
        }
        List<ShelfBookId> bookIdList = new LinkedList<>();
        bookIdList.add(bookItem.bookId);
        if (hasBookGroup) {
            showShelfCategoryList(bookIdList);
        } else {
            moveBookToCategory(bookIdList);
        }
        // Runs before the user has chosen, so it shows the shelf as it is. The move's own callback
        // refreshes again.
        doRefreshShelf();
    }

    @Override
    public void moveBookToCategory(final List<ShelfBookId> bookIds) {
        // The name dialog rejects titles of existing categories, so this always creates a new
        // category. The selection is cleared once a name is accepted.
        showInputCommonBox(getString(R.string.home_shelf__create_category_title), "", new ParamRunnable<String>() {
            @Override
            public void run(final String catTitle) {
                clearSelectedBook();
                mDkShelfClient.moveBookToCategory(bookIds, catTitle, new DkShelfClient.ShelfCallback<List<ShelfBookItem>>() {
                    @Override
                    public void callback(List<ShelfBookItem> item) {

                        mStorageResourceManager.renameBookFile(item, catTitle);
                        doRefreshShelf();
                        syncSdCard();
                    }
                });
            }
        });
    }

    @Override
    public void renameCategory(final ShelfCategoryItem categoryItem) {
        // The box opens prefilled with the current title. That title already exists on the shelf,
        // so confirming it unchanged is rejected as a duplicate.
        showInputCommonBox(getString(R.string.home_shelf__rename_category_title), categoryItem.title, new ParamRunnable<String>() {
            @Override
            public void run(final String catTitle) {
                mDkShelfClient.renameCategory(categoryItem.title, catTitle, new DkShelfClient.ShelfCallback<Boolean>() {
                    @Override
                    public void callback(Boolean successiful) {
                        if (successiful) {
                            // On success, the books' files are moved under the new title, the old
                            // folder is removed if it is empty, then the shelf refreshes and
                            // storage is rescanned.
                            mStorageResourceManager.renameBookFile(categoryItem.mShelfBookItems, catTitle);
                            FileUtils.delEmptyDir(DkHomeApp.get().getAttachContext(), new File(new File(Environment.getExternalStorageDirectory(), "Books"), categoryItem.title));
                            doRefreshShelf();
                            syncSdCard();
                        } else {
                            DkToast.makeText(getContext(), getString(R.string.home_shelf__rename_category__error), Toast.LENGTH_LONG).show();
                        }
                    }
                });
            }
        });
    }

    public void setupRefreshTimer() {
        // At most one timer exists. The first poll runs at once and later ones every 1000 ms on
        // the Timer's own thread.
        if (mDataRefreshTimer == null) {
            mDataRefreshTimer = new Timer();
            mDataRefreshTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    queryRefreshBooksState();
                }
            }, 0, 1000);
        }
    }

    @Override
    public ShareStorage getShelfPrefs() {
        return mPrefs;
    }

    @Override
    protected boolean onRequestDetach(Controller controller) {
        // Clearing the reference when the category page detaches stops refreshes from updating a
        // page that is gone.
        if (controller instanceof ShelfBookGroupContorller)
            mBookGroupController = null;
        return super.onRequestDetach(controller);
    }

    @Override
    public void resetShelfStyle() {
        // Reapplies the shelf style and rebuilds the main view's layout.
        mainView.setUpStyle(true);
        mainView.setupUi();
    }

    private void syncBooksOnce(final List<String> changeFiles,final int freshTimes, final int times, final LoadingDialog dialog) {
        // Batch n covers indices from n*onceBooks. For example, 250 files give times 2 and len 10:
        // batch 0 takes 0 to 119, batch 1 takes 120 to 239, and batch 2 takes the last 10, 240 to
        // 249.
        int tmpSize=freshTimes*onceBooks;
        int len=changeFiles.size()%onceBooks;
        List<String> tmpList = new LinkedList<>();
        if (freshTimes == times) {
            for (int i = 0; i < len; i++) {
                tmpList.add(changeFiles.get(i + tmpSize));
            }
        } else {
            for (int i = 0; i < onceBooks; i++) {
                tmpList.add(changeFiles.get(i + tmpSize));
            }
        }
        // Each batch starts only from the previous batch's callback, so only one batch is in
        // flight at a time and order is kept.
        mDkShelfClient.syncBooksFromPath(tmpList, new DkShelfClient.ShelfCallback<Boolean>() {
            @Override
            public void callback(Boolean successiful) {

                // After the final batch, the delete lock is cleared, the dialog dismissed,
                // scanLock released and a new scan started. The cycle ends when a scan finds no
                // deleted and no changed files.
                if (freshTimes == times) {
                    SharedPreferences.Editor editor = getContext().getSharedPreferences("book_shelf", Context.MODE_MULTI_PROCESS).edit();
                    editor.putBoolean(PKEY_BOOK_SHELF_DELETE_LOCK_STATUS, false);
                    editor.commit();
                    dialog.dismiss();
                    scanLock=false;
                    syncSdCard();
                }else{
                    syncBooksOnce(changeFiles,freshTimes + 1, times,dialog);
                }
                // The shelf is refreshed after every batch, so imported books appear as each batch
                // completes.
                doRefreshShelf();
            }
        });
    }

    @Override
    public void syncSdCard() {
        // A true delete-lock flag blocks scanning just as a running scan does.
        boolean hiddenDeleteBooks=getContext().getSharedPreferences("book_shelf", Context.MODE_MULTI_PROCESS).getBoolean(PKEY_BOOK_SHELF_DELETE_LOCK_STATUS, false);

        if(scanLock||hiddenDeleteBooks){
            return ;//文件扫描只开放一个通道,并且文件删除不能读取文件
        }
        // From here on, every exit path of the callback below, or the last batch of syncBooksOnce,
        // must set scanLock back to false. Otherwise no later scan can start.
        scanLock=true;
        FileScanForTask task = new FileScanForTask(mPrefs, new FileScanForTask.FileScanTaskCallBack() {
            @Override
            public void onFileScanTaskFinished(final FileScanForTask.FileScanResult result, FileScanForTask.ErrorCode errorCode) {
                // refresh shelf
                if (errorCode != FileScanForTask.ErrorCode.OK) {
                    doRefreshShelf();
                    scanLock=false;
                    return;
                }
                // When nothing changed, the shelf is refreshed and the lock released without
                // showing a loading dialog.
                if(result.deleteFileIds.size()==0&&result.changeFiles.size()==0){//无删除文件，也无更新文件
                    doRefreshShelf();
                    scanLock=false;
                    return;
                }
                final LoadingDialog dialog = new LoadingDialog(getContext());
                // The loading dialog cannot be dismissed by an outside touch; it stays up until
                // the deletes and all import batches finish.
                dialog.setCancelOnTouchOutside(false);
                dialog.show();
                //更新文件列表
                final Runnable changeRunnable = new Runnable() {
                    @Override
                    public void run() {
                        // times is the index of the last batch. For example, 130 changed files
                        // give times 1, so two batches of 120 and 10.
                        int times = (result.changeFiles.size()) / onceBooks;
                        // If only deletions occurred, the dialog closes and the lock is released
                        // here.
                        if(result.changeFiles.size()==0){
                            dialog.dismiss();
                            doRefreshShelf();
                            scanLock=false;
                            return;
                        }
                        syncBooksOnce(result.changeFiles, 0, times,dialog);
                    }
                };
                // remove nexist book
                List<ShelfBookId> removeIds = new LinkedList<>();
                for (String tmp : result.deleteFileIds) {
                    // The scan result gives each vanished file as one string, used as both parts
                    // of the id. These shelf records are deleted with false, so no files are
                    // touched.
                    removeIds.add(new ShelfBookId(tmp, tmp));
                }
                // The import starts only from the delete's callback, so removals finish before
                // changed files are synced.
                if(removeIds.size()!=0){
                    mDkShelfClient.deleteBook(removeIds, false, new DkShelfClient.ShelfCallback<Boolean>() {
                        @Override
                        public void callback(Boolean successiful) {
                            changeRunnable.run();
                        }
                    });
                }else{
                    changeRunnable.run();
                }
            }
        });
        task.execute();
    }


    @Override
    public void checkPurchase(final ShelfBookId bookId, final ParamRunnable<Boolean> callback) {
        mDkShelfClient.checkPurchase(bookId, new DkShelfClient.ShelfCallback<Boolean>() {
            @Override
            public void callback(Boolean purchase) {
                // A null callback is allowed; the result is then dropped.
                if (callback != null) {
                    callback.run(purchase);
                }
            }
        });
    }

    @Override
    public void addAndDownloadBookInfo(List<NetDiscBookInfo> bookInfos) {
        mDkShelfClient.addAndDownloadBookInfo(bookInfos, new DkShelfClient.ShelfCallback<Boolean>() {
            @Override
            public void callback(Boolean success) {
                if (success) {
                    doRefreshShelf();
                } else {
                    DkToast.makeText(getContext(), getString(R.string.home_shelf__shelf_download_book__error), Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    @Override
    public void queryBookOnShelf(final ShelfBookId bookId, final ParamRunnable<Boolean> callback) {
        List<ShelfBookId> bookIds = new LinkedList<>();
        bookIds.add(bookId);
        mDkShelfClient.queryBooks(bookIds, new DkShelfClient.ShelfCallback<List<ShelfBaseItem>>() {
            @Override
            public void callback(List<ShelfBaseItem> item) {
                if (callback != null) {
                    // Reports true when the query returns at least one item for the id.
                    callback.run(item.size() > 0);
                }
            }
        });
    }


    @Override
    public void loadBookCover(ShelfBookId bookId, final ParamRunnable<String> callback) {
        mDkShelfClient.loadBookCover(bookId, new DkShelfClient.ShelfCallback<String>() {
            @Override
            public void callback(String coverUri) {
                callback.run(coverUri);
            }
        });
    }

    private void showInputCommonBox(String title, String init, final ParamRunnable<String> callback) {
        final DialogBox dlg = new DialogBox(getContext());
        // Dim amount 0 leaves the screen behind the dialog undimmed.
        dlg.setDimAmount(0f);
        dlg.setContentView(R.layout.shelf__add_category__view);

        final TextView confirmText = (TextView) dlg.getContentView().findViewById(R.id.shelf__add_category__confirm);
        confirmText.setEnabled(false);

        final EditText inputTextView = (EditText) dlg.getContentView().findViewById(R.id.shelf__add_category__input);

        final TextView titleTextView = (TextView) dlg.getContentView().findViewById(R.id.shelf__common_input_box__title);
        titleTextView.setText(title);

        // The prefilled text is set before the text watcher is attached, so confirm stays disabled
        // until the user edits the text.
        if (!TextUtils.isEmpty(init)) {
            inputTextView.setText(init);
        }
        // Posting the focus request to the view's message queue makes it run after the current
        // work, once the dialog has been shown.
        inputTextView.post(new Runnable() {
            @Override
            public void run() {
                if (inputTextView != null) {
                    UiUtils.focusAndShowSoftInput(inputTextView);
                }
            }
        });

        inputTextView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Confirm is enabled for any non-empty text, including text that is only spaces.
                if (!TextUtils.isEmpty(s.toString())) {
                    confirmText.setEnabled(true);
                } else {
                    confirmText.setEnabled(false);
                }
            }
        });

        confirmText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String title = inputTextView.getText().toString();
                boolean isNamed = false;
                // Only top-level categories are checked. A title equal to an existing category
                // shows a toast and leaves the dialog open.
                for (ShelfBaseItem item : mShelfBookItemList) {
                    if (item instanceof ShelfCategoryItem) {
                        ShelfCategoryItem catInfo = (ShelfCategoryItem) (item);
                        if (TextUtils.equals(catInfo.title, title)) {
                            isNamed = true;
                        }
                    }
                }

                //文件夹已存在
                if (isNamed) {
                    DkToast.makeText(getContext(), "文件夹已存在", Toast.LENGTH_LONG).show();
                    return;
                }
                // The callback receives the title before the keyboard is hidden and the dialog
                // dismissed.
                if (callback != null) {
                    callback.run(title);
                }
                UiUtils.hideSoftInput(getContext());
                dlg.dismiss();
            }
        });

        TextView cancelText = (TextView) dlg.getContentView().findViewById(R.id.shelf__add_category__cancel);
        cancelText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UiUtils.hideSoftInput(getContext());
                dlg.dismiss();
            }
        });

        dlg.show();
    }

    @Override
    public boolean checkBookSelected(ShelfBookItem book) {
        // Selection is keyed by the valid book id, so a null book or an invalid id is never
        // reported as selected.
        if (book == null || !book.bookId.isValid()) {
            return false;
        }
        return mSelectedBooks.keySet().contains(book.bookId.getValidBookId());
    }

    @Override
    public void selectedBook(ShelfBookItem book) {
        if (book == null || !book.bookId.isValid()) {
            return;
        }
        // Re-selecting a book replaces its entry but keeps its original place in the order.
        mSelectedBooks.put(book.bookId.getValidBookId(), book);
    }

    @Override
    public void unselectedBook(ShelfBookItem book) {
        if (book == null || !book.bookId.isValid()) {
            return;
        }
        mSelectedBooks.remove(book.bookId.getValidBookId());
    }

    @Override
    public void clearSelectedBook() {
        mSelectedBooks.clear();
    }

    @Override
    public void importSelectedBook() {
        List<ShelfBaseItem> books = new LinkedList<>();
        for (String k : mSelectedBooks.keySet()) {
            books.add(mSelectedBooks.get(k));
        }

        // Sorts newest first by lastReadTime. For example, times 100, 300 and 200 become 300, 200,
        // 100, and equal times compare as 0.
        Collections.sort(books, new Comparator<ShelfBaseItem>() {
            @Override
            public int compare(ShelfBaseItem left, ShelfBaseItem right) {
                int flag = left.lastReadTime < right.lastReadTime ? 1 : -1;
                return (left.lastReadTime == right.lastReadTime) ? 0 : flag;
            }
        });
        List<ShelfBookId> bookIds = new LinkedList<>();
        for (ShelfBaseItem item : books) {
            if (!(item instanceof ShelfBookItem)) {
                continue;
            }
            bookIds.add(((ShelfBookItem) item).bookId);
        }
        // Each id is looked up again in the stored recent-read data, and the detail strings are
        // sent to the client for adding.
        List<RecentBookInfo> recentBookInfos = mShelfRecentBookChecker.queryRecentBookData(bookIds);
        List<String> details = new LinkedList<>();
        for (RecentBookInfo info : recentBookInfos) {
            details.add(info.detail);
        }
        mDkShelfClient.addBookToShelf(details, new DkShelfClient.ShelfCallback<Boolean>() {
            @Override
            public void callback(Boolean success) {
                if (success) {
                    doRefreshShelf();
                } else {
                    DkToast.makeText(getContext(), getString(R.string.home_shelf__shelf_import_book__error), Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    @Override
    public void setTeenagerMode(boolean teenagerMode) {
        // Only when the mode change succeeds is the shelf database reinitialised.
        mDkShelfClient.setTeenagerMode(teenagerMode, new DkShelfClient.ShelfCallback<Boolean>() {
            @Override
            public void callback(Boolean success) {
                if (success) {
                    mDkShelfClient.initShelfDataBase(new DkShelfClient.ShelfCallback<Boolean>() {
                        @Override
                        public void callback(final Boolean successful) {
                            // After reinitialising, the refresh runs on the main thread 500 ms
                            // later.
                            MainThread.runLater(new Runnable() {
                                @Override
                                public void run() {
                                    //两种情况，成功不成功，都刷新书架
                                        doRefreshShelf();
                                }
                            }, 500);
                        }
                    });
                }
            }
        });
    }

    private void doRefreshShelf() {
        // In import state the main view shows recent books awaiting import, so a shelf refresh
        // would replace them; every refresh is skipped until the state changes.
        if (mainView.getShelfState() == ShelfMainView.ShelfState.importBook) {
            return;
        }

        mDkShelfClient.queryAllBooks(new DkShelfClient.ShelfCallback<List<ShelfBaseItem>>() {
            @Override
            public void callback(List<ShelfBaseItem> item) {
                // Both caches are emptied and refilled inside the client callback.
                mShelfBookItemList.clear();
                mShelfBookSet.clear();
                // Books whose path contains "Books" or the public Downloads path are kept only if
                // their file still exists. For example, a missing "/sdcard/Books/a.txt" is
                // dropped. Other books and all categories are always kept.
                String strDownloadPath = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DOWNLOADS).toString();
                List<ShelfBaseItem> tmpItemList = new ArrayList<>();
                List<ShelfBookId> needDeleteList = new ArrayList<>();
                for (ShelfBaseItem shelfBaseItem : item) {
                    if (shelfBaseItem instanceof ShelfBookItem) {
                        ShelfBookItem shelfBookItem = (ShelfBookItem) shelfBaseItem;
                        if (shelfBookItem.bookPath.contains("Books") || shelfBookItem.bookPath.contains(strDownloadPath)) {
                            if (new File(shelfBookItem.bookPath).exists()) {
                                tmpItemList.add(shelfBookItem);
                            } else {
                                needDeleteList.add(shelfBookItem.bookId);
                            }
                        } else {
                            tmpItemList.add(shelfBookItem);
                        }
                    } else {
                        tmpItemList.add(shelfBaseItem);
                    }
                }
                if (needDeleteList.size() > 0) {
                    // Records of missing files are deleted with false and no callback, and the
                    // refresh carries on without waiting for it.
                    mDkShelfClient.deleteBook(needDeleteList, false, null);
                }
                mShelfBookItemList.addAll(tmpItemList);

                for (ShelfBaseItem shelfItem : mShelfBookItemList) {
                    if (shelfItem instanceof ShelfBookItem) {
                        ShelfBookItem bookItem = (ShelfBookItem) shelfItem;
                        mShelfBookSet.add(bookItem);
                        // A book in state 1 that is not yet queued joins the polling queue and
                        // starts the timer, which is created at most once.
                        if (bookItem.state == 1 && !checkBookIdInQueue(bookItem.bookId)) {
                            mNeedRefreshBook.add(bookItem.bookId);
                            setupRefreshTimer();
                        }
                    } else if (shelfItem instanceof ShelfCategoryItem) {
                        ShelfCategoryItem category = (ShelfCategoryItem) shelfItem;
                        mShelfBookSet.addAll(category.mShelfBookItems);
                    }
                }
                // The view receives the same filtered list that now fills mShelfBookItemList.
                refreshMainView(tmpItemList);
            }
        });
    }

    //根据回调刷新主界面
    private void refreshMainView(List<ShelfBaseItem> item) {
        // The main view always redraws. The open category page redraws only while it is active,
        // and is then re-bound by title to its updated category.
        mainView.refreshData(item);
        if (mBookGroupController != null && mBookGroupController.isActive()) {
            mBookGroupController.mMainView.setupUi();
        }
        if (mBookGroupController != null) {
            ShelfCategoryItem curGroup = mBookGroupController.mCategoryItem;
            boolean isChanged = false;
            for (ShelfBaseItem shelfItem : item) {
                if (!(shelfItem instanceof ShelfCategoryItem)) {
                    continue;
                }
                ShelfCategoryItem shelfCat = (ShelfCategoryItem) shelfItem;
                // Categories are matched by title. For example, after renaming "A" to "B", a page
                // open on "A" finds no match and detaches itself.
                if (curGroup.title.equals(shelfCat.title)) {
                    mBookGroupController.setupCategoryInfo(shelfCat);
                    isChanged = true;
                    break;
                }
            }
            if (!isChanged) {
                //分类已经被删除了，直接退出即可
                mBookGroupController.requestDetach();
            }
        }
    }


    @Override
    public boolean navigate(String destination, Object param, boolean animated, Runnable done) {
        return false;
    }

    @Override
    public boolean navigateSmoothly(String destination) {
        return false;
    }

    @Override
    public boolean navigateSmoothly(String destination, Runnable done) {
        return false;
    }
}
