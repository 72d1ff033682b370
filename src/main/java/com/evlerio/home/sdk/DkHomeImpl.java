/*
 * Binder service behind IDkHome that answers bookshelf, account, recommendation and recent-reading
 * queries with direct return values. Each method creates a Coming, starts an asynchronous shelf,
 * account, store or web call whose callback hands its answer to receive, and returns the value
 * get() yields. Shelf and category items are flattened into DkHomeBookInfo through
 * createHomeBookInfo. The mFirstRequestFlag field is shared across calls, and the account query
 * changes it after the first reply.
 */
package com.evlerio.home.sdk;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.RemoteException;

import com.evlerio.core.app.ManagedContext;
import com.evlerio.core.diagnostic.Debugger;
import com.evlerio.core.diagnostic.LogLevel;
import com.evlerio.core.sys.Coming;
import com.evlerio.core.utils.LogUtil;
import com.evlerio.home.DkHomeApp;
import com.evlerio.home.bookshelf.RecentBookInfo;
import com.evlerio.home.bookshelf.ShelfFeature;
import com.evlerio.home.common.DkSessionConfig;
import com.evlerio.home.domain.account.AccountManager;
import com.evlerio.home.domain.account.QueryAccountListener;
import com.evlerio.home.domain.shelf.RecentBookLoader;
import com.evlerio.home.domain.store.StoreService;
import com.evlerio.reader.common.webservices.WebQueryResult;
import com.evlerio.reader.common.webservices.WebSession;
import com.evlerio.reader.services.DkClientFactory;
import com.evlerio.reader.services.DkShelfClient;
import com.evlerio.reader.services.IShelfAgent;
import com.evlerio.reader.services.LoginAccountInfo;
import com.evlerio.reader.services.ShelfBaseItem;
import com.evlerio.reader.services.ShelfBookId;
import com.evlerio.reader.services.ShelfBookItem;
import com.evlerio.reader.services.ShelfCategoryItem;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class DkHomeImpl extends IDkHome.Stub {
    private static final String TAG = "DkHomeImpl";

    private static final int SHELF_BOOKS_RETURE_NUMBER = 12;

    /**
     * Shelf feature looked up from the managed context; it is used to check shelf membership and
     * to refresh the shelf after an add.
     */
    ShelfFeature feature;

    /**
     * Shelf agent obtained through DkHomeSecurityLayer over ActiveShelfAgent; only queryShelfBook
     * calls it.
     */
    private final IShelfAgent mService;

    /**
     * Passed to the account query as its first-request argument; it stays true until the first
     * account reply, success or error, and is then false for every later call on this instance.
     */
    private boolean mFirstRequestFlag = true;

    /**
     * Both lookups happen once here, so every method shares the same feature and agent.
     */
    public DkHomeImpl(Context context) {
        feature = ManagedContext.of(context).queryFeature(ShelfFeature.class);

        mService = new DkHomeSecurityLayer(context, new ActiveShelfAgent())
                .createSecureObject(IShelfAgent.class);
    }

    /**
     * Returns every book on the shelf, including books inside categories, flattened into one list
     * in shelf order; a null or empty shelf gives an empty list.
     */
    @Override
    public List<DkHomeBookInfo> getBookshelfBooks() throws RemoteException {
        final Coming<List<DkHomeBookInfo>> loadResult = new Coming<>();
        DkClientFactory.get().getShelfClient().queryAllBooks(new DkShelfClient.ShelfCallback<List<ShelfBaseItem>>() {
            @Override
            public void callback(List<ShelfBaseItem> items) {
                Debugger.get().printLine(LogLevel.INFO, TAG, "get books items " + (items == null ? 0 : items.size()));
                if (items == null || items.size() <= 0) {
                    loadResult.receive(new ArrayList<DkHomeBookInfo>());
                    return;
                }
                List<DkHomeBookInfo> list = new ArrayList<DkHomeBookInfo>();
                try {
                    // Top-level books convert directly, and any other item is treated as a
                    // category whose books are added in their order, so a shelf holding book A and
                    // a category with B and C yields A, B, C.
                    for (ShelfBaseItem item : items) {
                        if (item instanceof ShelfBookItem) {
                            ShelfBookItem shelfBookItem = (ShelfBookItem) item;
                            DkHomeBookInfo dkHomeBookInfo = createHomeBookInfo(shelfBookItem);
                            if (dkHomeBookInfo != null) {
                                list.add(dkHomeBookInfo);
                            }
                        } else {
                            ShelfCategoryItem shelfCategoryItem = (ShelfCategoryItem) item;
                            if (shelfCategoryItem instanceof ShelfCategoryItem) {
                                List<ShelfBookItem> shelfBookItems = shelfCategoryItem.mShelfBookItems;
                                for (ShelfBookItem shelfBookItem : shelfBookItems) {
                                    DkHomeBookInfo dkHomeBookInfo = createHomeBookInfo(shelfBookItem);
                                    if (dkHomeBookInfo != null) {
                                        list.add(dkHomeBookInfo);
                                    }
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    Debugger.get().printLine(LogLevel.ERROR, TAG, "load books items error");
                } finally {
                    // If conversion throws, the finally still delivers the books converted so far,
                    // so a failure on the third item returns the first two.
                    loadResult.receive(list);
                }
            }
        });
        return loadResult.get();
    }

    /**
     * Maps the logged-in account into DkHomeAccountInfo through the builder; a null account or a
     * query error yields null.
     */
    @Override
    public DkHomeAccountInfo getAccountInfo() throws RemoteException {
        final Coming<DkHomeAccountInfo> coming = new Coming<>();
        AccountManager.get().queryUserAccount(null, mFirstRequestFlag, new QueryAccountListener() {
            @Override
            public void onQueryAccountOk(LoginAccountInfo loginAccountInfo) {
                if (loginAccountInfo != null) {
                    DkHomeAccountInfo dkHomeInfo = new DkHomeAccountInfo.Buider()
                            .userId(loginAccountInfo.mUserInfo.mUserId)
                            .nickName(loginAccountInfo.mAccountAliasName)
                            .iconUrl(loginAccountInfo.mUserInfo.mIconUrl)
                            .totalReadTime(loginAccountInfo.mTotalReadTime)
                            .totalBook(loginAccountInfo.mTotalBook)
                            .totalCompletedBooks(loginAccountInfo.mTotalCompletedBooks)
                            .noteCount(loginAccountInfo.mNoteCount)
                            .build();
                    coming.receive(dkHomeInfo);
                } else {
                    // No account: the caller gets null rather than waiting forever.
                    coming.receive(null);
                }
                mFirstRequestFlag = false;
            }

            @Override
            public void onQueryAccountError(String errMsg) {
                coming.receive(null);
                mFirstRequestFlag = false;
            }
        });
        return coming.get();
    }

    /**
     * Adds a book to the shelf and answers with a code: "1" when it is already on the shelf, "2"
     * when the store returns no book data for the id, "4" after a successful add, and "3" when the
     * shelf client reports failure.
     */
    @Override
    public String addBookShell(String bookId) throws RemoteException {
        final Coming<String> coming = new Coming<>();
        feature.queryBookOnShelf(new ShelfBookId(bookId, ""), (value) -> {
            if (value) {
                coming.receive("1"); //已经在书架上
            } else {
                // The book's JSON from the store is what the shelf client adds, wrapped in a
                // one-element list.
                new StoreService().queryBookJsonString(bookId, (bookInfor) -> {
                    if (bookInfor == null) {
                        LogUtil.e(TAG, "根据bookId查询bookInfor为空");
                        coming.receive("2"); //根据bookId查询bookInfor为空
                        return;
                    }
                    List infors = new LinkedList<>();
                    infors.add(bookInfor);
                    DkClientFactory.get().getShelfClient().addBookToShelf(infors, (value1) -> {
                        if (value1) {
                            if (feature != null) {
                                coming.receive("4"); //已经添加过
                                // The refresh runs only after the answer has been delivered.
                                feature.refreshShelf();
                            }
                        } else {
                            coming.receive("3"); //服务端异常
                            LogUtil.e(TAG, "添加服务器异常");
                        }
                    });
                });
            }
        });
        return coming.get();
    }

    /**
     * 书籍是否添加到书架上
     */
    @Override
    public String isBookAddShell(String bookId) throws RemoteException {
        // Same membership check as addBookShell, but it stops there and never adds.
        final Coming<String> coming = new Coming<>();
        feature.queryBookOnShelf(new ShelfBookId(bookId, ""), (value) -> {
            if (value) {
                coming.receive("1"); //已经在书架上
            } else {
                coming.receive("2"); //书架上没有
            }
        });
        return coming.get();
    }

    /**
     * Fetches one page of store recommendations through a WebSession; startIndex and length pass
     * straight through as the request's start and count.
     */
    @Override
    public List<DkHomeBookInfo> getRecommendBooks(final int startIndex, final int length) throws RemoteException {
        final Coming<List<DkHomeBookInfo>> coming = new Coming<>();
        new WebSession(DkSessionConfig.VALUE) {
            // Fields on the anonymous session carry the result from onSessionTry to the callbacks;
            // list starts empty, so failure paths deliver an empty list.
            WebQueryResult<JSONObject> mResult = new WebQueryResult<>();
            LinkedList<DkHomeBookInfo> list = new LinkedList<DkHomeBookInfo>();

            @Override
            protected void onSessionTry() throws Exception {
                mResult = new DkStoreBookService(this).getRecommendBooks(startIndex, length);
            }

            @Override
            protected void onSessionSucceeded() {
                // Only status 0 is parsed; any other status delivers the empty list, and a parse
                // error delivers the books read before it.
                if (mResult.mStatusCode == 0) {
                    try {
                        JSONArray books = mResult.mValue.getJSONArray("items");
                        for (int i = 0; i < books.length(); i++) {
                            JSONObject bookInfo = books.getJSONObject(i);
                            String title = bookInfo.optString("title");
                            String authors = bookInfo.optString("authors");
                            String book_id = bookInfo.optString("book_id");
                            long score = bookInfo.optLong("score");
                            int score_count = bookInfo.optInt("score_count");
                            String url = bookInfo.optString("cover");
                            String coverUri = bookInfo.optString("cover");
                            String summary = bookInfo.optString("summary");
                            // Each entry keeps title, authors, book id and cover; progress, local
                            // cover, purchase time and new chapters are zero or empty, and format
                            // is always EPUB.
                            DkHomeBookInfo recommendInfo = new DkHomeBookInfo(title,
                                    book_id,
                                    authors,
                                    0,
                                    "",
                                    coverUri,
                                    0,
                                    0,
                                    DkHomeBookInfo.BOOK_FORMAT_EPUB);
                            list.add(recommendInfo);
                        }
                    } catch (Exception e) {
                        Debugger.get().printLine(LogLevel.EVENT, "aidl_server", "aidl server get recommend info error");

                    }
                }
                coming.receive(list);

            }

            @Override
            protected void onSessionFailed() {
                coming.receive(list);
            }
        }.open();
        return coming.get();
    }

    /**
     * Maps recent reads to DkHomeBookInfo with only title, valid book id, author and online cover
     * set; an error gives an empty list.
     */
    @Override
    public List<DkHomeBookInfo> getRecentReadBooks() throws RemoteException {
        final Coming<List<DkHomeBookInfo>> coming = new Coming<>();
        new RecentBookLoader().queryRecentBooks(new RecentBookLoader.FetchRecentBooksHandler() {
            @Override
            public void onFetchRecentBooksOk(List<RecentBookInfo> recentBooks) {
                List<DkHomeBookInfo> retList = new LinkedList<>();
                for (RecentBookInfo recentBook : recentBooks) {
                    String title = recentBook.title;
                    String bookId = ((recentBook.bookId.getValidBookId()));
                    String author = (recentBook.author);
                    String onlineCoverUri = (recentBook.onlineCoverUri);
                    DkHomeBookInfo recentBookTemp = new DkHomeBookInfo(title,
                            bookId, author, 0, "",
                            onlineCoverUri, 0, 0, DkHomeBookInfo.BOOK_FORMAT_EPUB);
                    retList.add(recentBookTemp);
                }
                coming.receive(retList);
            }

            @Override
            public void onFetchRecentBooksError(String error) {
                coming.receive(new LinkedList<>());
            }
        });
        return coming.get();
    }

    /**
     * Waits for the preload callback, discards its Boolean, then returns the whole shelf from
     * getBookshelfBooks, so the result is the shelf as it stands after preloading whether or not
     * the preload succeeded.
     */
    @Override
    public List<DkHomeBookInfo> getPreloadBooks() throws RemoteException {
        final Coming<Boolean> preLoadResult = new Coming<>();
        DkClientFactory.get().getShelfClient().loadPreloadBooks(new DkShelfClient.ShelfCallback<Boolean>() {
            @Override
            public void callback(Boolean result) {
                preLoadResult.receive(result);
            }
        });
        preLoadResult.get();
        return getBookshelfBooks();
    }

    /**
     * Looks up one book by id through the secured shelf agent and returns a list holding it, or an
     * empty list when the agent finds nothing.
     */
    @Override
    public List<DkHomeBookInfo> queryShelfBook(String bookId) throws RemoteException {
        // Only prompts for storage permission; it neither waits for the user nor stops the query.
        checkPermission();
        List<DkHomeBookInfo> homeBooks = new ArrayList<>();
        try {
            ShelfBookId key = new ShelfBookId(bookId, "");
            LinkedList<ShelfBookId> keys = new LinkedList<>();
            keys.add(key);
            LinkedList<ShelfBaseItem> items = (LinkedList<ShelfBaseItem>) mService.queryShelfBookItem(
                    keys);
            if (items.size() > 0) {
                // Only the first returned item is used, and it is cast to ShelfBookItem.
                DkHomeBookInfo dkHomeBookInfo = createHomeBookInfo((ShelfBookItem) items.get(0));
                if (dkHomeBookInfo != null) {
                    homeBooks.add(dkHomeBookInfo);
                }
            }
        } catch (RemoteException e) {
            // Rethrows RemoteException unchanged so the binder caller sees the agent's failure.
            throw e;
        }
        return homeBooks;
    }

    /**
     * Returns null for a null item, since instanceof is false on null; otherwise it copies fields
     * one-to-one, except that lastReadTime goes into lasePurchasedTime.
     */
    private DkHomeBookInfo createHomeBookInfo(ShelfBookItem shelfBookItem) {
        DkHomeBookInfo dkHomeBookInfo = null;
        if (shelfBookItem instanceof ShelfBookItem) {
            String title = shelfBookItem.title;
            String bookId = shelfBookItem.bookId.getValidBookId();
            String author = shelfBookItem.author;
            float progress = shelfBookItem.progress;
            String coverLocalUri = shelfBookItem.coverLocalUri;
            String onlineCoverUri = shelfBookItem.onlineCoverUri;
            long lastReadTime = shelfBookItem.lastReadTime;
            int newChapterCount = shelfBookItem.newChapterCount;
            int format = shelfBookItem.format;
            dkHomeBookInfo = new DkHomeBookInfo(title, bookId, author, progress, coverLocalUri,
                    onlineCoverUri, lastReadTime, newChapterCount, format);
        }
        return dkHomeBookInfo;
    }

    /**
     * On API level M and above, a result of -1 (PERMISSION_DENIED) for WRITE_EXTERNAL_STORAGE
     * makes the top activity, if there is one, request it with request code 1; below that level
     * nothing happens.
     */
    private void checkPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (DkHomeApp.get().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == -1) {
                // 权限检测
                Activity activity = DkHomeApp.get().getTopActivity();
                if (activity != null) {
                    activity.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                }
            }
        }

    }
}
