// Stand-in for the KSS cloud-storage SDK: the error a KSS transfer reports, with its code.
package cn.sybedor.android.exception;

public class KscException extends Exception {
    private final int mErrorCode;

    public KscException(int errorCode, String message) {
        super(message);
        mErrorCode = errorCode;
    }

    public KscException(int errorCode, String message, Throwable cause) {
        super(message, cause);
        mErrorCode = errorCode;
    }

    public int getErrorCode() {
        return mErrorCode;
    }
}
