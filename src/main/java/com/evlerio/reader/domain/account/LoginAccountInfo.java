package com.evlerio.reader.domain.account;

import android.text.TextUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * A snapshot of an account taken when a job starts, so the job can tell at its end whether the
 * user is still the same one and send the cookies of the account it started with.
 */
public class LoginAccountInfo {
    public static final LoginAccountInfo Empty = new LoginAccountInfo(null);

    public String mAccountUuid = "";
    public String mAccountLoginName = "";
    public String mAccountLoginToken = "";
    public String mAccountAliasName = "";
    public AccountType mAccountType = AccountType.NONE;
    public Map<String, String> mLoginCookie = Collections.emptyMap();

    /**
     * An empty snapshot: no account (used for requests that need no sign-in).
     */
    public LoginAccountInfo() {
    }

    public LoginAccountInfo(BaseAccount account) {
        if (account == null || account.isEmpty()) {
            mAccountUuid = "";
            mAccountLoginName = "";
            mAccountLoginToken = "";
            mAccountAliasName = "";
            mAccountType = AccountType.NONE;
            mLoginCookie = Collections.emptyMap();
        } else {
            mAccountUuid = nonNull(account.getAccountUuid());
            mAccountLoginName = nonNull(account.getLoginName());
            mAccountLoginToken = nonNull(account.getLoginToken());
            AccountDetail detail = account.getAccountDetail();
            mAccountAliasName = detail == null ? "" : nonNull(detail.getAliasName());
            mAccountType = account.getAccountType();
            Map<String, String> cookie = account.getLoginCookie();
            mLoginCookie = cookie == null ? Collections.<String, String>emptyMap()
                    : Collections.unmodifiableMap(new HashMap<>(cookie));
        }
    }

    private static String nonNull(String s) {
        return s == null ? "" : s;
    }

    public boolean isEmpty() {
        return mAccountType == AccountType.NONE || TextUtils.isEmpty(mAccountUuid);
    }

    /**
     * True for a signed-in Mi or Mi guest account (not the anonymous one).
     */
    public boolean isUserAccount() {
        return !isEmpty() && (mAccountType == AccountType.XIAO_MI || mAccountType == AccountType.XIAOMI_GUEST);
    }

    /**
     * True unless a Mi or Mi guest user is signed in.
     */
    public boolean isMiAccountEmpty() {
        return !isUserAccount();
    }

    public boolean isSameAccount(LoginAccountInfo other) {
        if (other == null) {
            return false;
        }
        return mAccountType == other.mAccountType && TextUtils.equals(mAccountUuid, other.mAccountUuid);
    }

    public Map<String, String> getLoginCookie() {
        return mLoginCookie;
    }
}
