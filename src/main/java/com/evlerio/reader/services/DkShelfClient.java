package com.evlerio.reader.services;

import java.util.List;

/**
 * Every operation returns nothing. Its result arrives through the ShelfCallback passed in.
 */
public interface DkShelfClient {
    void checkPurchase(ShelfBookId bookId, ShelfCallback<Boolean> paramRunnable);

    void addAndDownloadBookInfo(List<NetDiscBookInfo> bookInfos, ShelfCallback<Boolean> paramRunnable);

    void addBookToShelf(List<String> bookIdList, ShelfCallback<Boolean> paramRunnable);

    void requestDownloadBook(ShelfBookId bookId, ShelfCallback<Boolean> paramRunnable);

    void loadBookCover(ShelfBookId bookId, ShelfCallback<String> paramRunnable);

    void loadPreloadBooks(ShelfCallback<Boolean> paramRunnable);

    void loadFonts(ShelfCallback<Boolean> paramRunnable);

    void initShelfDataBase(ShelfCallback<Boolean> paramRunnable);

    void syncBooksFromPath(List<String> tempDirs, ShelfCallback<Boolean> paramRunnable);

    void queryAllBooks(ShelfCallback<List<ShelfBaseItem>> paramRunnable);

    void queryBooks(List<ShelfBookId> bookIds, ShelfCallback<List<ShelfBaseItem>> paramRunnable);

    void moveBookToCategory(List<ShelfBookId> bookIds, String type, ShelfCallback<List<ShelfBookItem>> paramRunnable);

    void renameCategory(String orignalType, String newType,
                        ShelfCallback<Boolean> paramRunnable);

    void deleteBook(List<ShelfBookId> bookIds, boolean deleteFile, ShelfCallback<Boolean> paramRunnable);

    void deleteBookByPath(List<String> filePath, boolean deleteFile, ShelfCallback<Boolean> paramRunnable);

    void setTeenagerMode(boolean isTeenagerMode, ShelfCallback<Boolean> paramRunnable);


    /**
     * Single-method interface, so callers can pass a lambda.
     */
    public interface ShelfCallback<T>{
         void callback(T value);
    }
}
