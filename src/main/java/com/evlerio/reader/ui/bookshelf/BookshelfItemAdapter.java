/*
 * Binds bookshelf items to cells of a HatGridView, drawing books and categories as list or grid
 * cells and ad placeholders as their own views. The constructor picks a data-list modifier and
 * then rebinds the first list. Each later rebind goes through the same path, and the modifier may
 * only reshape the data in list style and before any ad has been closed. Drag, merge, pull-out and
 * move calls change mDataList in place, report to the DragCellViewAdapterListener, and then send
 * the matching grid notification. Closing an ad stops further reshaping and strips ads from the
 * current list.
 */
package com.evlerio.reader.ui.bookshelf;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.evlerio.core.app.ManagedContext;
import com.evlerio.core.ui.HatGridView;
import com.evlerio.reader.domain.bookshelf.Book;
import com.evlerio.reader.domain.bookshelf.BookCategory;
import com.evlerio.reader.domain.bookshelf.Bookshelf;
import com.evlerio.reader.domain.bookshelf.BookshelfAdPlaceHolder;
import com.evlerio.reader.domain.bookshelf.BookshelfItem;
import com.evlerio.reader.domain.statistics.auto.processor.AutoLogManager;
import com.evlerio.reader.ui.bookshelf.ad.BookshelfAdEarlyAccess;
import com.evlerio.reader.ui.reading.OnAdClosedListener;
import com.evlerio.reader.ui.reading.ad.BaseAdProvider;

import java.util.ArrayList;
import java.util.List;

public class BookshelfItemAdapter extends HatGridView.GridAdapter implements OnAdClosedListener {
    /**
     * Backing list for the grid. Rebinds replace it whole, while drag operations edit it in place,
     * so the positions passed to the notify calls index into it.
     */
    private final ArrayList<BookshelfItem> mDataList = new ArrayList<>();
    private final BookshelfFeatureV4 mShelfFeature;
    private final Context mContext;
    private final BookshelfDataListModifier mBookshelfDataListModifier;
    public DragCellViewAdapterListener mListener;
    private BookshelfItem mDragItem = null;
    private boolean mAnimateItemView = false;
    /**
     * Set by onAdClosed and never reset here. Once true, every rebind copies the data unchanged.
     */
    private boolean mAdClosed = false;
    private final String mFrom;
    private final BaseAdProvider mAdFactory;

    public BookshelfItemAdapter(List<BookshelfItem> itemList, Context context,  String from) {
        this(itemList, context, from, null, null);
    }

    public BookshelfItemAdapter(List<BookshelfItem> itemList, Context context, String from, BookshelfAdEarlyAccess earlyAccess, BaseAdProvider adFactory) {
        mContext = context;
        mShelfFeature = ManagedContext.of(mContext).queryFeature(BookshelfFeatureV4.class);

        if (earlyAccess != null && earlyAccess.support()) {
            mBookshelfDataListModifier = earlyAccess.createAdItemModifier(context, adFactory);
            mAdFactory = adFactory;
            if (mAdFactory != null) {
                mAdFactory.setOnAdClosedListener(this);
            }
        } else {
            // Without ad support mAdFactory stays null, so ad placeholders are never marked as
            // shown.
            mBookshelfDataListModifier = new EmptyBookshelfDataListModifier();
            mAdFactory = null;
        }

        mFrom = from;
        // Runs last because isListStyle reads mFrom, and the modifier must already be chosen.
        reBindData(itemList);
    }

    public int getSize() {
        return mDataList.size();
    }

    /**
     * The position argument is ignored; only the flag is stored.
     */
    public void setAnimateItemView(int position, boolean needUpdate) {
        mAnimateItemView = needUpdate;
    }

    public void setAdapterListener(DragCellViewAdapterListener listener) {
        mListener = listener;
    }

    public boolean isSameItems(List<BookshelfItem> data) {
        return BookshelfUtils.isSameItems(mDataList, data);
    }

    public void notifyItemModified(BookshelfItem item) {
        // Matches by identity (==), not equals. Nothing is notified when the item is not found.
        for (int i = 0; i < getItemCount(); ++i) {
            if (getItem(i) == item) {
                notifyItemsModified(i, 1);
                return;
            }
        }
    }

    public void reBindData(List<BookshelfItem> data) {
        doReBindData(data, false);
    }

    /**
     * The active flag is true only when called from notifyActive, and it is forwarded to the
     * modifier. Null data leaves both the list and the grid untouched.
     */
    private void doReBindData(List<BookshelfItem> data, boolean active) {
        if (data != null) {
            // The modifier receives the old list together with the new data, so its result is
            // taken before mDataList is cleared.
            if (!mAdClosed && isListStyle() && data.size() != 0) {
                List<BookshelfItem> dataList = mBookshelfDataListModifier.modifyBookshelfDataList(mDataList, data, active);
                mDataList.clear();
                mDataList.addAll(dataList);
            } else {
                mDataList.clear();
                mDataList.addAll(data);
            }

            notifyItemsChanged();
        }
    }

    public void mergeItem(BookshelfItem srcItem, BookshelfItem distItem, int position) {
        if (mListener != null) {
            // The listener gets the live list before srcItem's index is looked up.
            mListener.onItemMerged(mDataList, srcItem, distItem, position);
        }

        try {
            // An absent srcItem yields -1, and any exception thrown by the removal notification is
            // swallowed.
            final int start = mDataList.indexOf(srcItem);
            notifyItemsRemoved(start, 1);
        } catch (Throwable th) {
            // ignore this exception
        }
    }

    public void setDragItem(BookshelfItem item, boolean needNotifyItem) {
        BookshelfItem old = mDragItem;
        mDragItem = item;
        // Only clearing the drag item redraws the previous one, returning its cell to Normal
        // status; setting a new drag item sends no notification.
        if (mDragItem == null && needNotifyItem) {
            notifyItemModified(old);
        }
    }

