/*
 * Supplies the layout resource that the bookshelf menu inflates as its content.
 */
package com.evlerio.reader.ui.bookshelf;

import androidx.annotation.LayoutRes;

public interface BookshelfMenuResourceProvider {

    @LayoutRes
    int layoutId();
}
