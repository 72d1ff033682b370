/*
 * A book-collection render that can also report whether it matches a search query.
 */
package com.evlerio.reader.ui.personal.book.collection;

import com.evlerio.reader.ui.personal.common.Render;

public interface BookCollectionRender extends Render {
    public boolean matchingString(String query);
}
