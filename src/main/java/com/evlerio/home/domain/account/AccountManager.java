/*
 * Application-wide singleton that caches the current account info and login cookie fetched through
 * AccountEngineImpl, and hands them out as BaseAccount views. The constructor registers a receiver
 * for the account-change broadcast and starts an account query and a cookie query at once. Results
 * arrive through callbacks, so mAccountInfo may still be null and mLoginCookie an empty
 * LoginCookie until those callbacks run. When the broadcast arrives, the account is queried again
 * and every OnAccountInfoChanged listener is notified, whether the query succeeded or failed.
 */
package com.evlerio.home.domain.account;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;

import com.evlerio.core.app.ManagedApp;
import com.evlerio.core.app.Singleton;
import com.evlerio.reader.domain.account.AccountDetail;
import com.evlerio.reader.domain.account.AccountListener;
import com.evlerio.reader.domain.account.AccountType;
import com.evlerio.reader.domain.account.BaseAccount;
import com.evlerio.reader.domain.account.BaseAccountManager;
import com.evlerio.reader.services.LoginAccountInfo;
import com.evlerio.reader.services.LoginCookie;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class AccountManager extends BaseAccountManager implements Singleton {
    public static final int REQ_CODE = 17;
    private static final String ACCOUNT_CHANGE_ACTION = "com.evlerio.reader.ACCOUNT_STATE_CHANGED";
    /**
     * A copy-on-write list lets listeners be added or removed while notifyListeners iterates,
     * without ConcurrentModificationException. Each loop walks a snapshot.
     */
    private final CopyOnWriteArrayList<OnAccountInfoChanged> mListeners = new CopyOnWriteArrayList<>();
    private final AccountEngine mAccountEngine;
    private final AccountStateReceiver mReceiver;
    /**
     * Null means no account has been loaded or the user logged out. isLogin and getAccountType
     * test for this.
     */
    private LoginAccountInfo mAccountInfo = null;
    /**
     * Starts as an empty LoginCookie so getDeviceIdSetString has an object to read before the
     * first cookie query completes.
     */
    private LoginCookie mLoginCookie = new LoginCookie();

    private AccountManager(ManagedApp app) {
        super(app);
        mAccountEngine = new AccountEngineImpl();
        mReceiver = new AccountStateReceiver();
        app.registerReceiver(mReceiver, new IntentFilter(ACCOUNT_CHANGE_ACTION));
        // A null listener is allowed here because queryUserAccount checks for null before
        // forwarding.
        queryUserAccount(null, false, null);
        // Uses the no-argument overload because the listener overload calls its listener without a
        // null check.
        queryLoginCookie();
    }

    public static AccountManager get() {
        // Returns whatever mSingleton holds, and startup is the method that assigns it here, so
        // call startup before get.
        return (AccountManager) mSingleton;
    }

    @Override
    public BaseAccount getAccount() {

        // Captures the info as it is now. A later setAccountInfo does not change a BaseAccount
        // already returned. An empty LoginAccountInfo stands in when nothing is cached, so the
        // accessors never dereference null.
        final LoginAccountInfo accountInfo = mAccountInfo == null ? new LoginAccountInfo() : mAccountInfo;
        return new BaseAccount() {
            @Override
            public boolean isEmpty() {
                return accountInfo.isEmptyAccount();
            }

            @Override
            public Map<String, String> getLoginCookie() {
                // userId is null, so the map holds at most the token. Token "abc" gives
                // {token=abc}, and an empty token gives an empty map.
                return loginCookie(null, accountInfo.mAccountLoginToken);
            }

            @Override
            public String getAccountUuid() {
                return accountInfo.mAccountUuid;
            }

            @Override
            public AccountType getAccountType() {
                // mAccountType is used as an index into AccountType.values(). A value outside that
                // range throws ArrayIndexOutOfBoundsException.
                return AccountType.values()[accountInfo.mAccountType];
            }

            @Override
            public String getLoginName() {
                return accountInfo.mAccountLoginName;
            }

            @Override
            public AccountDetail getAccountDetail() {
                return new AccountDetail() {
                    @Override
                    public String getAliasName() {
                        return accountInfo.mAccountAliasName;
                    }

                    @Override
                    public String getSignature() {
                        return accountInfo.mSignature;
                    }
                };
            }

            @Override
            public String getLoginToken() {
                return accountInfo.mAccountLoginToken;
            }
        };
    }

    @Override
    public String getDeviceIdSetString() {
        return mLoginCookie.mDeviceIdSet;
    }

    @Override
    public boolean hitGreyScale() {
        return false;
    }

    public static void startup(ManagedApp app) {
        // Each call builds a new instance, which registers its own receiver and issues fresh
        // account and cookie queries.
        mSingleton = new AccountManager(app);
    }

    /**
     * 采用异步获取用户登录账户信息
     */
    public void queryUserAccount(String accountUuId, boolean asy, final QueryAccountListener listener) {
        // On success the info is cached before the caller's listener runs, so getAccountInfo
        // already returns it inside the callback. An error leaves the cached info untouched.
        mAccountEngine.queryAccountInfoAsAccountUuid(accountUuId, asy, new QueryAccountListener() {
            @Override
            public void onQueryAccountOk(LoginAccountInfo loginAccountInfo) {
                setAccountInfo(loginAccountInfo);
                if (listener != null) {
                    listener.onQueryAccountOk(loginAccountInfo);
                }
            }

            @Override
            public void onQueryAccountError(String errorMsg) {
                if (listener != null) {
                    listener.onQueryAccountError(errorMsg);
                }
            }
        });
    }

    public void queryLoginCookie(final QueryLoginCookieListener listener) {
        mAccountEngine.queryLoginCookie(new QueryLoginCookieListener() {

            @Override
            public void onQueryLoginCookieOk(LoginCookie cookie) {
                // The cookie is stored before forwarding. The listener is called without a null
                // check, so it must not be null.
                mLoginCookie = cookie;
                listener.onQueryLoginCookieOk(cookie);
            }

            @Override
            public void onQueryLoginCookieError(String errorMsg) {
                listener.onQueryLoginCookieError(errorMsg);
            }
        });
    }



    /**
     * The cached account is cleared only when the service confirms logout. On failure it stays,
     * and no OnAccountInfoChanged listener is notified here.
     */
    public void logout() {
        mAccountEngine.logoutCurrentAccount(new AccountEngine.LogoutListener() {
            @Override
            public void onLogout() {
                setAccountInfo(null);
            }

            @Override
            public void onFail() {

            }
        });
    }

    /**
     * The error case keeps the previous cookie. mLoginCookie is assigned here and again in the
     * inner relay, which is harmless.
     */
    public void queryLoginCookie() {
        queryLoginCookie(new QueryLoginCookieListener() {

            @Override
            public void onQueryLoginCookieOk(LoginCookie cookie) {
                mLoginCookie = cookie;
            }

            @Override
            public void onQueryLoginCookieError(String errorMsg) {

            }
        });
    }

    public void addAccountInfoChangedListener(OnAccountInfoChanged listener) {
        mListeners.add(listener);
    }

    public void removeAccountInfoChangedListener(OnAccountInfoChanged listener) {
        mListeners.remove(listener);
    }

    public LoginAccountInfo getAccountInfo() {
        return mAccountInfo;
    }

    public LoginCookie getLoginCookie() {
        return mLoginCookie;
    }

    public void setAccountInfo(LoginAccountInfo loginAccountInfo) {
        // Listeners are not notified here. Notification only happens through the account-change
        // broadcast.
        mAccountInfo = loginAccountInfo;
    }

    private void notifyListeners() {
        for (OnAccountInfoChanged change : mListeners) {
            change.onAccountInfoChanged();
        }
    }

    private String concatCookiePatch(LoginAccountInfo accountInfo) {
        StringBuilder sb = new StringBuilder();
        if(!TextUtils.isEmpty(accountInfo.mAccountLoginToken)) {
            sb.append(String.format("%s=%s;", new Object[]{"token", accountInfo.mAccountLoginToken}));
        }
        return sb.toString();
    }

    @Override
    public void addAccountListener(AccountListener accountListener) {

    }

    @Override
    public void removeAccountListener(AccountListener accountListener) {

    }

    /**
     * Only non-empty values are added. (null, "t1") gives {token=t1}, and two empty values give an
     * empty map.
     */
    public Map<String, String> loginCookie(String userId, String token) {
        Map<String, String> cookies = new HashMap<>();
        if (!TextUtils.isEmpty(userId)) {
            cookies.put("user_id", userId);
        }
        if (!TextUtils.isEmpty(token)) {
            cookies.put("token", token);
        }
        return cookies;
    }

    public boolean isLogin() {
        // True as soon as any info is cached. isEmptyAccount is not consulted.
        return getAccountInfo() != null;
    }

    public AccountType getAccountType() {
        // Returns NONE when nothing is cached. Otherwise it indexes AccountType.values() by
        // mAccountType, as the BaseAccount view does.
        return getAccountInfo() == null ? AccountType.NONE :
                AccountType.values()[getAccountInfo().mAccountType];
    }

    public interface OnAccountInfoChanged {
        void onAccountInfoChanged();
    }

    private class AccountStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (TextUtils.equals(action, ACCOUNT_CHANGE_ACTION)) {
                // queryUserAccount caches a successful result before this listener runs, so
                // notified listeners see the new info. An error also notifies, so observers
                // refresh in both cases.
                queryUserAccount(null, false, new QueryAccountListener() {
                    @Override
                    public void onQueryAccountOk(LoginAccountInfo loginAccountInfo) {
                        notifyListeners();
                    }

                    @Override
                    public void onQueryAccountError(String errorMsg) {
                        notifyListeners();
                    }
                });
            }
        }
    }

}
