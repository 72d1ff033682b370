/*
 * Contract for a book table-of-contents view that exposes its web list and accepts the book name
 * and entries to show.
 */
package com.evlerio.reader.ui.store;

import com.evlerio.reader.domain.store.DkStoreBookTocInfo;
import com.evlerio.reader.ui.general.DkWebListView;

interface IBookTocView {
    DkWebListView getListView();

    void setBookName(String bookName);

    void setBookToc(DkStoreBookTocInfo[] tocInfos);
}
