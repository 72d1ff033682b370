/*
 * Implements BookshelfDataListModifier for the normal bookshelf, where the list needs no rewriting
 * and there are no ads to remove.
 */
package com.evlerio.reader.ui.bookshelf;

import androidx.annotation.NonNull;

import com.evlerio.reader.domain.bookshelf.BookshelfItem;

import java.util.List;

/**
 * 普通书架的数据源不需要特别处理，<br>
 * 因此在此类对返回的数据源不做任何修改
 */
public class EmptyBookshelfDataListModifier implements BookshelfDataListModifier {
    @Override
    public List<BookshelfItem> modifyBookshelfDataList(
            @NonNull List<BookshelfItem> list, @NonNull List<BookshelfItem> upBookShelfItems,
            boolean bUpdateToData) {
        // Returns the second argument itself, not list, and ignores bUpdateToData, so the caller
        // gets back the same list object it passed as upBookShelfItems.
        return upBookShelfItems;
    }

    @Override
    public void removeAdsInList(List<BookshelfItem> upBookShelfItems, BookshelfItemAdapter adapter) {
        // do nothing
    }
}
