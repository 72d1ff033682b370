package com.evlerio.reader.ui.store;

import com.evlerio.reader.domain.bookshelf.Book;
import com.evlerio.reader.domain.bookshelf.BookType;
import com.evlerio.reader.domain.bookshelf.Bookshelf;

/**
 * Where a purchased store book stands on this device.
 */
public class DkCloudBookStatusHelper {

    public enum StoreBookStatus {
        /**
         * Purchased, not on the shelf.
         */
        ORDER,
        /**
         * Being bought or fetched right now.
         */
        TRADING,
        /**
         * Its download is running (or queued).
         */
        DOWNLOADING,
        /**
         * On the shelf as a trial: the purchased full book can replace it.
         */
        UPDATE,
        /**
         * On the shelf, ready to read.
         */
        DOWNLOAD
    }

    public static StoreBookStatus getCloudBookStatusByUuid(String bookUuid) {
        DkSeller seller = DkSeller.get();
        if (seller != null && seller.isBookTrading(bookUuid)) {
            return StoreBookStatus.TRADING;
        }
        Book book = Bookshelf.get() == null ? null : Bookshelf.get().findBookByUuid(bookUuid);
        if (book == null) {
            return StoreBookStatus.ORDER;
        }
        if (book.hasDownloadTask() || book.isDownloading()) {
            return StoreBookStatus.DOWNLOADING;
        }
        if (book.getBookType() == BookType.TRIAL) {
            return StoreBookStatus.UPDATE;
        }
        if (!book.hasDownloadedFiles()) {
            return StoreBookStatus.ORDER;
        }
        return StoreBookStatus.DOWNLOAD;
    }
}
