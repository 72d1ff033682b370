package com.evlerio.reader.domain.bookshelf;

import com.evlerio.reader.domain.cloud.DkCloudPurchasedBook;
import com.evlerio.reader.domain.cloud.DkCloudPurchasedFiction;

/**
 * The id under which a purchased book or fiction is known on the cloud shelf: its store uuid.
 */
public class BookIdHelper {
    private BookIdHelper() {
    }

    public static String getBookIdAtCloud(DkCloudPurchasedBook book) {
        return book.getBookUuid();
    }

    public static String getBookIdAtCloud(DkCloudPurchasedFiction fiction) {
        return fiction.getBookUuid();
    }

    /**
     * The key a cloud shelf cache keeps an item under: its source type and its id at the cloud.
     */
    public static String getUniqueBookIdAtCloudForCache(int bookSourceType, String bookIdAtCloud) {
        return bookSourceType + ":" + bookIdAtCloud;
    }
}
