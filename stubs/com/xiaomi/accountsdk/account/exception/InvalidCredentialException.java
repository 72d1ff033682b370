// Stand-in for the Xiaomi account SDK: thrown for a wrong user name or password.
package com.xiaomi.accountsdk.account.exception;

public class InvalidCredentialException extends Exception {
    private final String mCaptchaUrl;

    public InvalidCredentialException(String message) {
        this(message, null);
    }

    public InvalidCredentialException(String message, String captchaUrl) {
        super(message);
        mCaptchaUrl = captchaUrl;
    }

    public String getCaptchaUrl() {
        return mCaptchaUrl;
    }
}
