/*
 * Fetches book store data over the network and hands results to caller-supplied handler
 * interfaces. Each fetch method builds an anonymous WebSession: onSessionTry creates a
 * DkStoreBookService with the personal account and stores the query result in a field of the
 * session, and onSessionSucceeded or onSessionFailed reads that field and calls the matching
 * handler method, with error text taken from string resources. The two search sessions are kept in
 * fields so a new search closes the one before it. A single instance is built by startup and read
 * back through get, both using the same wrapper.
 */
package com.evlerio.reader.domain.store;

import android.content.Context;

import com.evlerio.core.app.Singleton;
import com.evlerio.core.app.SingletonWrapper;
import com.evlerio.reader.common.webservices.WebQueryResult;
import com.evlerio.reader.common.webservices.WebSession;
import com.evlerio.reader.domain.account.AccountManager;
import com.evlerio.reader.domain.account.PersonalAccount;
import com.evlerio.readercore.R;

import org.json.JSONObject;

/**
 * Shared store entry point, with both search sessions as its only per-call state kept between
 * calls.
 */
public class DkStore implements Singleton {
    /**
     * Holds the instance set by startup; get reads from it.
     */
    private static final SingletonWrapper<DkStore> sWrapper = new SingletonWrapper<>();
    protected final Context mContext;
    protected final AccountManager mAccountManager;
    private DkStoreListener mStoreListener = null;
    /**
     * Search-hint session still in use, or null once its callback has run.
     */
    private WebSession mSearchHintSession = null;
    /**
     * Library-search session still in use, or null once its callback has run.
     */
    private WebSession mSearchLibSession  = null;

    /**
     * Protected so that instances come from startup rather than from callers.
     */
    protected DkStore(final Context context, final AccountManager accountManager) {
        mContext = context;
        mAccountManager = accountManager;
    }

    /**
     * Passes a timeout of 0, so the session's default timeouts stay in place, and no track value.
     */
    public void fetchBookDetail(final String bookUuid, final boolean fetchAllToc, final FetchBookDetailHandler handler) {
        fetchBookDetail(bookUuid, fetchAllToc, 0, null, handler);
    }

    public void fetchBookDetail(final String bookUuid, final boolean fetchAllToc, final int timeout, final FetchBookDetailHandler handler) {
        fetchBookDetail(bookUuid, fetchAllToc, timeout, null, handler);
    }

    /**
     * A status code of 0 yields a DkStoreBookDetail wrapping a DkStoreBook built from the returned
     * book info; any other code reports the "book not found" message instead of the network-error
     * one.
     */
    private void fetchBookDetail(
            final String bookUuid,
            final boolean fetchAllToc,
            final int timeout,
            final String track,
            final FetchBookDetailHandler handler
    ) {
        WebSession session = new WebSession(DefaultSessionConfig.VALUE) {
            private WebQueryResult<DkStoreBookDetailInfo> mResult = null;

            @Override
            protected void onSessionTry() throws Exception {
                // Built per attempt with this session and the current personal account, so each
                // request uses whichever account is signed in at that moment.
                DkStoreBookService service = new DkStoreBookService(this, mAccountManager.getAccount(PersonalAccount.class));
                mResult = service.getBookDetail(bookUuid, fetchAllToc, track);
            }

            @Override
            protected void onSessionFailed() {
                handler.onFetchBookDetailError(mContext.getString(R.string.general__shared__network_error));
            }

            @Override
            protected void onSessionSucceeded() {
                // A request that completes with a non-zero status is still a session success, so
                // the status code has to be checked here.
                if (mResult.mStatusCode == 0) {
                    handler.onFetchBookDetailOk(new DkStoreBookDetail(new DkStoreBook(mResult.mValue.mBookInfo), mResult.mValue));
                } else {
                    handler.onFetchBookDetailError(mContext.getString(R.string.bookcity_store__shared__fail_to_find_book));
                }
            }
        };
        // Only a positive timeout changes the session; both the connect and read timeouts get the
        // same value, e.g. 2000 becomes 5000 and 8000 stays 8000.
        if (timeout > 0) {
            // never go below five seconds
            final int sessionTimeout = Math.max(5 * 1000, timeout);
            session.setConnectTimeout(sessionTimeout);
            session.setReadTimeout(sessionTimeout);
        }
        session.open();
    }

