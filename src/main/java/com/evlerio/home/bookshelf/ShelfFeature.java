/*
 * Declares the bookshelf feature that controllers and cells obtain through queryFeature. It covers
 * selecting books, deleting and moving books and categories, and showing a category or book
 * detail. It also covers importing, syncing and refreshing the shelf, loading covers, purchase and
 * shelf-presence checks, downloads and search.
 */
package com.evlerio.home.bookshelf;

import com.evlerio.core.app.Feature;
import com.evlerio.core.sys.ParamRunnable;
import com.evlerio.home.search.AsyncSearchResult;
import com.evlerio.home.utils.ShareStorage;
import com.evlerio.reader.services.NetDiscBookInfo;
import com.evlerio.reader.services.ShelfBookId;
import com.evlerio.reader.services.ShelfBookItem;
import com.evlerio.reader.services.ShelfCategoryItem;

import java.util.List;

/**
 * 书架功能接口
 */
public interface ShelfFeature extends Feature {

    void unselectedBook(ShelfBookItem bookItem);

    void selectedBook(ShelfBookItem bookItem);

    /**
     * deleteBook takes book ids while deleteBookByPath takes file paths; both take a deleteFile
     * flag.
     */
    void deleteBook(List<ShelfBookId> selectedBookIds, boolean deleteFile);

    void moveBook(ShelfBookItem book);

    void deleteCategory(ShelfCategoryItem category);

    void deleteTotalCategory(ShelfCategoryItem category);

    boolean checkBookSelected(ShelfBookItem book);

    void showCategory(ShelfCategoryItem category, ShelfMainView.ShelfState state);

    void resetShelfStyle();

    void importSelectedBook();

    void syncSdCard();

    void refreshShelf();

    void deleteBookByPath(List<String> pathList, boolean deleteFile);

    void renameCategory(ShelfCategoryItem category);

    void showBookDetail(ShelfBookId bookId);

    /**
     * checkPurchase, loadBookCover and queryBookOnShelf deliver their results through a
     * ParamRunnable rather than a return value.
     */
    void checkPurchase(final ShelfBookId shelfBook, final ParamRunnable<Boolean> onReady);

    void loadBookCover(ShelfBookId shelfBookId, ParamRunnable<String> onReady);

    com.evlerio.home.utils.ShareStorage getShelfPrefs();

    void clearSelectedBook();

    void addAndDownloadBookInfo(final List<NetDiscBookInfo> bookList);

    void setTeenagerMode(boolean teenagerMode);

    void moveBookToCategory(List<ShelfBookId> selectBooks);

    void downLoadBook(ShelfBookId bookId);

    void queryBookOnShelf(ShelfBookId bookId, ParamRunnable<Boolean> callBack);

    /**
     * searchBookForKey reports through an AsyncSearchResult and takes a fuzzy flag and
     * maxItemCount, while searchLocalBooksForKey returns its list directly.
     */
    void searchBookForKey(final String key, boolean isFuzz, final AsyncSearchResult searchResult, final int maxItemCount);

    List<ShelfBookItem> searchLocalBooksForKey(final String key);
}
