// Stand-in for the Xiaomi passport SDK: the account store. It keeps the one signed-in Xiaomi
// account (user id, pass token, service tokens) in the app's preferences; there is no system
// account on this host, so only the local store is used.
package com.xiaomi.passport.accountmanager;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.xiaomi.accountsdk.account.XMPassportSettings;
import com.xiaomi.accountsdk.account.data.AccountInfo;
import com.xiaomi.accountsdk.futureservice.MiAccountManagerFuture;
import com.xiaomi.passport.servicetoken.data.XmAccountVisibility;

import java.io.IOException;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

public class MiAccountManager {
    public static final String ACCOUNT_TYPE = "com.xiaomi";
    private static final String PREFS = "xiaomi_passport_standin";
    private static MiAccountManager sInstance;

    private final Context mContext;
    private final SharedPreferences mPrefs;
    private boolean mUseSystem = false;

    private MiAccountManager(Context context) {
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        mPrefs = mContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        XMPassportSettings.setApplicationContext(mContext);
    }

    public static synchronized MiAccountManager get(Context context) {
        if (sInstance == null) {
            sInstance = new MiAccountManager(context);
        }
        return sInstance;
    }

    /**
     * The instance made by get(); null before.
     */
    public static synchronized MiAccountManager peek() {
        return sInstance;
    }

    // ---- system or local store ----

    public boolean canUseSystem() {
        return false;
    }

    public synchronized boolean isUseSystem() {
        return mUseSystem;
    }

    public synchronized boolean isUseLocal() {
        return !mUseSystem;
    }

    public synchronized void setUseSystem() {
        mUseSystem = true;
    }

    public synchronized void setUseLocal() {
        mUseSystem = false;
    }

    // ---- accounts ----

    public synchronized Account[] getAccounts() {
        String name = mPrefs.getString("user_id", "");
        if (TextUtils.isEmpty(name)) {
            return new Account[0];
        }
        return new Account[]{new Account(name, ACCOUNT_TYPE)};
    }

    public synchronized Account[] getAccountsByType(String type) {
        if (!TextUtils.equals(type, ACCOUNT_TYPE)) {
            return new Account[0];
        }
        return getAccounts();
    }

    public synchronized Account getXiaomiAccount() {
        Account[] accounts = getAccounts();
        return accounts.length > 0 ? accounts[0] : null;
    }

    /**
     * Stores the account a sign-in produced, replacing any other.
     */
    public synchronized void addOrUpdateAccount(AccountInfo info) {
        SharedPreferences.Editor editor = mPrefs.edit();
        if (!TextUtils.equals(mPrefs.getString("user_id", ""), info.userId)) {
            editor.clear();
        }
        editor.putString("user_id", info.userId);
        if (!TextUtils.isEmpty(info.passToken)) {
            editor.putString("passToken", info.passToken);
        }
        if (!TextUtils.isEmpty(info.serviceId) && !TextUtils.isEmpty(info.serviceToken)) {
            editor.putString("token_" + info.serviceId, info.serviceToken);
        }
        editor.apply();
    }

    public synchronized String getUserData(Account account, String key) {
        if (account == null || !TextUtils.equals(account.name, mPrefs.getString("user_id", ""))) {
            return null;
        }
        if ("passToken".equals(key)) {
            return mPrefs.getString("passToken", null);
        }
        return mPrefs.getString("data_" + key, null);
    }

    public synchronized void setUserData(Account account, String key, String value) {
        if (account != null && TextUtils.equals(account.name, mPrefs.getString("user_id", ""))) {
            mPrefs.edit().putString("data_" + key, value).apply();
        }
    }

    /**
     * A null password signs the account out of its services: its tokens are dropped.
     */
    public synchronized void setPassword(Account account, String password) {
        if (account == null || password != null) {
            return;
        }
        SharedPreferences.Editor editor = mPrefs.edit();
        for (String key : mPrefs.getAll().keySet()) {
            if (key.startsWith("token_") || key.equals("passToken")) {
                editor.remove(key);
            }
        }
        editor.apply();
    }

    public AccountManagerFuture<Boolean> removeAccount(Account account, AccountManagerCallback<Boolean> callback, Handler handler) {
        boolean removed;
        synchronized (this) {
            removed = account != null && TextUtils.equals(account.name, mPrefs.getString("user_id", ""));
            if (removed) {
                mPrefs.edit().clear().apply();
            }
        }
        return finish(Result.of(removed), callback, handler);
    }

