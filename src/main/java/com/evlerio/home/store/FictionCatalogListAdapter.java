/*
 * Groups a book's table of contents into blocks of up to 20 chapters and feeds them to an
 * expandable list. The constructor runs setUpdata once, which slices mBookDetail.mTocList into
 * BookCatalogItem groups kept in mDataList, and every other method reads only that list. Group
 * rows show a block's chapter range and summed price, and child rows show one chapter.
 * getChapterIndex maps a group and child position back to a position in the full table of
 * contents.
 */
package com.evlerio.home.store;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evlerio.core.ui.ExpandableListAdapter;
import com.evlerio.home.R;
import com.evlerio.home.domain.shelf.BookDetail;
import com.evlerio.home.domain.shelf.ChapterBaseInfo;

import java.util.LinkedList;
import java.util.List;

public class FictionCatalogListAdapter extends ExpandableListAdapter {

    /**
     * Groups in display order; every group but the last holds exactly 20 chapters, which the range
     * title and getChapterIndex rely on.
     */
    private LinkedList<BookCatalogItem> mDataList = new LinkedList<BookCatalogItem>();
    private Context mContext;
    private BookDetail mBookDetail;

    @Override
    public void requestGroupViewable(int positon) {

    }

    public FictionCatalogListAdapter(Context context, BookDetail bookDetail) {
        super();
        mContext = context;
        mBookDetail = bookDetail;

        // Groups are built only here; nothing else in this class fills mDataList.
        setUpdata();
    }

    @Override
    public int getGroupCount() {
        return mDataList.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return mDataList.get(groupPosition).mChapterInfos.size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return mDataList.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return mDataList.get(groupPosition).mChapterInfos.get(childPosition);
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
            ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(mContext);
        View cellView = inflater.inflate(R.layout.fiction__catalog__cell_view, parent, false);
        BookCatalogItem bookCatalogItem = mDataList.get(groupPosition);
        TextView title = (TextView) cellView.findViewById(R.id.book_catalog__cell_title);
        TextView priceView = (TextView) cellView.findViewById(R.id.book_catalog__cell_price_label);

        if (title != null) {
            String titleRawData = mContext.getString(R.string.home_book_catalog__cell_title);
            // Shows a 1-based chapter range; with 45 chapters, group 2 gives 2*20+1 = 41 to 2*20+5
            // = 45.
            title.setText(String.format(titleRawData, groupPosition * 20 + 1,
                    groupPosition * 20 + bookCatalogItem.mChapterInfos.size()));
        }

        if (priceView != null) {
            // Sums the block's chapter prices; a total of zero shows the free label, otherwise the
            // number is followed by the price suffix string.
            int price = 0;
            for (int index = 0; index < bookCatalogItem.mChapterInfos.size(); index++) {
                price += bookCatalogItem.mChapterInfos.get(index).getPrice();
            }
            if (price == 0) {
                priceView.setText(mContext.getString(R.string.home_book_catalog__cell_free));
            } else {
                priceView.setText(price + mContext.getString(R.string.home_book_catalog__cell_price));
            }
        }

        return cellView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, View convertView,
            ViewGroup parent) {
        BookCatalogItem bookCatalogItem = mDataList.get(groupPosition);

        LayoutInflater inflater = LayoutInflater.from(mContext);
        View cellView = inflater.inflate(R.layout.book_catalog__sub_list_cell_view, parent, false);
        ChapterBaseInfo chapterInfo = bookCatalogItem.mChapterInfos.get(childPosition);

        TextView title = (TextView) cellView.findViewById(R.id.book_catalog__cell_title);
        TextView price = (TextView) cellView.findViewById(R.id.book_catalog__cell_price_label);

        title.setText(chapterInfo.getTitle());

        if (chapterInfo.getPrice() == 0) {
            price.setText(mContext.getString(R.string.home_book_catalog__cell_free));
        } else {
            price.setText(chapterInfo.getPrice() + mContext.getString(R.string.home_book_catalog__cell_price));
        }
        return cellView;
    }

    /**
     * Counts the chapters in all groups before groupPosition and adds childPosition, giving a
     * 0-based index into the full table of contents; with groups of 20, (2, 3) gives 20 + 20 + 3 =
     * 43. When groupPosition is not below the group count the loop body never runs and only
     * childPosition is returned.
     */
    public long getChapterIndex(int groupPosition, int childPosition) {
        long chapterIndex = 0;
        for (int index = 0; index < groupPosition && groupPosition < mDataList.size(); index++) {
            chapterIndex += mDataList.get(index).mChapterInfos.size();
        }
        chapterIndex += childPosition;

        return chapterIndex;
    }

    private void setUpdata() {
        if (mBookDetail.mTocList == null || mBookDetail.mTocList.size() <= 0) {
            return;
        }

        // Ceiling division: 45 chapters give (45 - 1) / 20 + 1 = 3 groups, and 40 give 2.
        int groupCount = (mBookDetail.mTocList.size() - 1) / 20 + 1;
        for (int index = 0; index < groupCount; index++) {
            int beginIndex = index * 20;
            int endIndex = beginIndex + 20;
            try {
                // Clamps the last block to the list end, so for 45 chapters group 2 covers 40 to
                // 45 instead of 40 to 60.
                endIndex = endIndex < mBookDetail.mTocList.size() ? endIndex : mBookDetail.mTocList
                        .size();
                // subList is backed by the table of contents list rather than copying its
                // chapters.
                List<ChapterBaseInfo> chapterList = mBookDetail.mTocList.subList(beginIndex,
                        endIndex);
                if (chapterList.size() > 0) {
                    BookCatalogItem bookCatalogItem = new BookCatalogItem();
                    bookCatalogItem.mChapterInfos = chapterList;
                    mDataList.add(bookCatalogItem);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
