// Stand-in for the Xiaomi AI (XiaoAi speech) SDK: an engine error.
package com.xiaomi.ai.error;

public class AivsError {
    private final int mErrorCode;
    private final String mErrorMessage;

    public AivsError(int errorCode, String errorMessage) {
        mErrorCode = errorCode;
        mErrorMessage = errorMessage;
    }

    public int getErrorCode() {
        return mErrorCode;
    }

    public String getErrorMessage() {
        return mErrorMessage;
    }
}
