/*
 * Checked exception that carries an integer error code beside the optional message; the negative
 * constants name known codes, but any int given to a constructor is stored and returned by
 * getErrCode unchanged.
 */
package com.evlerio.home.domain.account.exception;

public class DkAccountServiceException extends Exception {
    public static final int ERR_NORMAL = -1;
    public static final int ERR_NETWORK = -2;
    public static final int ERR_JSON_DECODE = -3;
    public static final int ERR_CANCEL = -4;
    public static final int ERR_TIMEOUT = -5;
    public static final int ERR_AUTH_STOP = -6;
    private final int mCode;

    public DkAccountServiceException(int code) {
        mCode = code;
    }

    public DkAccountServiceException(int code, String detailMessage) {
        super(detailMessage);
        mCode = code;
    }

    public int getErrCode() {
        return mCode;
    }

}