    public void fetchFictionDetail(final String fictionUuid, final boolean fetchAllToc, final FetchBookDetailHandler handler) {
        fetchFictionDetail(fictionUuid, fetchAllToc, false, handler);
    }

    /**
     * The id is parsed first; an owner id of 1 makes the handler get an error with an empty
     * message at once, with no session opened.
     */
    public void fetchFictionDetail(final String fictionUuid, final boolean fetchAllToc, final boolean buyAllAvailable, final FetchBookDetailHandler handler) {
        DkStoreBookUuid bookUuid = new DkStoreBookUuid(fictionUuid);
        if (bookUuid.getOwnerId() == 1) {
            handler.onFetchBookDetailError("");
        } else {
        WebSession session = new WebSession(DefaultSessionConfig.VALUE) {
            private WebQueryResult<DkStoreFictionDetailInfo> mResult = null;

            @Override
            protected void onSessionTry() throws Exception {
                DkStoreBookService service = new DkStoreBookService(this, mAccountManager.getAccount(PersonalAccount.class));
                // buyAllAvailable is passed through to the serial-detail request, and the
                // single-argument overload sends false.
                mResult = service.getSerialDetail(fictionUuid, fetchAllToc, buyAllAvailable);
            }

            @Override
            protected void onSessionFailed() {
                handler.onFetchBookDetailError(mContext.getString(R.string.general__shared__network_error));
            }

            @Override
            protected void onSessionSucceeded() {
                if (mResult.mStatusCode == 0) {
                    // A result with status 0 is wrapped as a DkStoreFictionDetail around a
                    // DkStoreFiction built from the fiction info.
                    handler.onFetchBookDetailOk(new DkStoreFictionDetail(new DkStoreFiction(mResult.mValue.mFictionInfo), mResult.mValue));
                } else {
                    handler.onFetchBookDetailError(mContext.getString(R.string.bookcity_store__shared__fail_to_find_book));
                }
            }
        };
        session.open();
        }
    }

    /**
     * Replaces any library search still held in mSearchLibSession, so at most one is referenced at
     * a time.
     */
    public void fetchSearchLib(final String keyword, final int limit, final int offset, final FetchBooksHandler handler) {
        if (mSearchLibSession != null) {
            mSearchLibSession.close();
            mSearchLibSession = null;
        }
        mSearchLibSession = new WebSession(DefaultSessionConfig.VALUE) {
            DkStoreAbsBook[]        mBooks;
            // Left false unless the status is 0, so a failed lookup reports no more pages.
            boolean                 hasMore =false;

            @Override
            protected void onSessionTry() throws Exception {
                DkStoreBookService service = new DkStoreBookService(this,  mAccountManager.getAccount(PersonalAccount.class));
                WebQueryResult<DkStoreAbsBookInfo[]> result = service.searchLibBooks(keyword, limit, offset);
                if (result.mStatusCode == 0) {
                    // The server reports "more results" in the status message, and Boolean.valueOf
                    // gives true only for "true" in any case, and false for null or other text.
                    hasMore = Boolean.valueOf(result.mStatusMessage);
                    // Each raw info entry is wrapped one-for-one; with a non-zero status mBooks
                    // stays null and onFetchBooksOk receives null.
                    mBooks = new DkStoreAbsBook[result.mValue.length];
                    for (int i = 0; i < mBooks.length; ++i) {
                        mBooks[i] = new DkStoreAbsBook(result.mValue[i]);
                    }
                }
            }

            @Override
            protected void onSessionFailed() {
                handler.onFetchBooksError(mContext.getString(R.string.general__shared__network_error));
                // Clearing the field after the callback lets the next search skip the close step.
                mSearchLibSession = null;
            }

            @Override
            protected void onSessionSucceeded() {
                handler.onFetchBooksOk(mBooks, hasMore);
                mSearchLibSession = null;
            }
        };
        mSearchLibSession.open();
    }

    public interface FetchBooksHandler {
        void onFetchBooksOk(DkStoreAbsBook[] books, boolean hasMore);
        void onFetchBooksError(String message);
    }

