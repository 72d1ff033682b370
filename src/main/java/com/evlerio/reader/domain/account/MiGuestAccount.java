package com.evlerio.reader.domain.account;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.evlerio.core.sys.MainThread;
import com.evlerio.reader.abk.QingtingToken;
import com.evlerio.reader.common.webservices.WebQueryResult;
import com.evlerio.reader.common.webservices.WebSession;
import com.evlerio.reader.domain.account.login.LoginSessionConfig;
import com.evlerio.reader.domain.account.webservice.MiGuestAccountService;
import com.evlerio.reader.domain.social.user.UserInfo;
import com.evlerio.readercore.R;
import com.norlatix.common.account.ExtendedAuthToken;
import com.xiaomi.micloudsdk.request.Request;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A guest account signed in through WeChat. Like MiAccount, a login first leaves its result as
 * unmerged data, which the account takes over in notifyMergedOk.
 */
public class MiGuestAccount extends UserAccount {
    static final long MI_GUEST_ACCOUNT_ID = 2L;

    private String mLoginName = "";
    private String mLoginToken = "";
    private MiGuestAccountDetail mAccountDetail = new MiGuestAccountDetail("");
    private QingtingToken mQingtingToken = null;
    private UnmergedData<MiGuestAccountDetail> mUnmergedData = null;

    /**
     * The cloud-storage token; null until refreshMiCloudToken fetched one.
     */
    public volatile ExtendedAuthToken mMiCloudToken = null;

    private MiGuestAccount(AccountContext accountContext) {
        super(accountContext);
    }

    @Override
    protected void initFromDatabase() {
        Cursor c = null;
        try {
            c = mAccountDb.rawQuery("SELECT login_name, detail FROM accounts WHERE account_id = ?",
                    new String[]{String.valueOf(MI_GUEST_ACCOUNT_ID)});
            if (!c.moveToFirst()) {
                return;
            }
            String name = c.getString(0);
            String detail = c.getString(1);
            c.close();
            c = mTokenDb.rawQuery("SELECT tokens FROM tokens WHERE account_id = ?",
                    new String[]{String.valueOf(MI_GUEST_ACCOUNT_ID)});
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
            if (!TextUtils.isEmpty(plain)) {
                setupAccount(name, plain, detail);
            }
        } catch (Throwable t) {
            // an unreadable store leaves the account empty
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    @Override
    protected void setupAccount(String name, String tokens, String detail) {
        try {
            JSONObject tokenJson = new JSONObject(tokens);
            mLoginName = name == null ? "" : name;
            mLoginToken = tokenJson.optString("token");
            mQingtingToken = QingtingToken.valueOf(tokenJson.optString("qingting"));
            mAccountDetail = MiGuestAccountDetail.fromJson(mLoginName,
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
        json.put("qingting", mQingtingToken == null ? "" : mQingtingToken.toString());
        return json.toString();
    }

    private void saveToDatabase() {
        try {
            mAccountDb.beginTransaction();
            try {
                ContentValues values = new ContentValues();
                values.put("account_id", MI_GUEST_ACCOUNT_ID);
                values.put("account_type", AccountType.XIAOMI_GUEST.name());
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
                values.put("account_id", MI_GUEST_ACCOUNT_ID);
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
            mAccountDb.delete("accounts", "account_id = ?", new String[]{String.valueOf(MI_GUEST_ACCOUNT_ID)});
            mTokenDb.delete("tokens", "account_id = ?", new String[]{String.valueOf(MI_GUEST_ACCOUNT_ID)});
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    // ---- login ----

    public void setUnmergedData(String name, String token, MiGuestAccountDetail detail) {
        mUnmergedData = new UnmergedData<>(name, token, detail);
    }

    @Override
    public UnmergedData getUnmergedAccount() {
        return mUnmergedData;
    }

    @Override
    public void notifyMergedOk() {
        UnmergedData<MiGuestAccountDetail> data = mUnmergedData;
        if (data == null) {
            return;
        }
        mLoginName = data.getName();
        mLoginToken = data.getToken();
        mAccountDetail = data.getAccountDetail() != null ? data.getAccountDetail() : new MiGuestAccountDetail(mLoginName);
        mMiCloudToken = null;
        saveToDatabase();
        mAccountContext.loginOk(this);
    }

    @Override
    public void clearUnmergedData() {
        mUnmergedData = null;
    }

    /**
     * Fetches a fresh cloud-storage token from the web API; blocks, so call it off the main thread.
     * When none can be had, mMiCloudToken is left null.
     */
    public void refreshMiCloudToken() {
        mMiCloudToken = null;
        if (isEmpty()) {
            return;
        }
        WebSession session = new WebSession(LoginSessionConfig.VALUE) {
            @Override
            protected void onSessionTry() {
            }

            @Override
            protected void onSessionSucceeded() {
            }

            @Override
            protected void onSessionFailed() {
            }
        };
        try {
            WebQueryResult<String[]> result = new MiGuestAccountService(session, this).queryMiCloudToken();
            if (result.mStatusCode == 0 && result.mValue != null) {
                mMiCloudToken = ExtendedAuthToken.build(result.mValue[0], result.mValue[1]);
            }
        } catch (Exception e) {
            mMiCloudToken = null;
        }
    }

    // ---- identity ----

    @Override
    public AccountType getAccountType() {
        return AccountType.XIAOMI_GUEST;
    }

    @Override
    public long getAccountId() {
        return MI_GUEST_ACCOUNT_ID;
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
    public MiGuestAccountDetail getAccountDetail() {
        return mAccountDetail;
    }

    @Override
    public UserInfo getUserInfo() {
        return mAccountDetail.getUserInfo();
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
    public void changeSignature(Context activityContext, String newSignature, MiAccount.AccountActionListener listener) {
        if (isEmpty()) {
            if (listener != null) {
                listener.onFailed(R.string.general__shared__network_error, "");
            }
            return;
        }
        mAccountDetail.getUserInfo().mUserSummary.mSignature = newSignature;
        saveAccountChanges();
        mAccountContext.detailChanged(this);
        if (listener != null) {
            listener.onOk();
        }
    }

    /**
     * The guest's profile comes with its login; there is nothing newer to fetch.
     */
    @Override
    public void refreshAccountDetail(Activity activity, RefreshAccountDetailListener listener) {
        if (listener == null) {
            return;
        }
        if (isEmpty()) {
            listener.onRefreshAccountDetailError(this, "");
        } else {
            listener.onRefreshAccountDetailOk(this);
        }
    }

    @Override
    public void logoff(final LogoffListener listener) {
        MainThread.run(new Runnable() {
            @Override
            public void run() {
                mLoginName = "";
                mLoginToken = "";
                mQingtingToken = null;
                mMiCloudToken = null;
                mAccountDetail = new MiGuestAccountDetail("");
                clearUnmergedData();
                clearDatabase();
                mAccountContext.logoffOk(MiGuestAccount.this);
                if (listener != null) {
                    listener.onLogoffOk(MiGuestAccount.this);
                }
            }
        });
    }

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

    public static class Factory implements AccountFactory<MiGuestAccount> {
        @Override
        public MiGuestAccount build(AccountContext accountContext) {
            return new MiGuestAccount(accountContext);
        }
    }
}
