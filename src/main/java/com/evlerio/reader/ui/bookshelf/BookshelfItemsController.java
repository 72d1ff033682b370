/*
 * Abstract base for controllers that show bookshelf items and take part in dragging; each subclass
 * must supply requestItemVisible to bring an item into view.
 */
package com.evlerio.reader.ui.bookshelf;

import com.evlerio.core.app.Controller;
import com.evlerio.core.app.ManagedContextBase;
import com.evlerio.reader.domain.bookshelf.BookshelfItem;

public abstract class BookshelfItemsController extends Controller implements Draggable {
    public BookshelfItemsController(ManagedContextBase context) {
        super(context);
    }

    /**
     * 确保一个书架项可见。
     *
     * @param item 书架项。
     */
    @Override
    public abstract void requestItemVisible(BookshelfItem item);
}
