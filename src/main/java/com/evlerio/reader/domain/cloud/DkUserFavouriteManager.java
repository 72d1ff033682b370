/*
 * Keeps a count of the signed-in user's favourites, starting from the value saved in PersonalPrefs
 * and refreshed from the personal-center web service. startup builds the single instance and get
 * returns it. Once the app is pre-ready, it listens for account events and for changes to the
 * USER_FAV_COUNT shared-storage key, and each of these leads to a refresh. A refresh resolves the
 * current account, fetches wishes in a ReloginSession and, only if the account has not changed
 * meanwhile, saves the new count, persists it and notifies listeners. Logoff sets the count to
 * zero and notifies listeners.
 */
package com.evlerio.reader.domain.cloud;

import android.content.Context;

import com.evlerio.core.app.Singleton;
import com.evlerio.core.app.SingletonWrapper;
import com.evlerio.reader.DkApp;
import com.evlerio.reader.common.async.callback.AsyncOperationCallback;
import com.evlerio.reader.common.async.callback.AsyncOperationEmptyCallback;
import com.evlerio.reader.common.webservices.WebQueryResult;
import com.evlerio.reader.domain.account.Account;
import com.evlerio.reader.domain.account.AccountListener;
import com.evlerio.reader.domain.account.AccountManager;
import com.evlerio.reader.domain.account.AccountManager.QueryAccountListener;
import com.evlerio.reader.domain.account.BaseAccount;
import com.evlerio.reader.domain.account.LoginAccountInfo;
import com.evlerio.reader.domain.account.ReloginSession;
import com.evlerio.reader.domain.account.prefs.PersonalPrefs;
import com.evlerio.reader.domain.cloud.DkSharedStorageManager.SharedKey;
import com.evlerio.reader.domain.cloud.DkSharedStorageManager.SharedStorageChangedListener;
import com.evlerio.reader.domain.store.DkPersonalCenterService;
import com.evlerio.reader.domain.store.DkSessionConfig;
import com.evlerio.reader.domain.store.DkStoreBook;
import com.evlerio.reader.domain.store.DkStoreBookInfo;

import java.io.Serializable;
import java.util.HashSet;
import java.util.LinkedList;

public class DkUserFavouriteManager implements Singleton, SharedStorageChangedListener {

    public static interface DkUserFavouriteListener {
        public void onFavouriteChanged();
    }
    
    private static final SingletonWrapper<DkUserFavouriteManager> sWrapper = 
        new SingletonWrapper<DkUserFavouriteManager>();

    /**
     * Must run before get is used, since get only hands back what startup stored in the wrapper.
     */
    public static void startup(Context context, AccountManager accountManager) {
        sWrapper.set(new DkUserFavouriteManager(context, accountManager)); 
    }
    
    public static DkUserFavouriteManager get() {
        return sWrapper.get();
    }
    
    private final Context mContext;
    private final AccountManager mAccountManager;
    private final LinkedList<DkUserFavouriteListener> mListeners = new LinkedList<DkUserFavouriteListener>();
    /**
     * Replaced, never mutated, on login, logoff and each account query, so a session can keep the
     * old object and later compare it with this field to spot an account switch.
     */
    private LoginAccountInfo mLoginAccountInfo;
    
    /**
     * Starts from the persisted value so getFavouriteSize has an answer before any network call
     * finishes.
     */
    private int mFavCount = 0;
    
    private DkUserFavouriteManager(Context context, AccountManager accountManager) {
        mContext = context;
        mAccountManager = accountManager;
        
        mLoginAccountInfo = new LoginAccountInfo(mAccountManager.getUserAccount());
        mFavCount = PersonalPrefs.get().getFavCount();
        
        // Registration is deferred until the app is pre-ready, so account and storage events
        // before then do not reach this manager.
        DkApp.get().runPreReady(new Runnable() {
            @Override
            public void run() {
                mAccountManager.addAccountListener(mAccountListener);
                // Only USER_FAV_COUNT is subscribed, so both storage callbacks below ignore the
                // key and value and simply fetch again.
                DkSharedStorageManager.get().addListener(DkUserFavouriteManager.this, SharedKey.USER_FAV_COUNT);
            } 
        });
    }
    
    public void addListener(DkUserFavouriteListener listener) {
        mListeners.add(listener);
    }
    
    public void removeListener(DkUserFavouriteListener listener) {
        mListeners.remove(listener);
    }
    
    public int getFavouriteSize() {
        return mFavCount;
    }
    
    /**
     * Asks for the range 0 to 0 as a background call, so it does nothing while no account is
     * known; the total is read from the response's status message, not from the length of the
     * returned list.
     */
    public void refreshFavouritesFromCloud(final AsyncOperationCallback<Void> callback) {
        getMyWishes(false, false, 0, 0);
    }

    @Override
    public void onStorageDataChanged(SharedKey key, Serializable value) {
        refreshFavouritesFromCloud(AsyncOperationEmptyCallback.instance);
    }
    
    @Override
    public void onStorageDataRemoved(SharedKey key) {
        refreshFavouritesFromCloud(AsyncOperationEmptyCallback.instance);
    }
    
