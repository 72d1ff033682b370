/*
 * Presents purchased books as one flat list sorted by purchase time, newest first, as a single
 * group alongside possible gift and updated-book groups. asyncUpdateListData sorts a copy on a
 * pooled thread and swaps the result in on the main thread, where the view callbacks read
 * mBookArray. The gift and update flags recorded during that swap decide which group index this
 * list reports for item views, clicks and edit mode.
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

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class TimeOrderedPurchasedBookPresenter extends OrderedPurchasedBookPresenter{

    private boolean bHasUpdatedBooks = false;//是否有更新的书
    private boolean bHasGiftBooks = false;//是否有礼物书，如果bHasUpdatedBooks和bHasGiftBooks都是false表示只有一组书

    private List<DkCloudStoreBook> mTotalList = new ArrayList<>();//总的书籍列表
    private List<DkCloudStoreBook> mBookArray = new ArrayList<>();//排序好的书籍列表

    public TimeOrderedPurchasedBookPresenter(Context context, ExpandableListItemSelection selection,
                                             PurchasedBookListItemPresenter presenter, Selectable managed,
                                             SortPresenterListener listener) {
        super(context, selection, presenter, managed, listener);
    }

    @Override
    public int getPurchasedListGroup() {
        // One group when there is any book, otherwise none. The group size below ignores its
        // argument and returns the whole list.
        return getPurchasedListCount() > 0 ? 1 : 0;
    }

    @Override
    public int getPurchasedListCount() {
        return mBookArray.size();
    }

    @Override
    public DkCloudStoreBook getPurchasedListItem(int bookIndex) {
        return mBookArray.get(bookIndex);
    }

    @Override
    public int getPurchasedListGroupSize(int group) {
        return mBookArray.size();
    }

    @Override
    public View getPurchasedGroupTitleView(int group, View convertView, ViewGroup parent) {
        // This group has no title view.
        return null;
    }

    @Override
    public View getPurchasedItemView(final int bookIndex, View convertView, ViewGroup parent) {
        // Passes this list's group index so that item state and selection match its position among
        // the groups.
        final View view = mItemPresenter.getItemView(getPurchasedListItem(bookIndex), convertView, parent,
                mSelection, getPurchasedGroupIndex(), bookIndex);

        view.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // In edit mode, a click goes to the selection handler instead of opening the book.
                if (mSelection.getViewMode() == ViewMode.Edit) {
                    mSelectable.onListItemClick(getPurchasedGroupIndex(), bookIndex);
                    return;
                }
                // 图书详情页
                ManagedContext context = ManagedContext.of(mContext);
                PurchasedBooksFeature manager = context.queryFeature(PurchasedBooksFeature.class);
                manager.showBookDetail(getPurchasedListItem(bookIndex));
            }
        });

        view.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                // Long press enters edit mode at this item. Returning true consumes the event, so
                // no click follows.
                mSelectable.gotoEdit(getPurchasedGroupIndex(), bookIndex);
                return true;
            }
        });
        return view;
    }

    @Override
    public void asyncUpdateListData(final List<DkCloudStoreBook> totalList, final List<DkCloudStoreBook> updateList,
                                    final List<DkCloudStoreBook> giftList, final Runnable onSuccess) {
        PooledThread.runInQueue(new Runnable() {
            @Override
            public void run() {
                Comparator cmp = new Comparator<DkCloudStoreBook>() {
                    @Override
                    public int compare(DkCloudStoreBook lhs, DkCloudStoreBook rhs) {
                        int compare = -lhs.comparePurchaseTimeTo(rhs);//按购买的时间从晚到早倒序排列
                        return compare;
                    }
                };

                // Sorts a copy, so neither the caller's list nor the current mBookArray is
                // reordered off the main thread.
                final ArrayList<DkCloudStoreBook> bookArray = new ArrayList<>();
                bookArray.ensureCapacity(totalList.size());
                bookArray.addAll(totalList);
                Collections.sort(bookArray, cmp);
                
                MainThread.runLater(new Runnable() {
                    @Override
                    public void run() {
                        // State changes only when a different list object arrives. Passing the
                        // same totalList again leaves everything as it is, and onSuccess is not
                        // posted.
                        if (mTotalList != totalList) {
                            mTotalList = totalList;
                            mBookArray = bookArray;
                            bHasGiftBooks = giftList != null && giftList.size() > 0;
                            bHasUpdatedBooks = updateList != null && updateList.size() > 0;
                            // onSuccess is queued as a separate main-thread task, so it runs after
                            // this swap has finished.
                            MainThread.runLater(onSuccess);
                        }
                    }
                });
            }
        });
    }

    /**
     * Called when an item view is built and again at each click, so a click uses the flags from
     * the latest completed update.
     */
    private int getPurchasedGroupIndex() {
        if (bHasGiftBooks && bHasUpdatedBooks)//三组
            return 2;
        if (!bHasGiftBooks && !bHasUpdatedBooks)//一组
            return 0;
        return 1;//两组
    }
}
