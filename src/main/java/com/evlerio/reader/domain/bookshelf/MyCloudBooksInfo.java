/*
 * Copies the user's cloud book collections from three managers into local lists, then indexes each
 * list by cloud book id so lookups and membership checks are hash lookups. Purchased books and
 * purchased fictions each have a visible and a hidden list and map, while MiCloud items have one
 * of each. buildList must run before buildMap, because buildMap only reads the lists. Queries made
 * before buildMap see empty maps and answer null or false.
 */
package com.evlerio.reader.domain.bookshelf;

import com.evlerio.reader.domain.cloud.DkCloudPurchasedBook;
import com.evlerio.reader.domain.cloud.DkCloudPurchasedFiction;
import com.evlerio.reader.domain.cloud.DkUserPurchasedBooksManager;
import com.evlerio.reader.domain.cloud.DkUserPurchasedFictionsManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MyCloudBooksInfo {
    private final ArrayList<DkCloudPurchasedBook> mPurchasedBooks = new ArrayList<>();
    private final ArrayList<DkCloudPurchasedBook> mHidePurchasedBooks = new ArrayList<>();
    private final ArrayList<DkCloudPurchasedFiction> mPurchasedFictions = new ArrayList<>();
    private final ArrayList<DkCloudPurchasedFiction> mHidePurchasedFictions = new ArrayList<>();
    private final ArrayList<MiCloudBookItemInfo> mMiCloudBooks = new ArrayList<>();

    private final HashMap<String, DkCloudPurchasedBook> mPurchasedBookMap = new HashMap<>();
    private final HashMap<String, DkCloudPurchasedBook> mHidePurchasedBookMap = new HashMap<>();
    private final HashMap<String, DkCloudPurchasedFiction> mPurchasedFictionMap = new HashMap<>();
    private final HashMap<String, DkCloudPurchasedFiction> mHidePurchasedFictionMap = new HashMap<>();
    private final HashMap<String, MiCloudBookItemInfo> mMiCloudBookMap = new HashMap<>();

    /**
     * Appends to the lists without clearing them, so a second call adds each manager's entries
     * again.
     */
    public void buildList() {
        mPurchasedBooks.addAll(DkUserPurchasedBooksManager.get().getVisibleBookEssentials());
        mHidePurchasedBooks.addAll(DkUserPurchasedBooksManager.get().getHideBookEssentials());
        mPurchasedFictions.addAll(DkUserPurchasedFictionsManager.get().getVisibleFictionEssentials());
        mHidePurchasedFictions.addAll(DkUserPurchasedFictionsManager.get().getHideFictionEssentials());
        mMiCloudBooks.addAll(MiCloudBooksManager.get().getMiCloudBooks());
    }

    /**
     * Purchased items get their key from BookIdHelper and MiCloud items supply their own. When two
     * entries in one list share an id, the later entry replaces the earlier one in the map.
     */
    public void buildMap() {
        for (DkCloudPurchasedBook book : mPurchasedBooks) {
            mPurchasedBookMap.put(BookIdHelper.getBookIdAtCloud(book), book);
        }
        for (DkCloudPurchasedBook book : mHidePurchasedBooks) {
            mHidePurchasedBookMap.put(BookIdHelper.getBookIdAtCloud(book), book);
        }
        for (DkCloudPurchasedFiction fiction : mPurchasedFictions) {
            mPurchasedFictionMap.put(BookIdHelper.getBookIdAtCloud(fiction), fiction);
        }
        for (DkCloudPurchasedFiction fiction : mHidePurchasedFictions) {
            mHidePurchasedFictionMap.put(BookIdHelper.getBookIdAtCloud(fiction), fiction);
        }
        for (MiCloudBookItemInfo book : mMiCloudBooks) {
            mMiCloudBookMap.put(book.getBookIdAtCloud(), book);
        }
    }

    /**
     * A visible entry wins over a hidden one with the same id; returns null when neither map holds
     * the id.
     */
    public DkCloudPurchasedBook getPurchasedBook(String bookIdAtCloud) {
        DkCloudPurchasedBook purchasedBook = mPurchasedBookMap.get(bookIdAtCloud);
        return (purchasedBook != null ? purchasedBook : mHidePurchasedBookMap.get(bookIdAtCloud));
    }

    /**
     * Same visible-then-hidden lookup as getPurchasedBook, over the fiction maps.
     */
    public DkCloudPurchasedFiction getPurchasedFiction(String bookIdAtCloud) {
        DkCloudPurchasedFiction purchasedFiction = mPurchasedFictionMap.get(bookIdAtCloud);
        return (purchasedFiction != null ? purchasedFiction : mHidePurchasedFictionMap.get(bookIdAtCloud));
    }

    public MiCloudBookItemInfo getMiCloudBook(String bookIdAtCloud) {
        return mMiCloudBookMap.get(bookIdAtCloud);
    }

    /**
     * Returns the live list, so changes the caller makes alter this object's contents.
     */
    public List<MiCloudBookItemInfo> getMiCloudBooks() {
        return mMiCloudBooks;
    }

    /**
     * Reads the source type and cloud id from the book; a null book throws NullPointerException.
     */
    public boolean isMyCloudBook(Book book) {
        return isMyCloudBook(book.getBookSourceType(), book.getBookIdAtCloud());
    }

    // bookSourceType: -1 unknown, 0 purchased book, 1 purchased fiction, 3 MiCloud book
    public boolean isMyCloudBook(int bookSourceType, String bookIdAtCloud) {
        // Each source type checks only its own maps, visible and hidden together. Type 1 with an
        // id found only in the hidden fiction map gives true, while type 0 with that same id gives
        // false. Any type not listed, such as 2, falls through to the final false.
        if (bookSourceType == -1) {
            return false;
        } else if (bookSourceType == 0 && (mPurchasedBookMap.containsKey(bookIdAtCloud) || mHidePurchasedBookMap.containsKey(bookIdAtCloud))) {
            return true;
        } else if (bookSourceType == 1 && (mPurchasedFictionMap.containsKey(bookIdAtCloud) || mHidePurchasedFictionMap.containsKey(bookIdAtCloud))) {
            return true;
        } else if (bookSourceType == 3 && mMiCloudBookMap.containsKey(bookIdAtCloud)) {
            return true;
        } else {
            return false;
        }
    }

    public boolean isMyVisibleCloudBook(Book book) {
        return isMyVisibleCloudBook(book.getBookSourceType(), book.getBookIdAtCloud());
    }

    /**
     * Unlike isMyCloudBook, the hidden maps are never consulted, so a purchased book present only
     * in the hidden map returns false.
     */
    public boolean isMyVisibleCloudBook(int bookSourceType, String bookIdAtCloud) {
        if (bookSourceType == -1) {
            return false;
        } else if (bookSourceType == 0) {
            return (mPurchasedBookMap.get(bookIdAtCloud) != null);
        } else if (bookSourceType == 1 && mPurchasedFictionMap.containsKey(bookIdAtCloud)) {
            return (mPurchasedFictionMap.get(bookIdAtCloud) != null);
        } else if (bookSourceType == 3 && mMiCloudBookMap.containsKey(bookIdAtCloud)){
            return true;
        } else {
            return false;
        }
    }
}
