/*
 * Shows up to four search results as a fixed grid of cells and reports taps back to the caller.
 * The constructor inflates the layout and collects the four cells in order a to d, with this view
 * handling each cell's clicks. setBookList fills the cells from a ShelfSearchInfo and shows a
 * browse control only when there are more results than cells. A tap on a cell hands that cell's
 * book to the runnable set by setClickRunable, and the browse control hands the whole search info
 * to the callback set by setViewMoreCellsCallBack. Both callbacks are read only at tap time, so
 * they can be set before or after setBookList.
 */
package com.evlerio.home.search;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.evlerio.core.sys.ParamRunnable;
import com.evlerio.home.R;
import com.evlerio.home.bookshelf.ShelfSearchInfo;
import com.evlerio.reader.services.ShelfBookItem;

import java.util.LinkedList;
import java.util.List;

public class SearchGirdView extends FrameLayout implements View.OnClickListener {

    private ParamRunnable<ShelfBookItem> mClickRunnable;
    private ParamRunnable<ShelfSearchInfo> mShowMoreCellsCallBack;
    /**
     * Cells in layout order; a cell's position in this list is the index of the result it shows.
     */
    private final java.util.List<SearchViewGirdCellView> mCellViews = new java.util.LinkedList<>();
    private final List<ShelfBookItem> mSearchResult = new LinkedList<>();

    public SearchGirdView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater.from(getContext()).inflate(R.layout.search__main_view__gird_view, this);
        SearchViewGirdCellView searchViewGirdCellView = findViewById(R.id.shelf__list_cell__a);
        searchViewGirdCellView.setOnClickListener(this);
        mCellViews.add(searchViewGirdCellView);

        searchViewGirdCellView = findViewById(R.id.shelf__list_cell__b);
        searchViewGirdCellView.setOnClickListener(this);
        mCellViews.add(searchViewGirdCellView);

        searchViewGirdCellView = findViewById(R.id.shelf__list_cell__c);
        searchViewGirdCellView.setOnClickListener(this);
        mCellViews.add(searchViewGirdCellView);

        searchViewGirdCellView = findViewById(R.id.shelf__list_cell__d);
        searchViewGirdCellView.setOnClickListener(this);
        mCellViews.add(searchViewGirdCellView);
    }

    public void setBookList(final ShelfSearchInfo shelfSearchInfo) {
        mSearchResult.clear();

        // Every cell is hidden first so that cells filled by a longer earlier result do not stay
        // on screen.
        for (SearchViewGirdCellView cellView : mCellViews) {
            cellView.setVisibility(INVISIBLE);
        }

        mSearchResult.addAll(shelfSearchInfo.getBookList());
        for (SearchViewGirdCellView cellView : mCellViews) {
            // Fills cells with results in order and stops at the end of the results: with two
            // results, cells 0 and 1 are filled, and at index 2 the check 3 > 2 breaks.
            int index = mCellViews.indexOf(cellView);
            if (index + 1 > mSearchResult.size()) {
                break;
            }
            ShelfBookItem shelfBookItem = mSearchResult.get(index);
            cellView.setVisibility(VISIBLE);
            cellView.setShelfBookItem(shelfBookItem);
        }

        View browseBooks = findViewById(R.id.search__gird_view__browse_books);
        // The listener is replaced on each call and captures this call's search info, so the
        // browse callback always gets the latest list.
        browseBooks.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != mShowMoreCellsCallBack) {
                    mShowMoreCellsCallBack.run(shelfSearchInfo);
                }
            }
        });
        // Browsing is offered only when there are more than four results, more than the cells can
        // show; with exactly four the control is removed from layout.
        if (mSearchResult.size() > 4) {
            browseBooks.setVisibility(VISIBLE);
        } else {
            browseBooks.setVisibility(GONE);
        }
    }

    public void setClickRunable(ParamRunnable<ShelfBookItem> runnable) {
        mClickRunnable = runnable;
    }

    public void setViewMoreCellsCallBack(ParamRunnable<ShelfSearchInfo> runnable) {
        mShowMoreCellsCallBack = runnable;
    }

    @Override
    public void onClick(View v) {
        if (v instanceof SearchViewGirdCellView) {
            SearchViewGirdCellView searchViewGirdCellView = (SearchViewGirdCellView) v;
            if (null != mClickRunnable) {
                mClickRunnable.run(searchViewGirdCellView.bookItem);
            }
        }
    }

    /**
     * Writes the label followed by the count in brackets: "Books" and 12 give "Books (12)".
     */
    public void setTotalLabel(String label, int totalNum) {
        ((TextView)findViewById(R.id.search__gird_view__title)).setText(label + " (" + totalNum + ")");
    }
}
