/*
 * Holds shelf search results as a book list that grows by inserting batches at a given index,
 * along with a public total count.
 */
package com.evlerio.home.bookshelf;

import com.evlerio.reader.services.ShelfBookItem;

import java.util.LinkedList;
import java.util.List;

public class ShelfSearchInfo {
    private List<ShelfBookItem> mBookList = new LinkedList<>();
    public int                      mTotal   = 0;

    public synchronized void addBookList(int index, List<ShelfBookItem> books) {
        mBookList.addAll(index, books);
    }

    public synchronized List<ShelfBookItem> getBookList() {
        // Returns the internal list itself, not a copy.
        return mBookList;
    }
}
