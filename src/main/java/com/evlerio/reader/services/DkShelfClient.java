/*
 * Shelf operations offered to the rest of the app: adding, downloading, querying, moving, renaming
 * and deleting books, plus loading preload books, fonts and covers. Every method returns void and
 * hands its outcome to a ShelfCallback instead.
 */
package com.evlerio.reader.services;

import java.util.List;

public interface DkShelfClient {
    void checkPurchase(ShelfBookId bookId, ShelfCallback<Boolean> paramRunnable);

    void addAndDownloadBookInfo(List<NetDiscBookInfo> bookInfos, ShelfCallback<Boolean> callback);

    void addBookToShelf(List<String> bookIdList, ShelfCallback<Boolean> callback);

    void requestDownloadBook(ShelfBookId bookId, ShelfCallback<Boolean> callback);

    void loadBookCover(ShelfBookId bookId, ShelfCallback<String> callback);

    void loadPreloadBooks(ShelfCallback<Boolean> callback);

    void loadFonts(ShelfCallback<Boolean> callback);

    void initShelfDataBase(ShelfCallback<Boolean> callback);

    void syncBooksFromPath(List<String> tempDirs, ShelfCallback<Boolean> callback);

    void queryAllBooks(ShelfCallback<List<ShelfBaseItem>> callback);

    void queryBooks(List<ShelfBookId> bookIds, ShelfCallback<List<ShelfBaseItem>> callback);

    /**
     * Unlike most calls here, this one reports a list of ShelfBookItem rather than a Boolean.
     */
    void moveBookToCategory(List<ShelfBookId> bookIds, String type, ShelfCallback<List<ShelfBookItem>> callback);

    void renameCategory(String orignalType, String newType,
                        ShelfCallback<Boolean> callback);

    void deleteBook(List<ShelfBookId> bookIds, boolean deleteFile, ShelfCallback<Boolean> callback);

    void deleteBookByPath(List<String> filePath, boolean deleteFile, ShelfCallback<Boolean> callback);

    void setTeenagerMode(boolean isTeenagerMode, ShelfCallback<Boolean> callback);


    /**
     * Single-method callback, so callers may pass a lambda. T is the result type, such as String
     * for loadBookCover.
     */
    public interface ShelfCallback<T>{
         void callback(T value);
    }
}
