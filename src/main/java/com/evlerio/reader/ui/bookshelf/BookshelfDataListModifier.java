/*
 * Declares the shelf list operations: building the shown list from on-shelf and recommended books,
 * with a chaptered-request flag, and removing advertisement books from a list backed by an
 * adapter.
 */
package com.evlerio.reader.ui.bookshelf;

import androidx.annotation.NonNull;

import com.evlerio.reader.domain.bookshelf.BookshelfItem;

import java.util.List;

public interface BookshelfDataListModifier
{
    /**
     * 更改列表数据
     * @param booksInShelf 在架内容
     * @param chapteredRecommendBooks 推荐书籍
     * */
    List<BookshelfItem> modifyBookshelfDataList(@NonNull List<BookshelfItem> booksInShelf, @NonNull List<BookshelfItem> chapteredRecommendBooks, boolean isChapteredRequest);
    
    /**
     * 移除所有广告书
     * */
    void removeAdsInList(List<BookshelfItem> list,BookshelfItemAdapter mAdapter);
}
