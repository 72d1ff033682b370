/*
 * Declares a lookup that returns book-collection renders matching a query.
 */
package com.evlerio.reader.ui.personal.book.collection;

import java.util.List;

public interface BookCollectionSearchInterface {
    List<BookCollectionRender> queryBook(String query);
}
