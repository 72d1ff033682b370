package com.evlerio.reader.domain.account;

import android.app.Activity;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Base64;

import com.evlerio.core.database.ManagedDatabase;
import com.evlerio.reader.DkApp;
import com.xiaomi.micloudsdk.request.Request;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;

/**
 * An account of the reader. Each kind is built once by its factory, loads itself from the
 * account and token databases, and reports login, logoff and detail changes through its
 * AccountContext. Tokens are kept encrypted in the token database.
 */
public abstract class Account extends BaseAccount {

    public interface LoginListener {
        void onLoginOk(Account account);

        void onLoginError(Account account, String error);
    }

    public interface QRCodeLoginListener extends LoginListener {
        void onQueryQRCodeOk(Bitmap image);

        void onQueryQRCodeError(int errorCode, String message);
    }

    public interface LogoffListener {
        void onLogoffOk(Account account);

        void onLogoffError(Account account, String error);
    }

    public interface RefreshAccountDetailListener {
        void onRefreshAccountDetailOk(Account account);

        void onRefreshAccountDetailError(Account account, String error);
    }

    protected final AccountContext mAccountContext;
    protected final ManagedDatabase mAccountDb;
    protected final ManagedDatabase mTokenDb;

    protected Account(AccountContext accountContext) {
        mAccountContext = accountContext;
        mAccountDb = accountContext.getAccountDatabase();
        mTokenDb = accountContext.getTokenDatabase();
    }

    /**
     * Loads the stored account; called once by AccountManager right after the factory built it.
     */
    protected abstract void initFromDatabase();

    @Override
    public abstract AccountType getAccountType();

    /**
     * The row id of the account in the databases; -1 when it has none.
     */
    public long getAccountId() {
        return -1;
    }

    @Override
    public abstract String getAccountUuid();

    @Override
    public abstract String getLoginName();

    @Override
    public abstract String getLoginToken();

    /**
     * Fills the account from what a login or the token database gave.
     */
    protected abstract void setupAccount(String first, String second, String third);

    /**
     * The tokens as the JSON text stored (encrypted) in the token database.
     */
    protected abstract String getTokens() throws JSONException;

    @Override
    public abstract AccountDetail getAccountDetail();

    @Override
    public abstract Map<String, String> getLoginCookie();

    public abstract Map<String, String> getJsLoginCookie();

    /**
     * Writes the account's detail back to its store; accounts without a stored detail keep none.
     */
    public void saveAccountChanges() {
    }

    public abstract void refreshAccountDetail(Activity activity, RefreshAccountDetailListener listener);

    public abstract void logoff(LogoffListener listener);

    public abstract Request.RequestEnv getMiCloudRequestEnv();

    @Override
    public abstract boolean isEmpty();

    public abstract boolean notes();

    public abstract boolean shoppingCart();

    public abstract boolean cloudBookshelf();

    public abstract boolean wish();

    public abstract boolean bookList();

    public abstract boolean statistics();

    // ---- token encryption ----

    private static final String KEY_LABEL = "reader-account-tokens-v2:";
    private static final String OLD_KEY_LABEL = "reader-account-tokens-v1:";

    /**
     * Encrypts text for the token database with the current key (AES/CBC, Base64).
     */
    protected String encrypt(String plain) throws Exception {
        if (plain == null) {
            return null;
        }
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        byte[] key = deriveKey(KEY_LABEL);
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(deriveIv(key)));
        return Base64.encodeToString(cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
    }

    /**
     * Decrypts text written by encrypt.
     */
    protected String decrypt(String encrypted) throws Exception {
        return decryptWith(KEY_LABEL, encrypted);
    }

    /**
     * Decrypts text written under the previous key; returns "" when that fails too.
     */
    protected String decryptByOldKey(String encrypted) {
        try {
            return decryptWith(OLD_KEY_LABEL, encrypted);
        } catch (Throwable t) {
            return "";
        }
    }

    private static String decryptWith(String label, String encrypted) throws Exception {
        if (TextUtils.isEmpty(encrypted)) {
            return "";
        }
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        byte[] key = deriveKey(label);
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(deriveIv(key)));
        return new String(cipher.doFinal(Base64.decode(encrypted, Base64.NO_WRAP)), StandardCharsets.UTF_8);
    }

    private static byte[] deriveKey(String label) throws Exception {
        String packageName = DkApp.get() != null ? DkApp.get().getPackageName() : "";
        byte[] digest = MessageDigest.getInstance("SHA-256").digest((label + packageName).getBytes(StandardCharsets.UTF_8));
        byte[] key = new byte[16];
        System.arraycopy(digest, 0, key, 0, 16);
        return key;
    }

    private static byte[] deriveIv(byte[] key) throws Exception {
        byte[] digest = MessageDigest.getInstance("MD5").digest(key);
        return digest;
    }
}
