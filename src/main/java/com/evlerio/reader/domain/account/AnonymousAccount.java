/*
 * Anonymous account identified by a device hash instead of a login token. On init it reads the
 * encrypted hash from a fixed account_id row of the token database and decrypts it, falling back
 * to an older key. The stored anonymous-account state then decides whether to adopt the hash, drop
 * it, or hold it as pending while the server is asked. Otherwise getAccountUuid falls back to the
 * reader device id; the pending value stops that fallback from overwriting the stored row until
 * the server check ends. Feature flags report false and the login-token methods return null.
 */
package com.evlerio.reader.domain.account;

import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.evlerio.core.app.ManagedApp;
import com.evlerio.core.sys.DigestUtils;
import com.evlerio.reader.BaseEnv;
import com.evlerio.reader.ReaderEnv;
import com.evlerio.reader.common.webservices.WebQueryResult;
import com.evlerio.reader.common.webservices.WebSession;
import com.evlerio.reader.domain.account.login.LoginSessionConfig;
import com.evlerio.reader.ui.account.AnonymousService;
import com.xiaomi.micloudsdk.request.Request;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.json.JSONException;

public class AnonymousAccount extends Account {

    public static class AnonymousAccountState {
        public static final int UNKNOWN = -1;
        public static final int NO_PROPERTY = 0;
        public static final int SAFE_OR_HAS_PROPERTY = 1;
    }

    /**
     * The account_id under which the encrypted device hash is stored; read in initFromDatabase and
     * written by saveDeviceHash.
     */
    private static final long ANONYMOUS_ID_IN_TOKEN_DB = -2L;
    private String mDeviceHash = null;//设备id的Hash值
    /**
     * Holds the stored hash while the server state check runs; while it is non-null,
     * getAccountUuid does not save. Volatile so the reset in the session callbacks is seen by any
     * thread calling getAccountUuid.
     */
    private volatile String mPendingDeviceHash = null;
    private final Set<String> mDeviceIdSet = new HashSet();//设备id的set集合

    private AnonymousAccount(AccountContext accountContext) {
        super(accountContext);
    }

    @Override
    protected void initFromDatabase() {
        Cursor c = null;
        try {
            String sql = String.format("SELECT * FROM %1$s WHERE %2$s IS '%3$s'", "tokens", "account_id", ANONYMOUS_ID_IN_TOKEN_DB);
            c = mTokenDb.rawQuery(sql, null);//执行查询操作
            // Only the last matching row is used.
            if (c.moveToLast()) {
                String encryptedDeviceHash = c.getString(c.getColumnIndex("tokens"));
                String deviceHash = "";
                try {
                    deviceHash = decrypt(encryptedDeviceHash);//使用新key解密
                } catch (Throwable e) {}

                // A failed new-key decrypt leaves "", which fails the 32-hex check and so triggers
                // old-key decryption; that result is then stored again through encrypt.
                if (!isValidHash(deviceHash)) {//如果解密失败，再使用旧key解密
                    deviceHash = decryptByOldKey(encryptedDeviceHash);
                    saveDeviceHash(deviceHash);
                }

                // With NO_PROPERTY the hash is dropped, so getAccountUuid later falls back to the
                // reader device id and writes that over the row.
                if (!TextUtils.isEmpty(deviceHash)) {
                    int state = checkAnonymousAccountState();//检测匿名账号状态
                    if (state == AnonymousAccountState.SAFE_OR_HAS_PROPERTY) {
                        mDeviceHash = deviceHash;
                    } else if (state == AnonymousAccountState.UNKNOWN) {
                        mPendingDeviceHash = deviceHash;
                        requestAnonymousAccountState(deviceHash);//用来请求用户的匿名状态
                    }
                }
            }
        } catch (Throwable t) {
            // ignored
        } finally {
            if (c != null) c.close();
        }
    }

    @Override
    public String getAccountUuid() {
        // Lazily falls back to the reader device id and persists it unless a stored hash is still
        // being checked. This runs again after clearAccount, which sets "".
        if (TextUtils.isEmpty(mDeviceHash)) {
            String imei = BaseEnv.get().getReaderDeviceId(ManagedApp.get());
            mDeviceHash = imei;
            if (mPendingDeviceHash == null) {
                saveDeviceHash(mDeviceHash);
            }
        }
        return mDeviceHash;
    }

    private boolean isValidHash(String hash) {
        // Exactly 32 hexadecimal characters, e.g. an MD5 hex digest; an empty string fails.
        return Pattern.matches("[a-fA-F0-9]{32,32}", hash);
    }

    /**
     * Fills the set once with the MD5 of the device id and returns the set itself, not a copy. If
     * the device id is empty, the set stays empty and the fill is retried on the next call.
     * Synchronized so the check-and-fill does not race on the HashSet.
     */
    public synchronized Set<String> getDeviceIdSet() {
        if (this.mDeviceIdSet.size() > 0) {
            return this.mDeviceIdSet;
        } else {
            String hdsn = BaseEnv.get().getDeviceId();
            if (!TextUtils.isEmpty(hdsn)) {
                this.mDeviceIdSet.add(DigestUtils.sum(hdsn, "md5"));
            }
            return this.mDeviceIdSet;
        }
    }

    @Override
    public String getLoginName() {
        return getAccountUuid();
    }

    @Override
    public AccountType getAccountType() {
        return AccountType.ANONYMOUS;
    }

    @Override
    public AccountDetail getAccountDetail() {
        return new AccountDetail() {

            @Override
            public String getAliasName() {
                String imeiMd5 = AccountManager.get().getImeiMd5();
                // The alias is the first 10 characters of the IMEI MD5; it is null when that value
                // is empty or shorter than 10.
                if (!TextUtils.isEmpty(imeiMd5) && imeiMd5.length() >= 10) {
                    return imeiMd5.substring(0, 10);
                }
                return null;
            }

            @Override
            public String getSignature() {
                return "";
            }
        };
    }

