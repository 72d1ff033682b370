package com.evlerio.core.io;

import java.io.IOException;

/**
 * Writing to the destination failed.
 */
public class OutputException extends IOException {
    public OutputException(String message) {
        super(message);
    }

    public OutputException(String message, Throwable cause) {
        super(message, cause);
    }

    public OutputException(Throwable cause) {
        super(cause);
    }
}
