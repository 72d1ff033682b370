package com.evlerio.home.personal.privacy;

/**
 * The envelope of the privacy service's answers: a status code (0 is success), a message and the
 * payload.
 */
public class PrivacyServiceResult<T> {
    private int code = -1;
    private String message;
    private T data;

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public T getData() {
        return data;
    }

    public boolean isResultOk() {
        return code == 0 && data != null;
    }
}
