package com.evlerio.reader.domain.account;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.evlerio.core.sys.MainThread;
import com.evlerio.reader.DkApp;
import com.evlerio.reader.abk.QingtingToken;
import com.evlerio.reader.common.misdk.MiSdkManager;
import com.evlerio.reader.common.misdk.MiSdkUtils;
import com.evlerio.reader.common.webservices.WebQueryResult;
import com.evlerio.reader.common.webservices.WebSession;
import com.evlerio.reader.domain.account.login.LoginSessionConfig;
import com.evlerio.reader.domain.account.webservice.MiPassportService;
import com.evlerio.reader.domain.social.user.UserInfo;
import com.evlerio.readercore.R;
import com.xiaomi.micloudsdk.request.Request;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A Xiaomi account. A login first leaves the new user, token and profile as unmerged data; the
 * account takes them over in notifyMergedOk, once the login (and the merge of the anonymous data)
 * succeeded, and keeps them in the account and token databases.
 */
public class MiAccount extends UserAccount {
    /**
     * Fixed row of the Mi account in both databases.
     */
    static final long MI_ACCOUNT_ID = 1L;

    public interface AccountActionListener {
        void onOk();

        void onFailed(int errorStringId, String errorMessage);
    }

    private String mLoginName = "";
    private String mLoginToken = "";
    private boolean mIsSystemMiAccount = false;
    private MiAccountDetail mAccountDetail = new MiAccountDetail("");
    private QingtingToken mQingtingToken = null;

    private UnmergedData<MiAccountDetail> mUnmergedData = null;
    private boolean mUnmergedIsSystem = false;

    private MiAccount(AccountContext accountContext) {
        super(accountContext);
    }