    @Override
    public void refreshAccountDetail(Activity activity, RefreshAccountDetailListener listener) {

    }

    @Override
    protected void setupAccount(String deviceHash, String deviceHashWhenEncrypt, String tokensInfo) {

    }

    @Override
    public String getLoginToken() {
        return null;
    }

    @Override
    public Map<String, String> getLoginCookie() {
        Map<String, String> cookie = new HashMap<String, String>();

        //添加环境参数
        long ts = System.currentTimeMillis() / 1000L;
        // ts is in seconds (e.g. 5999 ms gives 5), and the same value goes into the encrypted hash
        // and into en_ts, so both cookies refer to one moment.
        cookie.put("en_device_hash", AccountManager.get().getEncryptedImeiMd5(ts));
        cookie.put("en_ts", "" + ts);

        return cookie;
    }

    @Override
    public Map<String, String> getJsLoginCookie() {
        return getLoginCookie();
    }

    @Override
    public Request.RequestEnv getMiCloudRequestEnv() {
        return null;
    }

    @Override
    protected String getTokens() throws JSONException {
        return null;
    }

    @Override
    public boolean isEmpty() {
        // getLoginName goes through getAccountUuid, which fills in and may save the device id. So
        // this is true only when both the stored hash and the reader device id are empty.
        if (TextUtils.isEmpty(getLoginName())) { //匿名用户没有loginToken,改用loginName
            return true;
        }
        return false;
    }

    @Override
    public void logoff(LogoffListener listener) {

    }

    @Override
    public boolean statistics() {
        return false;
    }

    @Override
    public boolean shoppingCart() {
        return false;
    }

    @Override
    public boolean wish() {
        return false;
    }

    @Override
    public boolean bookList() {
        return false;
    }

    @Override
    public boolean cloudBookshelf() {
        return false;
    }

    @Override
    public boolean notes() {
        return false;
    }

    /**
     * Besides blanking the hash, this records NO_PROPERTY. When systemNoLessThanQ is true, the
     * next initFromDatabase therefore discards the stored hash.
     */
    public void clearAccount() {
        this.mDeviceHash = "";
        ReaderEnv.get().setAnonymousAccountState(AnonymousAccountState.NO_PROPERTY);
    }

    private void saveDeviceHash(String deviceHash) {
        // An empty hash is never written. Any error is swallowed, and the transaction ends without
        // being marked successful, so nothing is committed.
        if (!TextUtils.isEmpty(deviceHash)) {
            mTokenDb.beginTransaction();
            try {
                ContentValues values = new ContentValues();
                values.put("account_id", ANONYMOUS_ID_IN_TOKEN_DB);
                values.put("tokens", encrypt(deviceHash));
                mTokenDb.insertWithOnConflict("tokens", null, values, SQLiteDatabase.CONFLICT_REPLACE);
                mTokenDb.setTransactionSuccessful();
            } catch (Throwable t) {
                // ignored
            } finally {
                mTokenDb.endTransaction();
            }
        }
    }

    /**
     * Below Q the stored hash is always adopted; otherwise the persisted state decides, and
     * UNKNOWN sends initFromDatabase to the server check.
     */
    private int checkAnonymousAccountState() {
        if (!ReaderEnv.get().systemNoLessThanQ()) {
            return AnonymousAccountState.SAFE_OR_HAS_PROPERTY;
        }
        return ReaderEnv.get().getAnonymousAccountState();
    }

    private void requestAnonymousAccountState(final String deviceHash) {
        // Asks the server whether the stored hash owns property. A non-zero status or a failed
        // session still adopts the hash; only a definite false drops it and records NO_PROPERTY.
        // Every outcome clears mPendingDeviceHash, which lets getAccountUuid save again.
        WebSession session = new WebSession(LoginSessionConfig.VALUE) {
            WebQueryResult<Boolean> result = new WebQueryResult<Boolean>();

            @Override
            protected void onSessionTry() throws Exception {
                result = new AnonymousService(this, deviceHash).checkProperty();
            }

            @Override
            protected void onSessionSucceeded() {
                //联网查看账号是否安全有财产
                if (result.mStatusCode == 0) {
                    if (result.mValue) {
                        mDeviceHash = deviceHash;
                        AccountManager.get().notifyAccountLoginOk(AnonymousAccount.this);
                        ReaderEnv.get().setAnonymousAccountState(AnonymousAccountState.SAFE_OR_HAS_PROPERTY);
                    } else {
                        ReaderEnv.get().setAnonymousAccountState(AnonymousAccountState.NO_PROPERTY);
                        // Writes the current mDeviceHash over the stored row: whatever
                        // getAccountUuid filled in meanwhile, or nothing if it was never called,
                        // since empty values are skipped.
                        saveDeviceHash(mDeviceHash);
                    }
                } else {
                    mDeviceHash = deviceHash;
                    AccountManager.get().notifyAccountLoginOk(AnonymousAccount.this);
                }
                mPendingDeviceHash = null;
            }

            @Override
            protected void onSessionFailed() {
                mDeviceHash = deviceHash;
                AccountManager.get().notifyAccountLoginOk(AnonymousAccount.this);
                mPendingDeviceHash = null;
            }
        };

        session.open();
    }



    /**
     * The constructor is private, so instances come only from this factory, which
     * AccountFactoryRegistry registers.
     */
    public static class Factory implements AccountFactory<AnonymousAccount> {
        @Override
        public AnonymousAccount build(AccountContext accountContext) {
            return new AnonymousAccount(accountContext);
        }
    }
}
