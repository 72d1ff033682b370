/*
 * Builds the extra HTTP headers used when downloading a book, based on that book's UUID.
 */
package com.evlerio.reader.domain.bookshelf;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

public class BookDownloadHelper {
    public static final String sBaiduNetBookIdPre = "netbaidu";
    public static final String sBaiduNetBookHeader = "pan.baidu.com";

    /**
     * A new map is returned on every call; it stays empty unless the UUID is non-empty and
     * contains sBaiduNetBookIdPre, in which case the User-Agent is set to sBaiduNetBookHeader.
     */
    public static Map<String, String> getDownloadHttpHeader(Book book) {
        Map<String, String> headers = new HashMap<String, String>();
        String bookUuid = book.getBookUuid();
        if (!TextUtils.isEmpty(bookUuid)) {
            if (bookUuid.contains(sBaiduNetBookIdPre)) {
                headers.put("User-Agent", sBaiduNetBookHeader);
            }

        }
        return headers;
    }
}
