/*
 * Lays out a feed row of two cells and fills each one on bind with a detail, book-list or banner
 * sub-view chosen by the type of the matching AdItem. After inflation, the constructor collects
 * both FrameLayouts into mGridList, so item i of the Grid2BookItem goes to cell i. Each bind
 * empties both cells and inflates fresh layouts bound by new holders. It then sets a top margin
 * only when the entry's mIsFirst flag is set, and finally shows the row.
 */
package com.evlerio.reader.ui.store.adapter.grid;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

import com.evlerio.reader.ui.store.adapter.BaseImageViewHolder;
import com.evlerio.reader.ui.store.data.AdItem;
import com.evlerio.reader.ui.store.data.Grid2BookItem;
import com.evlerio.reader.ui.store.data.GridBookDetailItem;
import com.evlerio.reader.ui.store.data.GridBookListItem;
import com.evlerio.reader.ui.store.data.SingleBannerItem;
import com.evlerio.store.R;

import java.util.ArrayList;
import java.util.List;

public class GridViewHolder extends BaseImageViewHolder<Grid2BookItem> {

    private FrameLayout mGrid1;
    private FrameLayout mGrid2;

    /**
     * The order matters here: mGrid1 is index 0 and mGrid2 is index 1.
     */
    private List<FrameLayout> mGridList = new ArrayList<>();

    public GridViewHolder(@NonNull View itemView) {
        super(itemView);
        runAfterViewInflated(new Runnable() {
            @Override
            public void run() {
                mGrid1 = itemView.findViewById(R.id.store_feed_book_comic_gard1);
                mGrid2 = itemView.findViewById(R.id.store_feed_book_comic_gard2);
                mGridList.add(mGrid1);
                mGridList.add(mGrid2);
            }
        });


    }

    @Override
    public void onBindView(Grid2BookItem data) {
        try {
            mGrid1.removeAllViews();
            mGrid2.removeAllViews();
        } catch (Throwable e) {
            throw e;
        }


        super.onBindView(data);

        // A null entry hides the row after both cells have already been emptied.
        if (data == null) {
            mRootView.setVisibility(View.GONE);
            return;
        }

        // The item list must hold at most two entries, one per cell. An item of any other type
        // leaves its cell empty.
        for (int i = 0; i < data.mItemList.size(); i++) {
            AdItem adItem = data.getItem(i);
            if (adItem instanceof GridBookDetailItem) {
                addGridBookDetail(mGridList.get(i), (GridBookDetailItem) adItem);
            } else if (adItem instanceof GridBookListItem) {
                addGridBookList(mGridList.get(i), (GridBookListItem) adItem);
            } else if (adItem instanceof SingleBannerItem) {
                addGridBanner(mGridList.get(i), (SingleBannerItem) adItem);
            }
        }

        // The margin is reset to 0 when mIsFirst is false, so a recycled holder that once showed a
        // first entry does not keep the larger gap.
        int topMargin = 0;
        if (data.mIsFirst){
            topMargin = mRootView.getResources().getDimensionPixelSize(R.dimen.store__share__list_no_title_margin_top);
        }
        ViewGroup.LayoutParams layoutParams = mRootView.getLayoutParams();
        if (layoutParams instanceof ViewGroup.MarginLayoutParams){
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) layoutParams;
            params.setMargins(params.leftMargin,topMargin,params.rightMargin,params.bottomMargin);
            // requestLayout is needed because changing the existing params object in place does
            // not start a new layout pass.
            mRootView.requestLayout();
        }

        mRootView.setVisibility(View.VISIBLE);
    }

    private void addGridBanner(FrameLayout frameLayout, SingleBannerItem data) {
        // These are two-cell layouts, different from the big ones Grid3BookItemViewHolder
        // inflates, though the same holder classes bind both.
        View view = LayoutInflater.from(mContext).inflate(R.layout.store__feed_book_grid_banner, frameLayout, true);
        ViewGroup childAt = (ViewGroup) view;
        GridBannerViewHolder gridBannerViewHolder = new GridBannerViewHolder(childAt.getChildAt(0));
        gridBannerViewHolder.bindView(data);
    }


    private void addGridBookList(FrameLayout frameLayout, GridBookListItem data) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.store__feed_book_grid_booklist, frameLayout, true);
        ViewGroup viewGroup = (ViewGroup) view;
        GridBooklistViewHolder gridBooklistViewHolder = new GridBooklistViewHolder(viewGroup.getChildAt(0));
        gridBooklistViewHolder.bindView(data);
    }


    private void addGridBookDetail(FrameLayout frameLayout, GridBookDetailItem data) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.store__feed_book_grid_book_detail, frameLayout, true);
        ViewGroup viewGroup = (ViewGroup) view;
        GridBookDetailViewHolder gridBookDetailViewHolder = new GridBookDetailViewHolder(viewGroup.getChildAt(0));
        gridBookDetailViewHolder.bindView(data);
    }
}