    public synchronized void invalidateAuthToken(String accountType, String authToken) {
        if (authToken == null) {
            return;
        }
        SharedPreferences.Editor editor = mPrefs.edit();
        for (String key : mPrefs.getAll().keySet()) {
            if (key.startsWith("token_") && authToken.equals(mPrefs.getString(key, null))) {
                editor.remove(key);
            }
        }
        editor.apply();
    }

    /**
     * The service token of the account; with a pass token a new one is issued when none is kept.
     */
    public synchronized String blockingGetAuthToken(Account account, String authTokenType, boolean notifyAuthFailure)
            throws OperationCanceledException, IOException, AuthenticatorException {
        if (account == null || !TextUtils.equals(account.name, mPrefs.getString("user_id", ""))) {
            throw new AuthenticatorException("no such account");
        }
        String token = mPrefs.getString("token_" + authTokenType, null);
        if (TextUtils.isEmpty(token)) {
            if (TextUtils.isEmpty(mPrefs.getString("passToken", null))) {
                throw new AuthenticatorException("signed out");
            }
            token = newServiceToken(account.name);
            mPrefs.edit().putString("token_" + authTokenType, token).apply();
        }
        return token;
    }

    public AccountManagerFuture<Bundle> getAuthToken(Account account, String authTokenType, Bundle options, Activity activity,
                                                     AccountManagerCallback<Bundle> callback, Handler handler) {
        Result<Bundle> result;
        try {
            String token = blockingGetAuthToken(account, authTokenType, false);
            Bundle bundle = new Bundle();
            bundle.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
            bundle.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
            bundle.putString(AccountManager.KEY_AUTHTOKEN, token);
            result = Result.of(bundle);
        } catch (Exception e) {
            result = Result.failed(e);
        }
        return finish(result, callback, handler);
    }

    /**
     * There is no add-account screen on this host: the request ends cancelled.
     */
    public AccountManagerFuture<Bundle> addAccount(String accountType, String authTokenType, String[] requiredFeatures,
                                                   Bundle options, Activity activity, AccountManagerCallback<Bundle> callback,
                                                   Handler handler) {
        return finish(Result.<Bundle>failed(new OperationCanceledException("no account screen")), callback, handler);
    }

    public MiAccountManagerFuture<XmAccountVisibility> canAccessAccount(Context context) {
        final Account account = getXiaomiAccount();
        final XmAccountVisibility visibility = account == null
                ? new XmAccountVisibility(XmAccountVisibility.ErrorCode.ERROR_NO_ACCOUNT, false, null)
                : new XmAccountVisibility(XmAccountVisibility.ErrorCode.ERROR_NONE, true, account);
        return new MiAccountManagerFuture<XmAccountVisibility>() {
            @Override
            public XmAccountVisibility get() {
                return visibility;
            }
        };
    }

    public static String newServiceToken(String userId) {
        return userId + ":" + UUID.randomUUID().toString().replace("-", "");
    }

    public static String newPassToken() {
        return "pt-" + UUID.randomUUID().toString().replace("-", "");
    }

    // ---- futures ----

    private static <T> AccountManagerFuture<T> finish(final Result<T> result, final AccountManagerCallback<T> callback, Handler handler) {
        if (callback != null) {
            Handler h = handler != null ? handler : new Handler(Looper.getMainLooper());
            h.post(new Runnable() {
                @Override
                public void run() {
                    callback.run(result);
                }
            });
        }
        return result;
    }

    private static class Result<T> implements AccountManagerFuture<T> {
        private final T mValue;
        private final Exception mError;

        private Result(T value, Exception error) {
            mValue = value;
            mError = error;
        }

        static <T> Result<T> of(T value) {
            return new Result<>(value, null);
        }

        static <T> Result<T> failed(Exception error) {
            return new Result<>(null, error);
        }

        @Override
        public boolean cancel(boolean mayInterruptIfRunning) {
            return false;
        }

        @Override
        public boolean isCancelled() {
            return false;
        }

        @Override
        public boolean isDone() {
            return true;
        }

        @Override
        public T getResult() throws OperationCanceledException, IOException, AuthenticatorException {
            if (mError instanceof OperationCanceledException) {
                throw (OperationCanceledException) mError;
            }
            if (mError instanceof IOException) {
                throw (IOException) mError;
            }
            if (mError instanceof AuthenticatorException) {
                throw (AuthenticatorException) mError;
            }
            if (mError != null) {
                throw new AuthenticatorException(mError);
            }
            return mValue;
        }

        @Override
        public T getResult(long timeout, TimeUnit unit) throws OperationCanceledException, IOException, AuthenticatorException {
            return getResult();
        }
    }
}
