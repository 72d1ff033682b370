// Stand-in for the parselib MOBI/AZW3 text engine (an FBReader-derived ZL text engine), served in Java.
package com.ebook.parselib.formats;

public class BookReadingException extends Exception {
    public BookReadingException(String resourceId, String path) {
        super(resourceId + ": " + path);
    }

    public BookReadingException(String resourceId, String path, Throwable cause) {
        super(resourceId + ": " + path, cause);
    }
}
