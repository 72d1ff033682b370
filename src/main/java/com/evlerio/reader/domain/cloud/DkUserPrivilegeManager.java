/*
 * Tracks the current user's VIP status and limited-time-free privileges, mirrors both into
 * DkSharedStorageManager and pushes changes to two separate listener lists. startup creates the
 * single instance; once the app is pre-ready it registers with the account manager, early-access
 * manager, network monitor and shared storage, loads any cached VIP status, then starts a server
 * refresh. A refresh resolves the PersonalAccount, fetches both values in one ReloginSession and
 * applies them only if the account snapshot is unchanged. Storage changes made elsewhere are
 * folded back in: a changed VIP status is adopted directly, while a changed privilege value only
 * triggers a new server refresh. Logoff resets both values and clears their storage keys.
 */
package com.evlerio.reader.domain.cloud;

import android.content.Context;
import android.text.TextUtils;

import com.evlerio.core.app.Singleton;
import com.evlerio.core.app.SingletonWrapper;
import com.evlerio.core.diagnostic.Debugger;
import com.evlerio.core.diagnostic.LogLevel;
import com.evlerio.core.sys.MainThread;
import com.evlerio.reader.DkApp;
import com.evlerio.reader.PrivacyManager;
import com.evlerio.reader.PrivacyManager.PrivacyAgreedListener;
import com.evlerio.reader.common.LocalSessionConfig;
import com.evlerio.reader.common.network.NetworkMonitor;
import com.evlerio.reader.common.network.NetworkMonitor.OnConnectivityChangedListener;
import com.evlerio.reader.common.webservices.WebQueryResult;
import com.evlerio.reader.common.webservices.WebSession;
import com.evlerio.reader.domain.account.Account;
import com.evlerio.reader.domain.account.AccountListener;
import com.evlerio.reader.domain.account.AccountManager;
import com.evlerio.reader.domain.account.AccountManager.QueryAccountListener;
import com.evlerio.reader.domain.account.BaseAccount;
import com.evlerio.reader.domain.account.LoginAccountInfo;
import com.evlerio.reader.domain.account.PersonalAccount;
import com.evlerio.reader.domain.account.ReloginSession;
import com.evlerio.reader.domain.cloud.DkSharedStorageManager.SharedKey;
import com.evlerio.reader.domain.cloud.DkSharedStorageManager.SharedStorageChangedListener;
import com.evlerio.reader.domain.store.CloudSessionConfig;
import com.evlerio.reader.domain.store.DkStoreOrderService;
import com.evlerio.reader.domain.user.DkEarlyAccessManager;
import com.evlerio.reader.domain.user.DkEarlyAccessManager.EarlyAccessFeature;
import com.evlerio.reader.services.UserLimitedFree;
import com.evlerio.reader.services.UserVipStatus;

import java.io.Serializable;
import java.util.LinkedList;

import org.json.JSONObject;

/**
 * Implements the listener and feature interfaces itself, so the same instance is what gets
 * registered with each source.
 */
