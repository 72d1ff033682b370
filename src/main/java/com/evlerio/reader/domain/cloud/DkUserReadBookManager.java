/*
 * Keeps one shared manager for the signed-in user's cloud list of read books, and lets callers
 * page through that list or remove an entry from it. A login, or a change to or removal of the
 * shared USER_READ_COUNT value, starts a refresh. Each request first re-queries the account and
 * stores it in mLoginAccountInfo. It then runs inside a ReloginSession: onTry makes the call, and
 * onSucceed or onFail reports to the caller's handler. Results arriving after the account has
 * switched are reported as errors with an empty message. Successful loads and removals are also
 * broadcast to registered DkUserReadBookListener objects.
 */
package com.evlerio.reader.domain.cloud;

import android.content.Context;

import com.evlerio.core.app.Singleton;
import com.evlerio.core.app.SingletonWrapper;
import com.evlerio.reader.DkApp;
import com.evlerio.reader.ReaderEnv;
import com.evlerio.reader.common.async.callback.AsyncOperationCallback;
import com.evlerio.reader.common.async.callback.AsyncOperationEmptyCallback;
import com.evlerio.reader.common.webservices.WebQueryResult;
import com.evlerio.reader.domain.account.Account;
import com.evlerio.reader.domain.account.AccountListener;
import com.evlerio.reader.domain.account.AccountManager;
import com.evlerio.reader.domain.account.AccountType;
import com.evlerio.reader.domain.account.BaseAccount;
import com.evlerio.reader.domain.account.LoginAccountInfo;
import com.evlerio.reader.domain.account.ReloginSession;
import com.evlerio.reader.domain.store.DkPersonalCenterService;
import com.evlerio.reader.domain.store.DkSessionConfig;
import com.evlerio.reader.domain.store.DkStoreAbsBook;
import com.evlerio.reader.domain.store.DkStoreAbsBookInfo;

import java.io.Serializable;
import java.util.Calendar;
import java.util.LinkedList;

public class DkUserReadBookManager implements Singleton, DkSharedStorageManager.SharedStorageChangedListener {
    /**
     * Holds the instance created by startup; get returns whatever was set here, so startup must
     * run before any caller uses get.
     */
    private static final SingletonWrapper<DkUserReadBookManager> sWrapper = new SingletonWrapper<>();
    private final Context mContext;
    private final AccountManager mAccountManager;
    private final AccountListener mAccountListener;
    /**
     * Listeners are called in the order they were added, and add does no duplicate check, so a
     * listener added twice is called twice.
     */
    private final LinkedList<DkUserReadBookListener> mListeners = new LinkedList<>();
    /**
     * Snapshot of the current account. It is replaced on login, on logoff and before each request,
     * and session callbacks compare their own captured copy against it to detect an account
     * switch.
     */
    private LoginAccountInfo mLoginAccountInfo;

    private DkUserReadBookManager(final Context context, final AccountManager accountManager, ReaderEnv readerEnv) {
        this.mContext = context;
        this.mAccountManager = accountManager;
        // The top half of login only refreshes the snapshot. The bottom half fetches the list,
        // which notifies listeners of the first page. Logoff resets the snapshot and fires
        // onBookChanged.
        this.mAccountListener = new AccountListener() {

            @Override
            public void onAccountLoginedTopHalf(BaseAccount account) {
                mLoginAccountInfo = new LoginAccountInfo(mAccountManager.getUserAccount());
            }

            @Override
            public void onAccountLoginedBottomHalf(BaseAccount account) {
                refreshReadBookFromCloud(AsyncOperationEmptyCallback.instance);
            }

            @Override
            public void onAccountLogoff(BaseAccount account) {
                mLoginAccountInfo = new LoginAccountInfo();
                notifyChangeListeners();
            }

            @Override
            public void onAccountDetailChanged(BaseAccount account) {
            }
        };
        // Taken at construction so the guards in getMyReadBooks have a value before any login
        // event arrives.
        mLoginAccountInfo = new LoginAccountInfo(this.mAccountManager.getUserAccount());
        // Registration is deferred to the app's pre-ready step; until it runs, login events and
        // storage changes do not trigger refreshes.
        DkApp.get().runPreReady(new Runnable() {
            @Override
            public void run() {
                mAccountManager.addAccountListener(mAccountListener);
                DkSharedStorageManager.get().addListener(DkUserReadBookManager.this, DkSharedStorageManager.SharedKey.USER_READ_COUNT);
            }
        });
    }