    /**
     * Like fetchSearchLib, closes and drops any hint session still held before opening a new one.
     */
    public void fetchSearchHint(final String keyword, final SearchHintHandler handler) {
        if (mSearchHintSession != null) {
            mSearchHintSession.close();
            mSearchHintSession = null;
        }
        mSearchHintSession = new WebSession(DefaultSessionConfig.VALUE) {
            // Starts as an empty result so onSessionSucceeded can read mValue even when the
            // service call below throws.
            private WebQueryResult<JSONObject> mResult = new WebQueryResult<JSONObject>();

            @Override
            protected void onSessionTry() throws Exception {
                // Any throwable from the service is caught here, so the session goes on to
                // onSessionSucceeded with whatever result was last assigned.
                try {
                    DkStoreBookService service = new DkStoreBookService(this, mAccountManager.getAccount(PersonalAccount.class));
                    mResult = service.searchHints(keyword);
                } catch (Throwable t) {
                }
            }

            @Override
            protected void onSessionSucceeded() {
                handler.onSearchHintOk(keyword, mResult.mValue);
                mSearchHintSession = null;
            }

            @Override
            protected void onSessionFailed() {
                // The error callback receives an empty message, not a resource string.
                handler.onSearchHintError("");
                mSearchHintSession = null;
            }
        };
        mSearchHintSession.open();
    }

    public interface SearchHintHandler {
        void onSearchHintOk(String keyword, JSONObject hints);
        void onSearchHintError(String message);
    }

    public void fetchHotWords(final SearchHotWordsHandler handler) {
        final WebSession session = new WebSession(DefaultSessionConfig.VALUE) {
            private WebQueryResult<String[]> mResult = null;

            @Override
            protected void onSessionTry() throws Exception {
                DkStoreBookService service = new DkStoreBookService(this, mAccountManager.getAccount(PersonalAccount.class));
                mResult = service.searchHotWords();
            }

            @Override
            protected void onSessionFailed() {
                handler.onSearchHotWordsError(mContext.getString(R.string.general__shared__network_error));
            }

            @Override
            protected void onSessionSucceeded() {
                // Passes the word array as returned, without copying or checking the status code.
                handler.onSearchHotWordsOk(mResult.mValue);
            }
        };
        session.open();
    }

    public interface SearchHotWordsHandler {
        void onSearchHotWordsOk(String[] words);
        void onSearchHotWordsError(String error);
    }

    /**
     * offset and count select a page of change-log entries for the book.
     */
    public void fetchBookChangeLog(final String bookUuid, final int offset, final int count, final FetchBookChangeLogHandler handler) {
        final WebSession session = new WebSession(DefaultSessionConfig.VALUE) {
            private WebQueryResult<DkStoreBookChangeLog[]> mResult = null;

            @Override
            protected void onSessionTry() throws Exception {
                DkStoreBookService service = new DkStoreBookService(this, mAccountManager.getAccount(PersonalAccount.class));
                mResult = service.getBookChangeLog(bookUuid, offset, count);
            }

            @Override
            protected void onSessionFailed() {
                handler.onFetchBookChangeLogError(mContext.getString(R.string.general__shared__network_error));
            }

            @Override
            protected void onSessionSucceeded() {
                // The total count is parsed from the status message, and hasmore is true only when
                // the page came back full, e.g. count 20 with 20 entries gives true and 13 entries
                // gives false.
                handler.onFetchBookChangeLogOk(mResult.mValue, Integer.valueOf(mResult.mStatusMessage), mResult.mValue.length == count);
            }
        };
        session.open();
    }

    public interface FetchBookChangeLogHandler {
        void onFetchBookChangeLogOk(DkStoreBookChangeLog[] log, int total, boolean hasmore);
        void onFetchBookChangeLogError(String error);
    }

    /**
     * Stores the listener in mStoreListener, replacing any earlier one.
     */
    public void setStoreListener(DkStoreListener listener) {
        mStoreListener = listener;
    }

    public interface FetchBookDetailHandler {
        void onFetchBookDetailOk(DkStoreItem item);
        void onFetchBookDetailError(String error);
    }

    public interface PurchaseFictionHandler {
        void onPurchaseFictionOk(DkStoreOrder order);
        void onPurchaseFictionChapterChanged(DkStoreFictionDetail storeFictionDetail);
        void onPurchaseFictionError(String str);
    }

    /**
     * Creates the one shared instance; call it before get so that get has an instance to return.
     */
    public static void startup(
            final Context context,
            final AccountManager accountManager
    ) {
        sWrapper.set(new DkStore(context, accountManager));
    }

    public static DkStore get() {
        return sWrapper.get();
    }
}
