/*
 * Checked exception that carries a numeric login error code plus an optional message. The named
 * constants are negative codes, and getErrCode returns whichever code the constructor received.
 */
package com.evlerio.reader.ui.personal.account;

public class QrAuthException extends Exception {
    public static final int ERR_NORMAL = -1;
    public static final int ERR_NETWORK = -2;
    public static final int ERR_JSON_DECODE = -3;
    public static final int ERR_CANCEL = -4;
    public static final int ERR_TIMEOUT = -5;
    public static final int ERR_AUTH_STOP = -6;

    private final int mCode;

    public QrAuthException(int code) {
        mCode = code;
    }

    public QrAuthException(int code, String message) {
        super(message);
        mCode = code;
    }

    public int getErrCode() {
        return mCode;
    }
}
