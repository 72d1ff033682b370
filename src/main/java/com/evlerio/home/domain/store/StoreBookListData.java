/*
 * Holds one page of store books with a total and a more-pages flag; it starts empty, at 0, with no
 * more.
 */
package com.evlerio.home.domain.store;

import java.util.LinkedList;
import java.util.List;

public class StoreBookListData {
    public List<StoreBookBaseInfo> mBookList;
    public int mTotal;
    public boolean mHasMore;

    public StoreBookListData() {
        this.mBookList = new LinkedList<>();
        this.mTotal = 0;
        this.mHasMore = false;
    }
}
