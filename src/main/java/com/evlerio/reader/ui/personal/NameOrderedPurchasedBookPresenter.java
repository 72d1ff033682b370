/*
 * Keeps purchased books sorted by name as a single group for an expandable list.
 * asyncUpdateListData copies and sorts the books on a pooled background queue with a
 * Chinese-locale collator. On the main thread it then swaps in the sorted list and records whether
 * the gift and update lists are non-empty. Those two flags decide the group index passed to
 * selection and edit callbacks. Clicking an item toggles selection in edit mode and otherwise
 * opens the book detail.
 */
package com.evlerio.reader.ui.personal;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.evlerio.core.app.ManagedContext;
import com.evlerio.core.sys.MainThread;
import com.evlerio.core.sys.PooledThread;
import com.evlerio.reader.domain.cloud.DkCloudStoreBook;
import com.evlerio.reader.ui.bookshelf.Selectable;
import com.evlerio.reader.ui.general.expandable.ExpandableListItemSelection;
import com.evlerio.reader.ui.general.expandable.ViewMode;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class NameOrderedPurchasedBookPresenter extends OrderedPurchasedBookPresenter {
    /**
     * Set in the main-thread step of asyncUpdateListData from whether the update and gift lists
     * are non-empty.
     */
    private boolean bHasUpdatedBooks = false;
    private boolean bHasGiftBooks = false;

    /**
     * mTotalList is the unsorted list last applied and is compared by reference to skip a repeated
     * update; mBookArray is the sorted copy behind every getter.
     */
    private List<DkCloudStoreBook> mTotalList = new ArrayList<>();
    private List<DkCloudStoreBook> mBookArray = new ArrayList<>();

    public NameOrderedPurchasedBookPresenter(Context context, ExpandableListItemSelection selection,
                                       PurchasedBookListItemPresenter itemPresenter, Selectable selectable,
                                       SortPresenterListener listener) {
        super(context, selection, itemPresenter, selectable, listener);
    }

    @Override
    public int getPurchasedListGroup() {
        // One group when there is at least one book, and none otherwise.
        return getPurchasedListCount() > 0 ? 1 : 0;
    }

    @Override
    public int getPurchasedListCount() {
        return mBookArray.size();
    }

    @Override
    public DkCloudStoreBook getPurchasedListItem(int item) {
        return mBookArray.get(item);
    }

    @Override
    public int getPurchasedListGroupSize(int group) {
        // The group argument is ignored because all books sit in one group.
        return mBookArray.size();
    }

    @Override
    public View getPurchasedItemView(final int item, View convertView, ViewGroup parent) {
        View bookView = mItemPresenter.getItemView(getPurchasedListItem(item),
                convertView, parent, mSelection, getPurchasedGroupIndex(), item);
        bookView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In edit mode a click toggles selection at this group index and item; otherwise
                // it looks up PurchasedBooksFeature and shows the book's detail.
                if (mSelection.getViewMode() == ViewMode.Edit) {
                    mSelectable.onListItemClick(getPurchasedGroupIndex(), item);
                } else {
                    ManagedContext.of(mContext).queryFeature(PurchasedBooksFeature.class).
                            showBookDetail(getPurchasedListItem(item));
                }
            }
        });
        bookView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Enters edit mode starting from this item and consumes the long click by
                // returning true.
                mSelectable.gotoEdit(getPurchasedGroupIndex(), item);
                return true;
            }
        });
        return bookView;
    }

    @Override
    public View getPurchasedGroupTitleView(int group, View convertView, ViewGroup parent) {
        return null;
    }

    @Override
    public void asyncUpdateListData(final List<DkCloudStoreBook> books, final List<DkCloudStoreBook> updateBooks,
                                    final List<DkCloudStoreBook> giftBooks,
                                    final Runnable onSortedBooks) {
        PooledThread.runInQueue(new Runnable() {
            @Override
            public void run() {
                // Compares names by Chinese-locale collation rather than by raw character codes.
                final Collator sCollator = Collator.getInstance(Locale.CHINESE);
                Comparator<DkCloudStoreBook> comparator = new Comparator<DkCloudStoreBook>() {
                    @Override
                    public int compare(DkCloudStoreBook lhs, DkCloudStoreBook rhs) {
                        return lhs.compareNameTo(sCollator, rhs);
                    }
                };
                // Sorts a copy so that the caller's list keeps its order and the displayed list
                // changes only on the main thread.
                final ArrayList<DkCloudStoreBook> bookArray = new ArrayList<>();
                bookArray.ensureCapacity(books.size());
                bookArray.addAll(books);
                Collections.sort(bookArray, comparator);

                MainThread.runLater(new Runnable() {
                    @Override
                    public void run() {
                        // Reference comparison: if the same list object was already applied, the
                        // sorted result is dropped and onSortedBooks is not run.
                        if (mTotalList != books) {
                            mTotalList = books;
                            mBookArray = bookArray;
                            bHasGiftBooks = giftBooks != null && giftBooks.size() > 0;
                            bHasUpdatedBooks = updateBooks != null && updateBooks.size() > 0;
                            MainThread.runLater(onSortedBooks);
                        }
                    }
                });
            }
        });
    }

    /**
     * Returns how many of the two flags are true: both give 2, one gives 1, and neither gives 0.
     */
    private int getPurchasedGroupIndex() {
        if (bHasGiftBooks && bHasUpdatedBooks) {
            return 2;
        } else if (!bHasGiftBooks && !bHasUpdatedBooks) {
            return 0;
        } else {
            return 1;
        }
    }
}