public class DkUserPrivilegeManager implements Singleton, AccountListener, 
        SharedStorageChangedListener, EarlyAccessFeature, PrivacyAgreedListener,
        OnConnectivityChangedListener {
    
    static private final int VIP_FILTER_LOWER_BOUND = 80;

    static private final int VIP_FILTER_UPPER_BOUND = 85;

    private static final SingletonWrapper<DkUserPrivilegeManager> sWrapper = new SingletonWrapper<>();
    
    /**
     * Used as this feature's early-access key; defaultFeatureValue reports 1 for a current VIP and
     * 0 otherwise.
     */
    public static final String EARLY_ACCESS_GROUP_NAME = "vip";
    
    public static interface UserLimitedFreeChangedListener {
        public void onPrivilegeChanged(UserLimitedFree userLimitedTime);
    }

    /**
     * Notified on every VIP status change; limited-free listeners are notified through their own
     * separate list.
     */
    public static interface UserVipStatusChangedListener {
        public void onPrivilegeChanged(UserVipStatus userLimitedTime);
    }
    
    public static void startup(Context context, AccountManager accountManager,
            NetworkMonitor networkMonitor, DkEarlyAccessManager earlyAccessManager) {
        sWrapper.set(new DkUserPrivilegeManager(context, accountManager, networkMonitor, earlyAccessManager));
    }
    
    public static DkUserPrivilegeManager get() {
        return sWrapper.get();
    }
    
    private final Context mContext;
    
    private final AccountManager mAccountManager;
    
    private final DkEarlyAccessManager mEarlyAccessManager;
    
    private final LinkedList<UserLimitedFreeChangedListener> mListeners = new LinkedList<>();
    
    private final LinkedList<UserVipStatusChangedListener> mVipListeners = new LinkedList<>();

    /**
     * Both values are replaced wholesale rather than mutated, so a listener receives the object
     * that is current at the moment of notification.
     */
    private UserLimitedFree mUserLimitedTime = new UserLimitedFree();

    private UserVipStatus mUserVipStatus = new UserVipStatus();
    
    private LoginRewardTask mLoginRewardTask = null;
    
    private LoginAccountInfo mLoginAccountInfo = null;
    
    /**
     * Set once a VIP status has come from the server or from a storage change; together with
     * isCurrentUserVip it lets queryUserPrivilege answer from memory without a network call.
     */
    private boolean mVipRefreshFromServer = false;
    
    /**
     * Holds the pending session that parses a changed privilege value; any previous one is closed
     * first, so at most one runs.
     */
    private WebSession mSession = null;
    
    private DkUserPrivilegeManager(final Context context, final AccountManager accountManager,
            final NetworkMonitor networkMonitor, final DkEarlyAccessManager earlyAccessManager) {
        mContext = context;
        
        mAccountManager = accountManager;
        
        mEarlyAccessManager = earlyAccessManager;
        
        mLoginAccountInfo = new LoginAccountInfo(mAccountManager.getAccount(PersonalAccount.class));
        
        // Registered at once rather than in the deferred block, so a privacy agreement given
        // before the app is pre-ready is still heard.
        PrivacyManager.get().addOnPrivacyAgreedListener(this);
        
        DkApp.get().runPreReady(new Runnable() {
            @Override
            public void run() {
                mAccountManager.addAccountListener(DkUserPrivilegeManager.this);

                earlyAccessManager.register(DkUserPrivilegeManager.this);
                
                networkMonitor.addNetworkListener(DkUserPrivilegeManager.this);
                
                DkSharedStorageManager.get().addListener(DkUserPrivilegeManager.this,
                        SharedKey.USER_PRIVILEGE, SharedKey.USER_VIP_STATUS);
                
                // Cached status is loaded and announced before the refresh starts, so listeners
                // see a value straight away and the server result may replace it later.
                initVipStatus();
                
                refreshUserPrivilege(false);

                refreshLoginRewardStatus();
            } 
        });
    }

    @Override
    public int defaultFeatureValue() {
        return isCurrentUserVip() ? 1 : 0;
    }

    @Override
    public String featureKey() {
        return EARLY_ACCESS_GROUP_NAME;
    }

    @Override
    public boolean support() {
        return mEarlyAccessManager.support(this);
    }
    
    @Override
    public void onConnectivityChanged(NetworkMonitor networkMonitor) {
        // Only a transition to connected triggers a refresh; losing the connection is ignored.
        if (networkMonitor.isNetworkConnected()) {
            refreshUserPrivilege(false);
        }
    }

    /**
     * Runs on the main thread through MainThread.run and has three outcomes: with no account it
     * returns the current, default values; with a server-confirmed active VIP it returns cached
     * values; otherwise it refreshes and answers when that refresh finishes.
     */
    public void queryUserPrivilege(final QueryPrivilegeCallback queryPrivilegeCallback) {
        MainThread.run(new Runnable() {
            @Override
            public void run() {
                if (!mAccountManager.hasUserAccount()) {
                    Debugger.get().printLine(LogLevel.EVENT, "vip", "no account");
                    queryPrivilegeCallback.onQuery(mUserVipStatus, mUserLimitedTime);
                } else if (isCurrentUserVip() && mVipRefreshFromServer) {
                    queryPrivilegeCallback.onQuery(mUserVipStatus, mUserLimitedTime);
                } else {
                    Debugger.get().printLine(LogLevel.EVENT, "vip", "refresh privilege");
                    refreshUserPrivilege(false, queryPrivilegeCallback);
                }
            }
        });
    }
    
    public UserLimitedFree getUserLimitedTime() {
        return mUserLimitedTime;
    }

    public UserVipStatus getUserVipStatus() {
        return mUserVipStatus;
    }
    
    public boolean isCurrentUserVip() {
        if (!mAccountManager.hasUserAccount()) {
            return false;
        }
    	
    	// A status cached for a different user counts as not VIP, even if it is flagged active.
    	if (!mLoginAccountInfo.mAccountUuid.equals(mUserVipStatus.mUserId)) {
    		return false;
    	}
    	
    	// The expiry is compared after multiplying by 1000L, so it is treated as seconds against
    	// epoch millis and the product is computed as a long; an expiry of 2,000,000,000 becomes
    	// 2,000,000,000,000 ms without int overflow.
    	return mUserVipStatus.mIsVip && (mUserVipStatus.mVipExpireTime * 1000L) >= System.currentTimeMillis();
    }
    
    public void refresh() {
        refreshUserPrivilege(false);
    }
    
    public void addListener(UserLimitedFreeChangedListener listener) {
        mListeners.add(listener);
    }
    
    public void removeListener(UserLimitedFreeChangedListener listener) {
        mListeners.remove(listener);
    }
    
    public void addVipListener(UserVipStatusChangedListener listener) {
        mVipListeners.add(listener);
    }
    
    public void removeVipListener(UserVipStatusChangedListener listener) {
        mVipListeners.remove(listener);
    }
    
    @Override
    public void onAccountLoginedTopHalf(BaseAccount account) {
    	// Only the snapshot is swapped here; the server refresh waits for the bottom half.
    	mLoginAccountInfo = new LoginAccountInfo(account);
    }
    
    @Override
    public void onAccountLoginedBottomHalf(BaseAccount account) {
        refreshUserPrivilege(false);
    }
    
    @Override
    public void onAccountLogoff(BaseAccount account) {
    	// The Empty snapshot makes any session still in flight see a different account and drop
    	// its result.
    	mLoginAccountInfo = LoginAccountInfo.Empty;
        mUserLimitedTime = new UserLimitedFree();
        mUserVipStatus = new UserVipStatus();
        DkSharedStorageManager.get().clearValue(SharedKey.USER_PRIVILEGE);
        DkSharedStorageManager.get().clearValue(SharedKey.USER_VIP_STATUS);
        refreshLoginRewardStatus();
    }
    
    @Override
    public void onAccountDetailChanged(BaseAccount account) {
    }

    @Override
    public void onStorageDataChanged(SharedKey key, final Serializable value) {
        // A changed privilege value is parsed in a WebSession and compared with the in-memory one;
        // any difference triggers a full server refresh instead of adopting the parsed value.
        if (key == SharedKey.USER_PRIVILEGE) {
            if (mSession != null) {
                mSession.close();
                mSession = null;
            }
            mSession = new WebSession(LocalSessionConfig.VALUE) {
                // Captured when the session is built, so onSessionSucceeded can tell whether the
                // account changed while parsing.
                final LoginAccountInfo accountInfo = mLoginAccountInfo;
                
                private UserLimitedFree userLimitedTime = new UserLimitedFree();
                
                @Override
                protected void onSessionTry() throws Exception {
                    // The value is the string written by the refresh path, parsed for the captured
                    // account uuid.
                    userLimitedTime = UserLimitedFree.analyze(accountInfo.mAccountUuid, (String) value);
                }

                @Override
                protected void onSessionSucceeded() {
                    if (!accountInfo.isSameAccount(mLoginAccountInfo)) {
                        return;
                    }
                    
                    if (!mUserLimitedTime.equals(userLimitedTime)) {
                        refreshUserPrivilege(false);
                    }
                }

                @Override
                protected void onSessionFailed() {
                }
            };
            mSession.open(1000L);
        }
        // A VIP status change is parsed straight away and counts as server-sourced; listeners hear
        // only about a real difference, and a value that fails to parse leaves the status
        // unchanged.
        if (key == SharedKey.USER_VIP_STATUS) {
            try {
                UserVipStatus temp = new UserVipStatus(new JSONObject(String.valueOf(value)));
                mVipRefreshFromServer = true;
                if (!mUserVipStatus.equals(temp)) {
                    mUserVipStatus = temp;
                    notifyVipStatusListeners();
                }
            } catch (Throwable ex) {
            }
        }
    }
    
    @Override
    public void onStorageDataRemoved(SharedKey key) {
        // Removing either key resets that value to its default and notifies that key's listeners.
        if (key == SharedKey.USER_PRIVILEGE) {
            mUserLimitedTime = new UserLimitedFree();
            notifyLimitedTimeListeners();
        }
        if (key == SharedKey.USER_VIP_STATUS) {
            mUserVipStatus = new UserVipStatus();
            notifyVipStatusListeners();
        }
    }
    
    private void notifyLimitedTimeListeners() {
        for (UserLimitedFreeChangedListener listener : mListeners) {
            listener.onPrivilegeChanged(mUserLimitedTime);
        }
    }

    private void notifyVipStatusListeners() {
        for (UserVipStatusChangedListener listener : mVipListeners) {
            listener.onPrivilegeChanged(mUserVipStatus);
        }
    }
    
    public static interface QueryPrivilegeCallback {
        void onQuery(UserVipStatus userVipStatus, UserLimitedFree userLimitedFree);
    }

    /**
     * Adopts the cached status only when its user id equals the current account uuid; a missing or
     * malformed cache value lands in the catch and leaves the default status.
     */
    private void initVipStatus() {
        if (!mAccountManager.hasUserAccount()) {
            return;
        }
        try {
            JSONObject jo = new JSONObject(DkSharedStorageManager.get().getValue(SharedKey.USER_VIP_STATUS));
            UserVipStatus temp = new UserVipStatus(jo);
            if (TextUtils.equals(temp.mUserId, mAccountManager.getUserAccount().getAccountUuid())) {
                Debugger.get().printLine(LogLevel.EVENT, "vip", "init with cache");
                mUserVipStatus = temp;
                notifyVipStatusListeners();
            }
        } catch (Throwable ex) {
        }
    }

    /**
     * Background form: the callback does nothing, so results reach callers only through the
     * listener lists.
     */
    private void refreshUserPrivilege(boolean uiUserCalled) {
        refreshUserPrivilege(uiUserCalled, new QueryPrivilegeCallback() {

            @Override
            public void onQuery(UserVipStatus userVipStatus, UserLimitedFree userLimitedFree) {

            }
        });
    }

    private void refreshUserPrivilege(final boolean uiUserCalled, final QueryPrivilegeCallback queryPrivilegeCallback) {
        // Without an account, a background refresh answers at once with the current values and
        // makes no request; a UI call goes ahead anyway.
        if (!uiUserCalled && !mAccountManager.hasUserAccount()) {
            queryPrivilegeCallback.onQuery(mUserVipStatus, mUserLimitedTime);
            return;
        }
        
        mAccountManager.queryAccount(PersonalAccount.class, new QueryAccountListener() {
            
            @Override
            public void onQueryAccountOk(Account account) {
                // The snapshot is updated to the just-queried account before the session opens, so
                // logins and logoffs after this point mark the reply as stale.
                mLoginAccountInfo = new LoginAccountInfo(account);
                final LoginAccountInfo loginAccountInfo = mLoginAccountInfo;
                
                new ReloginSession(mLoginAccountInfo.mAccountUuid, CloudSessionConfig.VALUE) {
                    
                    private WebQueryResult<JSONObject> mResult = null;
                    private WebQueryResult<UserVipStatus> mVipStatusResult = null;
                    private UserLimitedFree mLimitedTime = new UserLimitedFree();
                    private JSONObject mJsonResult = null;
                    
                    @Override
                    public void onTry() throws Exception {
                        // Both requests run one after the other in the same attempt, so
                        // retryOnCondition and onSucceed see both results.
                        DkStoreOrderService service = new DkStoreOrderService(this, account);
                        mResult = service.getUserLimitedTime();
                        mVipStatusResult = service.getUserVipStatus();
                        
                        if (mResult.mStatusCode == 0) {
                            // Adds the account uuid under "key" in the server object, then wraps
                            // it with the current time under "__s__"; this string is what gets
                            // stored and later parsed again in onStorageDataChanged.
                            mJsonResult = new JSONObject();
                            mResult.mValue.put("key", loginAccountInfo.mAccountUuid);
                            mJsonResult.put("__data__", mResult.mValue);
                            mJsonResult.put("__s__", System.currentTimeMillis());
                            
                            mLimitedTime = UserLimitedFree.analyze(mResult.mValue);
                        }
                    }
                    
                    @Override
                    public void onSucceed() {
                        // On an account switch, the callback still gets the current values, so a
                        // waiting caller is not left without an answer.
                        if (!loginAccountInfo.isSameAccount(mLoginAccountInfo)) {
                            Debugger.get().printLine(LogLevel.EVENT, "vip", "refresh wrong account");
                            queryPrivilegeCallback.onQuery(mUserVipStatus, mUserLimitedTime);
                            return;
                        }
                        
                        if (mResult.mStatusCode == 0) {
                            Debugger.get().assertTrue(mJsonResult != null);
                            
                            mUserLimitedTime = mLimitedTime;
                            DkSharedStorageManager.get().setValue(SharedKey.USER_PRIVILEGE, mJsonResult.toString(), false);
                            notifyLimitedTimeListeners();
                        }
                        
                        // The VIP status is adopted only if the server's user id matches the
                        // queried account, which keeps isCurrentUserVip's id check consistent.
                        if (mVipStatusResult.mStatusCode == 0
                                && mVipStatusResult.mValue.mUserId.equals(account.getAccountUuid())) {
                            Debugger.get().printLine(LogLevel.EVENT, "vip", "refresh succeed");
                            mUserVipStatus = mVipStatusResult.mValue;
                            mVipRefreshFromServer = true;
                            DkSharedStorageManager.get().setValue(SharedKey.USER_VIP_STATUS, mUserVipStatus.toJson(), true);
                            notifyVipStatusListeners();
                        }

                        // Passes mLimitedTime from this session rather than the field; if the
                        // limited-time request did not return status 0, that is the default
                        // object.
                        queryPrivilegeCallback.onQuery(mUserVipStatus, mLimitedTime);
                    }
                    
                    @Override
                    public void onFail(String error) {
                        Debugger.get().printLine(LogLevel.EVENT, "vip", "refresh failed:" + error);
                        queryPrivilegeCallback.onQuery(mUserVipStatus, mUserLimitedTime);
                    }
                    
                    @Override
                    public boolean retryOnCondition() {
                        // Retries if either request returned 1001, 1002 or 1003, and only for
                        // UI-initiated refreshes.
                        return (mResult.mStatusCode == 1001 ||
                                mResult.mStatusCode == 1002 ||
                                mResult.mStatusCode == 1003 ||
                                mVipStatusResult.mStatusCode == 1001 ||
                                mVipStatusResult.mStatusCode == 1002 ||
                                mVipStatusResult.mStatusCode == 1003) && uiUserCalled;
                    }
                
                }.open();
            }
            
            @Override
            public void onQueryAccountError(Account account, String error) {
            	Debugger.get().printLine(LogLevel.EVENT, "vip", "query account error");
                queryPrivilegeCallback.onQuery(mUserVipStatus, mUserLimitedTime);
            }
        });
    }

    @Override
    public void onPrivacyAgreed() {
        refreshLoginRewardStatus();
    }
    
    private void refreshLoginRewardStatus() {
    	
    }
    
    /**
     * May be null, and clearLoginRewardTask sets it back to null.
     */
    public LoginRewardTask getLoginRewardTask() {
    	return mLoginRewardTask;
    }
    
    public void clearLoginRewardTask() {
    	mLoginRewardTask = null;
    }
    
    /**
     * Built from a JSON reward object; isValid needs both the boot flag and a positive coin count,
     * so {"reward_coin":5,"boot":true} is valid while {"reward_coin":0,"boot":true} is not, and
     * missing keys fall back to 0 and false.
     */
    public static class LoginRewardTask {
    	private final int mRewardCoinCount;
    	private final boolean mRewardExist;
    	
    	public LoginRewardTask(JSONObject json) {
    		mRewardCoinCount = json.optInt(Tag.REWARD_COIN, 0);
    		mRewardExist = json.optBoolean(Tag.BOOT, false);
    	}
    	
    	public boolean isValid() {
    		return mRewardExist && mRewardCoinCount > 0;
    	}
    	
    	public int getRewardCoinCount() {
    		return mRewardCoinCount;
    	}
    }

    /**
     * JSON keys read by LoginRewardTask; the private constructor keeps this class from being
     * instantiated.
     */
    private static class Tag {
        private Tag() {}
        public static final String REWARD_COIN = "reward_coin";
        public static final String BOOT = "boot";
    }
}
