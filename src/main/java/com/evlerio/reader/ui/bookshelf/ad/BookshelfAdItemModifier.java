/*
 * Inserts ad placeholders into the bookshelf list at fixed positions and removes them again.
 * Insertion walks the sorted positions upward and reuses a placeholder left at the same index of
 * the old list, while removal walks the positions downward.
 */
package com.evlerio.reader.ui.bookshelf.ad;

import androidx.annotation.NonNull;

import com.evlerio.reader.DkApp;
import com.evlerio.reader.domain.bookshelf.BookshelfAdPlaceHolder;
import com.evlerio.reader.domain.bookshelf.BookshelfAdPlaceholderFactory;
import com.evlerio.reader.domain.bookshelf.BookshelfItem;
import com.evlerio.reader.domain.cloud.DkUserPrivilegeManager;
import com.evlerio.reader.ui.bookshelf.BookshelfDataListModifier;
import com.evlerio.reader.ui.bookshelf.BookshelfItemAdapter;

import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class BookshelfAdItemModifier implements BookshelfDataListModifier {

    private final BookshelfAdPlaceholderFactory mBookshelfAdPlaceHolderFactory;
    private final List<Integer> mAdIndices;

    public BookshelfAdItemModifier(@NonNull BookshelfAdPlaceholderFactory bookshelfAdPlaceHolderFactory, @NonNull List<Integer> positions) {
        mBookshelfAdPlaceHolderFactory = bookshelfAdPlaceHolderFactory;
        mAdIndices = positions;
        // Sorts the caller's list in place; ascending order lets each index refer to the final
        // list, so [4, 0] becomes [0, 4].
        Collections.sort(mAdIndices);
    }

    @Override
    public List<BookshelfItem> modifyBookshelfDataList(@NonNull List<BookshelfItem> oldList, @NonNull List<BookshelfItem> newList, boolean hasOrderInfo) {
        // Ads are added when the app is not ready or the user is not a VIP; otherwise the list is
        // returned untouched.
        if (!DkApp.get().isReady() || !DkUserPrivilegeManager.get().isCurrentUserVip()) {
            final Set<BookshelfAdPlaceHolder> duplicateFilter = new HashSet<>();
            for (Integer adIndex : mAdIndices) {
                // An index equal to the size still appends at the end; a larger index stops the
                // pass and keeps the ads already inserted.
                if (newList.size() < adIndex)
                    return newList;
                BookshelfAdPlaceHolder bookshelfAdPlaceHolder;
                // The old placeholder is reused only when no order info is given; otherwise a new
                // one is built.
                if (oldList.size() > adIndex && oldList.get(adIndex) instanceof BookshelfAdPlaceHolder && !hasOrderInfo) {
                    bookshelfAdPlaceHolder = (BookshelfAdPlaceHolder) oldList.get(adIndex);
                } else {
                    bookshelfAdPlaceHolder = mBookshelfAdPlaceHolderFactory.build();
                }
                // Null builds are skipped, and the set keeps the same placeholder from being
                // inserted twice.
                if (bookshelfAdPlaceHolder != null && !duplicateFilter.contains(bookshelfAdPlaceHolder)) {
                    duplicateFilter.add(bookshelfAdPlaceHolder);
                    newList.add(adIndex, bookshelfAdPlaceHolder);
                }
            }
        }
        return newList;
    }

    @Override
    public void removeAdsInList(List<BookshelfItem> bookshelfItem, BookshelfItemAdapter bookshelfItemAdapter) {
        if (bookshelfItem == null) {
            return;
        }

        List<Integer> copyAdIndices = new LinkedList<>(mAdIndices);
        // Removing from the highest index first keeps the lower indices pointing at the same
        // items.
        Collections.reverse(copyAdIndices);
        for (Integer adIndex : copyAdIndices) {
            if (bookshelfItem.size() > adIndex && bookshelfItem.get(adIndex) instanceof BookshelfAdPlaceHolder) {
                bookshelfItem.remove((int) adIndex);
            }
        }
        bookshelfItemAdapter.notifyItemsChanged();
    }
}
