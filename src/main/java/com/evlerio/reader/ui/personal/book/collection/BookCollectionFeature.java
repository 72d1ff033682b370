/*
 * Lets a scene expose a query that returns the book-collection renders matching a search string.
 */
package com.evlerio.reader.ui.personal.book.collection;

import com.evlerio.core.app.Feature;

import java.util.List;

public interface BookCollectionFeature extends Feature {
    public List<com.evlerio.reader.ui.personal.book.collection.BookCollectionRender> queryBook(String query);
}