    public BookshelfItem getDragItem() {
        return mDragItem;
    }

    public void pullout(BookCategory parent, BookshelfItem outItem) {
        if (mListener != null) {
            // Insertion at the head and the listener call both happen only when a listener is set.
            mDataList.add(0, outItem);
            mListener.onPullout(parent, outItem);
        }

        notifyItemsAdded(0, 1);
    }

    public void alterItemPosition(BookshelfItem item, int props) {
        if (item == null) {
            return;
        }

        final int oldPos = mDataList.indexOf(item);
        // The item is expected to be in the list, since remove(-1) would throw
        // IndexOutOfBoundsException.
        mDataList.remove(oldPos);

        // The target is clamped after the removal. For example, with 5 items and the item at index
        // 1 removed, 4 remain, so props 9 gives newPos 4 and the item is appended at the end.
        int newPos = Math.min(mDataList.size(), props);
        mDataList.add(newPos, item);

        if (mListener != null) {
            mListener.onMoving(item, newPos);
        }

        notifyItemsMoved(oldPos, 1, newPos);
    }

    public int indexOf(BookshelfItem item) {
        return mDataList.indexOf(item);
    }

    @Override
    public View getItemView(int position, View convertView, ViewGroup parent) {
        parent.setClipChildren(false);
        // While animating, the recycled view is discarded so a fresh cell is built.
        View itemView = getItemCellView(position, mAnimateItemView ? null : convertView, parent);
        // Replaces the centred WRAP_CONTENT params set in getItemCellView, so cells fill the
        // parent width.
        itemView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return itemView;
    }

    @Override
    public int getItemCount() {
        return mDataList == null ? 0 : mDataList.size();
    }

    @Override
    public Object getItem(int position) {
        return mDataList == null ? null : mDataList.get(position);
    }

    private View getItemCellView(int position, View convertView, ViewGroup parent) {
        BookshelfItemView itemView;
        BookshelfItem item = (BookshelfItem) getItem(position);
        boolean itemIsBook = item instanceof Book;
        if (itemIsBook || item instanceof BookCategory) {
            // A recycled view is reused only if its class matches the current style, which
            // isListStyle reads from the Bookshelf singleton on every call.
            if (checkConvertView(convertView)) {
                itemView = (BookshelfItemView) convertView;
            } else {
                if (isListStyle()) {
                    itemView = new BookshelfListItemView(mContext);
                } else {
                    itemView = new BookshelfGridItemView(mContext);
                }

                // Logging tags are attached only to newly built views: "fr" holds mFrom, and a
                // lowercased shelf type is added when the source is "bookshelf".
                if (!TextUtils.isEmpty(mFrom)) {
                    AutoLogManager.get().addExtraInfoToView("fr", mFrom, itemView);
                    if (TextUtils.equals("bookshelf", mFrom)) {
                        AutoLogManager.get().addExtraInfoToView("type", Bookshelf.get().getBookShelfType().toString().toLowerCase(), itemView);
                    }

                }
            }

            boolean inEditMode = mShelfFeature.getInSelectMode();
            if (inEditMode) {
                itemView.setInSelectMode(true);
                int selectNum = 0;
                // A book counts as 1 or 0 depending on whether it is selected; a category reports
                // how many of its items are selected.
                if (itemIsBook) {
                    selectNum = mShelfFeature.isItemSelected((Book) item) ? 1 : 0;
                } else if (item instanceof BookCategory) {
                    selectNum = mShelfFeature.countOfSelectedItems((BookCategory) item);
                }
                itemView.setSelectedCountInEditMode(selectNum);
            } else {
                itemView.setInSelectMode(false);
            }

            if (itemView instanceof BookshelfItemView) {
                itemView.setItemData(item);
            }
            itemView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL));
            // The dragged item is recognised by identity and drawn in Draged status.
            itemView.setItemStatus((item == mDragItem) ? DragItemStatus.Draged : DragItemStatus.Normal);
            return itemView;
        } else if (item instanceof BookshelfAdPlaceHolder) {
            // An ad placeholder supplies its own view, which is never recycled, and it is marked
            // as shown each time it is bound if a factory exists.
            View adView = ((BookshelfAdPlaceHolder) item).getAdView();
            if (mAdFactory != null) {
                mAdFactory.markAdShown(adView);
            }
            return adView;
        }
        // Items of any other type produce no view.
        return null;
    }

    private boolean checkConvertView(View convertView) {
        if (convertView instanceof BookshelfListItemView && isListStyle()) {
            return true;
        } else if (convertView instanceof BookshelfGridItemView && !isListStyle()) {
            return true;
        }
        return false;
    }

    private boolean isListStyle() {
        // The "search" source always uses grid cells, even when the shelf is in list mode.
        return Bookshelf.get().isListBookshelf() && !TextUtils.equals(mFrom, "search");
    }

    public void notifyActive(List<BookshelfItem> data) {
        doReBindData(data, true);
    }

    @Override
    public void onAdClosed() {
        mAdClosed = true;
        clearAdsInList();
    }

    private void clearAdsInList() {
        // The modifier edits the live list and is also handed this adapter.
        mBookshelfDataListModifier.removeAdsInList(mDataList, this);
    }

    /**
     * Callbacks come from the drag paths: onPullout after insertion, onMoving after the move, and
     * onItemMerged before the removal is notified.
     */
    public interface DragCellViewAdapterListener {
        void onPullout(BookCategory parent, Object item);

        void onMoving(Object item, int position);

        void onItemMerged(List<BookshelfItem> list, Object srcObj, Object dstObj, int position);
    }
}
