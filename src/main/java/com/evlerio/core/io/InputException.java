package com.evlerio.core.io;

import java.io.IOException;

/**
 * Reading from the source failed.
 */
public class InputException extends IOException {
    public InputException(String message) {
        super(message);
    }

    public InputException(String message, Throwable cause) {
        super(message, cause);
    }

    public InputException(Throwable cause) {
        super(cause);
    }
}
