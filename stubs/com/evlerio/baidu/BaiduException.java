// Stand-in for the net-disc OAuth SDK: an error the OAuth service answered.
package com.evlerio.baidu;

public class BaiduException extends Exception {
    private final int mErrorCode;

    public BaiduException(String message, int errorCode) {
        super(message);
        mErrorCode = errorCode;
    }

    public int getErrorCode() {
        return mErrorCode;
    }
}
