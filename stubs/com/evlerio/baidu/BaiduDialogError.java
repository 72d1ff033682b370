// Stand-in for the net-disc OAuth SDK: the sign-in could not be reached or completed.
package com.evlerio.baidu;

public class BaiduDialogError extends Throwable {
    private final int mErrorCode;
    private final String mFailingUrl;

    public BaiduDialogError(String message, int errorCode, String failingUrl) {
        super(message);
        mErrorCode = errorCode;
        mFailingUrl = failingUrl;
    }

    public int getErrorCode() {
        return mErrorCode;
    }

    public String getFailingUrl() {
        return mFailingUrl;
    }
}
