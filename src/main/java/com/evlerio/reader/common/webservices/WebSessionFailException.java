package com.evlerio.reader.common.webservices;

/**
 * Thrown from a session's try to make the session fail without further retries.
 */
public class WebSessionFailException extends Exception {
    public WebSessionFailException() {
        super();
    }

    public WebSessionFailException(String message) {
        super(message);
    }
}
