// Stand-in for the Qingting audio SDK: an error the audio server answered (code and message).
package fm.qingting.qtsdk;

public class QTException extends Exception {
    private final int mErrorCode;

    public QTException(int errorCode, String message) {
        super(message);
        mErrorCode = errorCode;
    }

    public int getErrorCode() {
        return mErrorCode;
    }

    @Override
    public String toString() {
        return "QTException{code=" + mErrorCode + ", message=" + getMessage() + "}";
    }
}
