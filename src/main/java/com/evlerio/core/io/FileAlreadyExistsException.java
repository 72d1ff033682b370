package com.evlerio.core.io;

import java.io.IOException;

/**
 * A file to be created exists already.
 */
public class FileAlreadyExistsException extends IOException {
    public FileAlreadyExistsException(String message) {
        super(message);
    }
}
