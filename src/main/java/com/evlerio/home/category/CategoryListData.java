/*
 * Holds the state of a category book list: loaded books, server total, and submenu items. Pages
 * are merged by start offset, submenu items are appended, and clearBookData resets books and total
 * but not the submenu.
 */
package com.evlerio.home.category;

import com.evlerio.home.domain.category.CategorySubmenuItem;
import com.evlerio.home.domain.store.StoreBookBaseInfo;

import java.util.LinkedList;
import java.util.List;

public class CategoryListData {
    List< StoreBookBaseInfo > mBooksList = new LinkedList<StoreBookBaseInfo>();
    List< CategorySubmenuItem > mSubmenuItems = new LinkedList<CategorySubmenuItem>();
    
    /**
     * Total book count reported by the server; zero means not known yet.
     */
    int mTotal = 0;


    public void setTotal( int total ) {
        mTotal = total;
    }

    /**
     * Item i goes to index offStart + i when that index exists, pushing later items back;
     * otherwise it is appended, e.g. 15 books with offStart 15 appends all.
     */
    public void mergeBookItems( List< StoreBookBaseInfo > items, int offStart ) {
        for (int i = 0; i < items.size(); ++i) {
            if (mBooksList.size() > (offStart + i)) {
                mBooksList.add(offStart + i, items.get(i));
            } else {
                mBooksList.add(items.get(i));
            }
        }
    }

    public void setSubmenuItems( List< CategorySubmenuItem > items ) {
        // A null list is ignored; other lists are added after any items already present.
        if(items != null)
            mSubmenuItems.addAll(items);
    }

    public void clearBookData() {
        mBooksList.clear();
        mTotal = 0;
    }
}
