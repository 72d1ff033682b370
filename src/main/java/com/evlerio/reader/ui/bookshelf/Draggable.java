package com.evlerio.reader.ui.bookshelf;

import android.graphics.Rect;
import android.view.View;

import com.evlerio.reader.domain.bookshelf.BookCategory;
import com.evlerio.reader.domain.bookshelf.BookshelfItem;

/**
 * A shelf area that items can be dragged within, out of, or merged in: it tells which cells show
 * and where, scrolls while dragging, and moves, merges or pulls out the items dropped.
 */
public interface Draggable {
    int[] getVisibleItemIndices();

    int[] getVisibleItemIndices(Rect rect);

    Rect getItemBounds(int index);

    int getItemCount();

    BookshelfItemView getItemView(int index);

    View getItemViewAt(int index);

    BookshelfItemView getDraggingItemView();

    BookshelfItem getItem(int index);

    void setDraggingItem(BookshelfItem item, boolean isAnimation);

    void getContentBounds(Rect rect);

    boolean reachesContentTop();

    boolean reachesContentBottom();

    void scrollContentBy(int dx, int dy);

    void scrollSmoothlyTo(int x, int y, int millis, Runnable startAction, Runnable finishAction);

    int getContentScrollY();

    boolean isLeftEdgeItem(int index, BookshelfItemView view);

    boolean isRightEdgeItem(int index, BookshelfItemView view);

    void alterItemPosition(BookshelfItem item, int position);

    void mergeItem(BookshelfItem source, BookshelfItem target, int position);

    void pullout(BookCategory parent, BookshelfItem item);

    void requestItemVisible(BookshelfItem item);
}
