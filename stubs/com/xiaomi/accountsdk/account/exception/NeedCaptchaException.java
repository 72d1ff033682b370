// Stand-in for the Xiaomi account SDK: thrown when a sign-in needs a captcha first.
package com.xiaomi.accountsdk.account.exception;

public class NeedCaptchaException extends Exception {
    private final String mCaptchaUrl;

    public NeedCaptchaException(String captchaUrl) {
        super("captcha needed");
        mCaptchaUrl = captchaUrl;
    }

    public String getCaptchaUrl() {
        return mCaptchaUrl;
    }
}