    @Override
    protected void initFromDatabase() {
        Cursor c = null;
        try {
            c = mAccountDb.rawQuery("SELECT login_name, detail FROM accounts WHERE account_id = ?",
                    new String[]{String.valueOf(MI_ACCOUNT_ID)});
            if (!c.moveToFirst()) {
                return;
            }
            String name = c.getString(0);
            String detail = c.getString(1);
            c.close();
            c = mTokenDb.rawQuery("SELECT tokens FROM tokens WHERE account_id = ?",
                    new String[]{String.valueOf(MI_ACCOUNT_ID)});
            if (!c.moveToFirst()) {
                return;
            }
            String encrypted = c.getString(0);
            String plain;
            try {
                plain = decrypt(encrypted);
            } catch (Throwable t) {
                plain = decryptByOldKey(encrypted);
            }
            if (TextUtils.isEmpty(plain)) {
                return;
            }
            setupAccount(name, plain, detail);
        } catch (Throwable t) {
            // an unreadable store leaves the account empty
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * Fills the account from its stored row: the login name, the token JSON and the detail JSON.
     */
    @Override
    protected void setupAccount(String name, String tokens, String detail) {
        try {
            JSONObject tokenJson = new JSONObject(tokens);
            mLoginName = name == null ? "" : name;
            mLoginToken = tokenJson.optString("token");
            mIsSystemMiAccount = tokenJson.optBoolean("system");
            mQingtingToken = QingtingToken.valueOf(tokenJson.optString("qingting"));
            mAccountDetail = MiAccountDetail.fromJson(mLoginName,
                    TextUtils.isEmpty(detail) ? null : new JSONObject(detail));
        } catch (Throwable t) {
            mLoginName = "";
            mLoginToken = "";
        }
    }

    @Override
    protected String getTokens() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("token", mLoginToken);
        json.put("system", mIsSystemMiAccount);
        json.put("qingting", mQingtingToken == null ? "" : mQingtingToken.toString());
        return json.toString();
    }

    private void saveToDatabase() {
        try {
            mAccountDb.beginTransaction();
            try {
                ContentValues values = new ContentValues();
                values.put("account_id", MI_ACCOUNT_ID);
                values.put("account_type", AccountType.XIAO_MI.name());
                values.put("login_name", mLoginName);
                values.put("detail", mAccountDetail.toJson().toString());
                mAccountDb.insertWithOnConflict("accounts", null, values, SQLiteDatabase.CONFLICT_REPLACE);
                mAccountDb.setTransactionSuccessful();
            } finally {
                mAccountDb.endTransaction();
            }
            mTokenDb.beginTransaction();
            try {
                ContentValues values = new ContentValues();
                values.put("account_id", MI_ACCOUNT_ID);
                values.put("tokens", encrypt(getTokens()));
                mTokenDb.insertWithOnConflict("tokens", null, values, SQLiteDatabase.CONFLICT_REPLACE);
                mTokenDb.setTransactionSuccessful();
            } finally {
                mTokenDb.endTransaction();
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    private void clearDatabase() {
        try {
            mAccountDb.delete("accounts", "account_id = ?", new String[]{String.valueOf(MI_ACCOUNT_ID)});
            mTokenDb.delete("tokens", "account_id = ?", new String[]{String.valueOf(MI_ACCOUNT_ID)});
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    // ---- login ----

    /**
     * Keeps what a login brought until the login ends well (notifyMergedOk) or fails
     * (clearUnmergedData).
     */
    public void setUnmergedData(String name, String token, MiAccountDetail detail, boolean systemAccount) {
        mUnmergedData = new UnmergedData<>(name, token, detail);
        mUnmergedIsSystem = systemAccount;
    }

    @Override
    public UnmergedData getUnmergedAccount() {
        return mUnmergedData;
    }

    @Override
    public void notifyMergedOk() {
        UnmergedData<MiAccountDetail> data = mUnmergedData;
        if (data == null) {
            return;
        }
        mLoginName = data.getName();
        mLoginToken = data.getToken();
        mAccountDetail = data.getAccountDetail() != null ? data.getAccountDetail() : new MiAccountDetail(mLoginName);
        mIsSystemMiAccount = mUnmergedIsSystem;
        saveToDatabase();
        mAccountContext.loginOk(this);
    }

    @Override
    public void clearUnmergedData() {
        mUnmergedData = null;
        mUnmergedIsSystem = false;
    }

    public boolean isSystemMiAccount() {
        return mIsSystemMiAccount;
    }

    // ---- identity ----

    @Override
    public AccountType getAccountType() {
        return AccountType.XIAO_MI;
    }

    @Override
    public long getAccountId() {
        return MI_ACCOUNT_ID;
    }

    @Override
    public String getAccountUuid() {
        return mLoginName;
    }

    @Override
    public String getLoginName() {
        return mLoginName;
    }

    @Override
    public String getLoginToken() {
        return mLoginToken;
    }

    @Override
    public MiAccountDetail getAccountDetail() {
        return mAccountDetail;
    }

    @Override
    public UserInfo getUserInfo() {
        return mAccountDetail.mUserInfo;
    }

    @Override
    public Map<String, String> getLoginCookie() {
        return loginCookie(mLoginName, mLoginToken);
    }

    @Override
    public Map<String, String> getJsLoginCookie() {
        return loginCookie(mLoginName, mLoginToken);
    }

    @Override
    public boolean isEmpty() {
        return TextUtils.isEmpty(mLoginName) || TextUtils.isEmpty(mLoginToken);
    }

    @Override
    public void saveAccountChanges() {
        if (!isEmpty()) {
            saveToDatabase();
        }
    }

    public void updateNickname(String nickname) {
        mAccountDetail.mUserInfo.mUser.mNickName = nickname;
        saveAccountChanges();
        mAccountContext.detailChanged(this);
    }

    @Override
    public QingtingToken getQingtingToken() {
        return mQingtingToken;
    }

    @Override
    public void setQingtingToken(QingtingToken qingtingToken) {
        mQingtingToken = qingtingToken;
        saveAccountChanges();
    }

    @Override
    public void changeSignature(Context activityContext, final String newSignature, final AccountActionListener listener) {
        if (isEmpty()) {
            if (listener != null) {
                listener.onFailed(R.string.general__shared__network_error, "");
            }
            return;
        }
        mAccountDetail.mUserInfo.mUserSummary.mSignature = newSignature;
        saveAccountChanges();
        mAccountContext.detailChanged(this);
        if (listener != null) {
            listener.onOk();
        }
    }

    @Override
    public void refreshAccountDetail(Activity activity, final RefreshAccountDetailListener listener) {
        if (isEmpty()) {
            if (listener != null) {
                listener.onRefreshAccountDetailError(this, "");
            }
            return;
        }
        final MiSdkManager miSdkManager = MiSdkUtils.getMiSdkManager(DkApp.get(), true);
        miSdkManager.getXiaomiAccount(new MiSdkManager.OnAccountGet() {
            @Override
            public void onAccountGet(final android.accounts.Account account) {
                if (account == null || !TextUtils.equals(account.name, mLoginName)) {
                    if (listener != null) {
                        listener.onRefreshAccountDetailError(MiAccount.this, "");
                    }
                    return;
                }
                new WebSession(LoginSessionConfig.VALUE) {
                    private WebQueryResult<MiAccountDetail> mResult;

                    @Override
                    protected void onSessionTry() throws Exception {
                        mResult = new MiPassportService(this).queryAccountProfile(account);
                    }

                    @Override
                    protected void onSessionSucceeded() {
                        if (mResult != null && mResult.mStatusCode == MiPassportService.OK && mResult.mValue != null) {
                            mResult.mValue.mMiPassToken = mAccountDetail.mMiPassToken;
                            if (mResult.mValue.mUserInfo.mUserSummary == null) {
                                mResult.mValue.mUserInfo.mUserSummary = mAccountDetail.mUserInfo.mUserSummary;
                            }
                            mAccountDetail = mResult.mValue;
                            saveAccountChanges();
                            mAccountContext.detailChanged(MiAccount.this);
                            if (listener != null) {
                                listener.onRefreshAccountDetailOk(MiAccount.this);
                            }
                        } else if (listener != null) {
                            listener.onRefreshAccountDetailError(MiAccount.this, mResult == null ? "" : mResult.mStatusMessage);
                        }
                    }

                    @Override
                    protected void onSessionFailed() {
                        if (listener != null) {
                            listener.onRefreshAccountDetailError(MiAccount.this,
                                    mAccountContext.getString(R.string.general__shared__network_error));
                        }
                    }
                }.open();
            }
        });
    }

    @Override
    public void logoff(final LogoffListener listener) {
        MiSdkUtils.getMiSdkManager(DkApp.get(), true).removeAllAccounts(new Runnable() {
            @Override
            public void run() {
                MainThread.run(new Runnable() {
                    @Override
                    public void run() {
                        mLoginName = "";
                        mLoginToken = "";
                        mIsSystemMiAccount = false;
                        mQingtingToken = null;
                        mAccountDetail = new MiAccountDetail("");
                        clearUnmergedData();
                        clearDatabase();
                        mAccountContext.logoffOk(MiAccount.this);
                        if (listener != null) {
                            listener.onLogoffOk(MiAccount.this);
                        }
                    }
                });
            }
        });
    }

    /**
     * This account keeps no MiCloud request environment; the cloud tasks ask the SDK for their
     * token themselves.
     */
    @Override
    public Request.RequestEnv getMiCloudRequestEnv() {
        return null;
    }

    @Override
    public boolean notes() {
        return true;
    }

    @Override
    public boolean shoppingCart() {
        return true;
    }

    @Override
    public boolean cloudBookshelf() {
        return true;
    }

    @Override
    public boolean wish() {
        return true;
    }

    @Override
    public boolean bookList() {
        return true;
    }

    @Override
    public boolean statistics() {
        return true;
    }

    public static class Factory implements AccountFactory<MiAccount> {
        @Override
        public MiAccount build(AccountContext accountContext) {
            return new MiAccount(accountContext);
        }
    }
}