    public static void startup(Context context, AccountManager accountManager, ReaderEnv readerEnv) {
        sWrapper.set(new DkUserReadBookManager(context, accountManager, readerEnv));
    }

    public static DkUserReadBookManager get() {
        return sWrapper.get();
    }

    public void addListener(DkUserReadBookListener listener) {
        mListeners.add(listener);
    }

    public void removeListener(DkUserReadBookListener listener) {
        mListeners.remove(listener);
    }

    /**
     * Queries the account, then calls the service to remove the book. The handler gets
     * onRemoveBookStarted when the session opens, and onRemoveBookOk or onRemoveBookError at the
     * end.
     */
    public void removeBook(final String bookId, final RemoveBookHandler handler) {
        mAccountManager.queryUserAccount(new AccountManager.QueryAccountListener() {
            @Override
            public void onQueryAccountOk(Account account) {
                mLoginAccountInfo = new LoginAccountInfo(account);
                // Captured locally so the callbacks can tell whether mLoginAccountInfo was
                // replaced by a login or logoff while the request ran.
                final LoginAccountInfo loginAccount = mLoginAccountInfo;
                new ReloginSession(loginAccount.mAccountUuid, DkSessionConfig.VALUE) {
                    private WebQueryResult<Void> mResult;

                    @Override
                    protected void onSessionOpen() {
                        super.onSessionOpen();
                        handler.onRemoveBookStarted();
                    }

                    @Override
                    public void onTry() throws Exception {
                        DkPersonalCenterService service = new DkPersonalCenterService(this, loginAccount);
                        mResult = service.removeBook(bookId);
                    }

                    @Override
                    public void onSucceed() {
                        // An account switch while the request ran turns the result into an error
                        // with an empty message, and listeners are not notified.
                        if (!loginAccount.isSameAccount(mLoginAccountInfo)) {
                            handler.onRemoveBookError("");
                            return;
                        }
                        // Status code 0 means success; any other code forwards the service's
                        // status message as the error text.
                        if (mResult.mStatusCode != 0) {
                            handler.onRemoveBookError(mResult.mStatusMessage);
                        } else {
                            // Listeners hear onBookChanged before the handler hears
                            // onRemoveBookOk.
                            notifyChangeListeners();
                            handler.onRemoveBookOk();
                        }
                    }

                    @Override
                    public void onFail(String error) {
                        if (!loginAccount.isSameAccount(mLoginAccountInfo)) {
                            handler.onRemoveBookError("");
                            return;
                        }
                        handler.onRemoveBookError(error);
                    }

                    @Override
                    public boolean retryOnCondition() {
                        return mResult.mStatusCode == 1001
                                || mResult.mStatusCode == 1002
                                || mResult.mStatusCode == 1003;
                    }
                }.open();
            }

            @Override
            public void onQueryAccountError(Account account, String error) {
                // Here onRemoveBookError arrives without a preceding onRemoveBookStarted, because
                // no session was opened.
                handler.onRemoveBookError(error);
            }
        });
    }

    /**
     * Requests the first page with key 0, limit 0 and forceUpdate false, so a success also fires
     * onBookFirstLoaded on every listener. The books are then dropped, and the callback only
     * receives null on success or code -1 on failure.
     */
    public void refreshReadBookFromCloud(final AsyncOperationCallback<Void> callback) {
        getMyReadBooks(false, new ListUserReadBookHandler() {
                    @Override
                    public void onListUserReadBookOk(ReadBook[] readBooks, boolean hasMore, boolean isUseLocalData) {
                        callback.onSucceeded(null);
                    }

                    @Override
                    public void onListUserReadBookError(String error) {
                        callback.onFailed(-1, error);
                    }
                }, 0L, 0
        );
    }

