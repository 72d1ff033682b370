// Stand-in for the Xiaomi account SDK: thrown for a wrong user name or password.
package com.xiaomi.accountsdk.account.exception;

public class InvalidCredentialException extends Exception {
    private final String mCaptchaUrl;
    private final boolean mHasPwd;

    public InvalidCredentialException(String message) {
        this(message, null, true);
    }

    public InvalidCredentialException(String message, String captchaUrl, boolean hasPwd) {
        super(message);
        mCaptchaUrl = captchaUrl;
        mHasPwd = hasPwd;
    }

    /**
     * False when the account has no password at all (it signs in by SMS only).
     */
    public boolean getHasPwd() {
        return mHasPwd;
    }

    public String getCaptchaUrl() {
        return mCaptchaUrl;
    }
}