    private final AccountListener mAccountListener = new AccountListener() {
        @Override
        public void onAccountLoginedTopHalf(BaseAccount account) {
            // The top half only swaps the account snapshot; the network refresh waits for the
            // bottom half, when login has completed.
            mLoginAccountInfo = new LoginAccountInfo(mAccountManager.getUserAccount());
        }
        
        @Override
        public void onAccountLoginedBottomHalf(BaseAccount account) {            
            refreshFavouritesFromCloud(AsyncOperationEmptyCallback.instance);
        }
        
        @Override
        public void onAccountLogoff(BaseAccount account) {
            // Zeroing the count and notifying lets listeners drop the previous user's number at
            // once, without a network round trip.
            mLoginAccountInfo = new LoginAccountInfo();
            mFavCount = 0;
            
            notifyChangeListeners();
        }
        
        @Override
        public void onAccountDetailChanged(BaseAccount account) {
        }
    };
    
    
    /**
     * Background callers stop here when no account is known; passing uiUserCalled true skips this
     * check and also allows retries in retryOnCondition.
     */
    private void getMyWishes(final boolean uiUserCalled, final boolean isRefresh, final int fromIndex, final int toIndex) {
        if (!uiUserCalled && mLoginAccountInfo.isMiAccountEmpty()) {
            // no user account and not ui user called
            return;
        }
        
        doGetUserFavourite(uiUserCalled, fromIndex, toIndex);
    }
    
    private void doGetUserFavourite(final boolean uiUserCalled, final int fromIndex, final int toIndex) {
        // If the account query fails, nothing else happens: the count stays as it was and no
        // listener is told.
        mAccountManager.queryUserAccount(new QueryAccountListener() {

            @Override
            public void onQueryAccountOk(Account account) {
                mLoginAccountInfo = new LoginAccountInfo(account);
                // The session keeps this local copy, while mLoginAccountInfo may be replaced by a
                // logoff or login before the reply arrives.
                final LoginAccountInfo loginAccountInfo = mLoginAccountInfo;
                
                new ReloginSession(mLoginAccountInfo.mAccountUuid, DkSessionConfig.VALUE) {
                    
                    private WebQueryResult<DkStoreBookInfo[]> mWebResult = null;
                    private DkStoreBook[] mResultBooks = new DkStoreBook[]{};
                    private HashSet<String> mSessionFavouriteIds = new HashSet<String>();
                    
                    @Override
                    public void onTry() throws Exception {
                        DkPersonalCenterService service = new DkPersonalCenterService(this, loginAccountInfo);
                        mWebResult = service.getMyWishes(fromIndex, toIndex);
                        
                        // Status 0 marks success; each DkStoreBookInfo is wrapped in a DkStoreBook
                        // and its book uuid collected.
                        if (mWebResult.mStatusCode == 0) {
                            int size = mWebResult.mValue.length;
                            
                            DkStoreBook[] books = new DkStoreBook[size];
                            for (int i = 0; i < books.length; i++) {
                                books[i] = new DkStoreBook(mWebResult.mValue[i]);
                            }
                            
                            mResultBooks = new DkStoreBook[size];
                            for (int i = 0; i < books.length; i++) {
                                mResultBooks[i] = books[i];
                            }
                            
                            for (DkStoreBook book : mResultBooks) {
                                mSessionFavouriteIds.add(book.getBookUuid());
                            }
                        }
                    }
                    
                    @Override
                    public void onSucceed() {
                        // Drops the reply if the account changed during the request, e.g. a logoff
                        // in between, so one user's count is never shown for another.
                        if (!loginAccountInfo.isSameAccount(mLoginAccountInfo)) {
                            return;
                        }
                        
                        if (mWebResult.mStatusCode == 0) {
                            // The server carries the total as decimal text in the status message;
                            // for "12" the count becomes 12, is saved to PersonalPrefs and then
                            // pushed to listeners.
                            mFavCount = Integer.parseInt(mWebResult.mStatusMessage);
                            PersonalPrefs.get().setFavCount(mFavCount);
                            notifyChangeListeners();
                        }
                    }
                    
                    @Override
                    public void onFail(String error) {
                        if (!loginAccountInfo.isSameAccount(mLoginAccountInfo)) {
                            return;
                        }
                    }
                    
                    @Override
                    public boolean retryOnCondition() {
                        // Retries only for status 1001, 1002 or 1003, and only for UI-initiated
                        // requests; background refreshes never retry.
                        return (mWebResult.mStatusCode == 1001 ||
                                mWebResult.mStatusCode == 1002 ||
                                mWebResult.mStatusCode == 1003) && uiUserCalled;
                    }
                
                }.open();
            }

            @Override
            public void onQueryAccountError(Account account, String error) {
            }
        });
    }
    
    /**
     * Listeners are called in the order they were added; they must not add or remove listeners
     * from inside onFavouriteChanged, because the list is iterated directly.
     */
    private void notifyChangeListeners() {
        for (DkUserFavouriteListener listener : mListeners) {
            listener.onFavouriteChanged();
        }
    }
}
