/*
 * Gives a bookshelf item what it needs from its owning shelf: the bookshelf and book-cache
 * databases, lookup of other items by id, store, cloud and download services, and cover and cloud
 * folders. It also supplies item-level and shelf-level locking, serialized shelf operations and
 * change notification with a bitmask level.
 */
package com.evlerio.reader.domain.bookshelf;

import com.evlerio.core.database.ManagedDatabase;
import com.evlerio.reader.domain.cloud.DkCloudStorage;
import com.evlerio.reader.domain.downloadcenter.DownloadCenter;
import com.evlerio.reader.domain.store.DkStore;

import java.io.File;

public interface BookshelfContext {
    ManagedDatabase getBookshelfDb();

    ManagedDatabase getBookCacheDb();

    BookshelfItem getBookshelfItem(long itemId);

    DkStore getStore();

    DkCloudStorage getCloudStorage();

    DownloadCenter getDownloadCenter();

    File getCloudLocalDir();

    File getCoverDir();

    boolean isItemLocked(long itemId);

    /**
     * BookshelfItem passes its own item id here and pairs each lock with an unlock in a finally
     * block around every read or write of its state.
     */
    void lockBookshelfItem(long categoryId);

    void unlockBookshelfItem(long categoryId);

    void lockBookshelf();

    void unlockBookshelf();

    void runBookshelfOperation(RunnableWithEx task) throws Exception;

    void runBookshelfOperation(Runnable task);

    void notifyItemChanged(BookshelfItem item, int level);

    void notifyBookTransferInProgress(Book book);

    BookOrderHelper getBookOrder();

    public void tryToAddBookToCategory(Book book, LocalBookshelf.OnAddBookListener listener);

    public void scheduleTasks(Book book, long autoUploadDelay);

    public void scheduleTasks(Book book);

    int getDrmIdVersion();

    /**
     * Lets a shelf operation throw checked exceptions, which the matching runBookshelfOperation
     * overload declares to its caller.
     */
    public static abstract interface RunnableWithEx {
        public abstract void run() throws Exception;
    }
}
