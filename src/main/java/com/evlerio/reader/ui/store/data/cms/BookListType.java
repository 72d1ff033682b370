/*
 * Int constants for how a book list is laid out: -1 for unknown, 0 for grid and 1 for list.
 */
package com.evlerio.reader.ui.store.data.cms;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.SOURCE)
public @interface BookListType {
    int BOOK_LIST_TYPE_UNKNOWN = -1;
    int BOOK_LIST_TYPE_GRID = 0;
    int BOOK_LIST_TYPE_LIST = 1;
}