    public void getMyReadBooks(final boolean forceUpdate, final ListUserReadBookHandler handler, final long key, final int limit) {
        // Only a call with forceUpdate false stops here when the Mi account is empty. A forced
        // call skips this check but still meets the anonymous check below.
        if (!forceUpdate && this.mLoginAccountInfo.isMiAccountEmpty()) {
            handler.onListUserReadBookError("");
            return;
        }
        // Anonymous accounts fail here with an empty message and no network call.
        if (this.mLoginAccountInfo.mAccountType.equals(AccountType.ANONYMOUS)) {
            handler.onListUserReadBookError("");
            return;
        }
        doGetUserRead(forceUpdate, handler, key, limit);

    }

    /**
     * Does the network part of getMyReadBooks. It uses the same account-snapshot pattern as
     * removeBook and turns each returned ReadBookInfo into a ReadBook.
     */
    private void doGetUserRead(final boolean forceUpdate, final ListUserReadBookHandler handler, final long key, final int limit) {
        this.mAccountManager.queryUserAccount(new AccountManager.QueryAccountListener() {
                    @Override
                    public void onQueryAccountOk(Account account) {
                        mLoginAccountInfo = new LoginAccountInfo(account);
                        final LoginAccountInfo loginAccount = mLoginAccountInfo;
                        new ReloginSession(loginAccount.mAccountUuid, DkSessionConfig.VALUE) {
                            private WebQueryResult<ReadBookInfo[]> mWebResult = null;
                            // Starts empty, so a non-zero status code leaves an empty array rather
                            // than null.
                            private ReadBook[] mResultBooks = new ReadBook[0];

                            @Override
                            public void onTry() throws Exception {
                                DkPersonalCenterService service = new DkPersonalCenterService(this, loginAccount);
                                mWebResult = service.getMyReadBooks(key, limit);

                                // Books are built only on status 0. For example, three
                                // ReadBookInfo values become three ReadBook objects at the same
                                // positions.
                                if (mWebResult.mStatusCode == 0) {
                                    ReadBook[] result = new ReadBook[mWebResult.mValue.length];
                                    for (int i = 0; i < result.length; i++) {
                                        result[i] = new ReadBook(mWebResult.mValue[i]);
                                    }
                                    mResultBooks = new ReadBook[result.length];
                                    for (int i = 0; i < result.length; i++) {
                                        mResultBooks[i] = result[i];
                                    }
                                }
                            }

                            @Override
                            public void onSucceed() {
                                if (!loginAccount.isSameAccount(mLoginAccountInfo)) {
                                    handler.onListUserReadBookError("");
                                    return;
                                }
                                // Unlike removeBook, a non-zero status here gives an empty error
                                // message and drops the service's status text.
                                if (mWebResult.mStatusCode != 0) {
                                    handler.onListUserReadBookError("");
                                } else {
                                    // Key 0 marks the first page. For example,
                                    // refreshReadBookFromCloud passes 0, so listeners get
                                    // onBookFirstLoaded; any other key gives onBookMoreLoaded.
                                    if (0 == key) {
                                        notifyBookFirstLoadedListeners(mResultBooks);
                                    } else {
                                        notifyBookMoreLoadedListeners(mResultBooks);
                                    }
                                    // The hasMore flag is carried in the status message.
                                    // Boolean.parseBoolean yields true only for "true" in any
                                    // letter case, so any other text, or null, means no more
                                    // pages. The dirty flag is passed as false.
                                    handler.onListUserReadBookOk(mResultBooks, Boolean.parseBoolean(mWebResult.mStatusMessage), false);
                                }
                            }

                            @Override
                            public void onFail(String error) {
                                if (!loginAccount.isSameAccount(mLoginAccountInfo)) {
                                    handler.onListUserReadBookError("");
                                    return;
                                }
                                handler.onListUserReadBookError(error);
                            }

                            @Override
                            public boolean retryOnCondition() {
                                // Retries need both one of the three listed codes and forceUpdate.
                                // A refresh started by login or storage passes false, so it never
                                // retries on these codes.
                                return (mWebResult.mStatusCode == 1001
                                        || mWebResult.mStatusCode == 1002
                                        || mWebResult.mStatusCode == 1003)
                                        && forceUpdate;
                            }
                        }.open();
                    }

                    @Override
                    public void onQueryAccountError(Account account, String error) {
                        handler.onListUserReadBookError(error);
                    }
                }
        );
    }

