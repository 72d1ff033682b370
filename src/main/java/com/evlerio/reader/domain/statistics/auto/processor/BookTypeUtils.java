/*
 * Maps a book to the short label that auto-log events carry as "type".
 */
package com.evlerio.reader.domain.statistics.auto.processor;

import com.evlerio.reader.domain.bookshelf.Book;
import com.evlerio.reader.domain.bookshelf.BookFormat;

public class BookTypeUtils {

    /**
     * The format is checked first: ABK gives "abk" and SBK gives "sbk". Other formats give
     * "serial" or "pub" only for store books. Null books and non-store books give "".
     */
    public static String getBookTypeForStat(Book book) {
        if (book == null) {
            return "";
        }
        if (book.getBookFormat() == BookFormat.ABK) {
            return "abk";
        } else if (book.getBookFormat() == BookFormat.SBK) {
            return "sbk";
        } else {
            if (book.isDkStoreBook()) {
                return book.isSerial() ? "serial" : "pub";
            }
        }
        return "";
    }
}