    private void notifyChangeListeners() {
        for (DkUserReadBookListener l : mListeners) {
            l.onBookChanged();
        }
    }

    private void notifyBookFirstLoadedListeners(final ReadBook[] books) {
        for (DkUserReadBookListener l : mListeners) {
            l.onBookFirstLoaded(books);
        }
    }

    private void notifyBookMoreLoadedListeners(final ReadBook[] books) {
        for (DkUserReadBookListener l : mListeners) {
            l.onBookMoreLoaded(books);
        }
    }

    /**
     * Callback for a page request: either onListUserReadBookOk with the books, or
     * onListUserReadBookError. Guard failures and account switches report an empty error string.
     */
    public interface ListUserReadBookHandler {
        void onListUserReadBookOk(ReadBook[] books, boolean hasMore, boolean isDirty);

        void onListUserReadBookError(String error);
    }

    /**
     * Order of calls: onRemoveBookStarted, then onRemoveBookOk or onRemoveBookError.
     */
    public interface RemoveBookHandler {
        void onRemoveBookStarted();

        void onRemoveBookOk();

        void onRemoveBookError(String error);
    }

    /**
     * Per-entry data on top of the store book info. mSource defaults to 0 and mSourceId to an
     * empty string; the other fields keep Java defaults until set.
     */
    public static class ReadBookInfo extends DkStoreAbsBookInfo {
        private static final long serialVersionUID = 1L;
        public String mComment;
        public int mSource = 0;
        public String mSourceId = "";
        public Calendar mReadTime;
        public int mRate;
    }

    /**
     * An inner, non-static class, so each instance holds a reference to the manager. The getters
     * read straight from the same ReadBookInfo that is handed to the superclass.
     */
    public class ReadBook extends DkStoreAbsBook {
        private static final long serialVersionUID = 1L;
        public final ReadBookInfo mReadBookInfo;

        public ReadBook(ReadBookInfo readBookInfo) {
            super(readBookInfo);
            mReadBookInfo = readBookInfo;
        }

        public int getSource() {
            return mReadBookInfo.mSource;
        }

        public String getSourceId() {
            return mReadBookInfo.mSourceId;
        }

        public int getRate() {
            return mReadBookInfo.mRate;
        }

        public String getComment() {
            return mReadBookInfo.mComment;
        }

        public Calendar getReadTime() {
            return mReadBookInfo.mReadTime;
        }
    }

    /**
     * Receivers of list events: onBookChanged after a removal or logoff, and onBookFirstLoaded or
     * onBookMoreLoaded with each page fetched successfully.
     */
    public interface DkUserReadBookListener {
        void onBookChanged();

        void onBookFirstLoaded(ReadBook[] books);

        void onBookMoreLoaded(ReadBook[] books);
    }

    /**
     * Both storage callbacks ignore the key and value passed in and refetch the first page from
     * the cloud.
     */
    @Override
    public void onStorageDataChanged(DkSharedStorageManager.SharedKey key, Serializable object) {
        refreshReadBookFromCloud(AsyncOperationEmptyCallback.instance);
    }

    @Override
    public void onStorageDataRemoved(DkSharedStorageManager.SharedKey key) {
        refreshReadBookFromCloud(AsyncOperationEmptyCallback.instance);
    }
}
