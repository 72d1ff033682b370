/*
 * Lays out a feed row of three cells and fills each one on bind with a sub-view chosen by the type
 * of the matching AdItem. After inflation, the constructor collects the three FrameLayouts into
 * mGridList in a fixed order, so item i of the Grid3BookItem goes to cell i. Each bind first
 * empties all cells. It then inflates a fresh detail, book-list or banner layout into each cell
 * and binds it with a new holder of the matching type, which is not kept.
 */
package com.evlerio.reader.ui.store.adapter.grid;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

import com.evlerio.reader.ui.store.adapter.BaseImageViewHolder;
import com.evlerio.reader.ui.store.data.AdItem;
import com.evlerio.reader.ui.store.data.Grid3BookItem;
import com.evlerio.reader.ui.store.data.GridBookDetailItem;
import com.evlerio.reader.ui.store.data.GridBookListItem;
import com.evlerio.reader.ui.store.data.SingleBannerItem;
import com.evlerio.store.R;

import java.util.ArrayList;
import java.util.List;

public class Grid3BookItemViewHolder extends BaseImageViewHolder<Grid3BookItem> {

    private FrameLayout mBigBookDetail;
    private FrameLayout mGrid1;
    private FrameLayout mGrid2;

    /**
     * The list order is the cell order: the big detail cell is index 0, then the two others.
     */
    private List<FrameLayout> mGridList = new ArrayList<>();

    public Grid3BookItemViewHolder(@NonNull View itemView) {
        super(itemView);

        runAfterViewInflated(new Runnable() {
            @Override
            public void run() {
                mBigBookDetail = itemView.findViewById(R.id.store_feed_book_grid_big_book_detail);
                mGrid1 = itemView.findViewById(R.id.store_feed_book_grid_righttop);
                mGrid2 = itemView.findViewById(R.id.store_feed_book_grid_rightbottom);
                mGridList.add(mBigBookDetail);
                mGridList.add(mGrid1);
                mGridList.add(mGrid2);
            }
        });

    }

    @Override
    public void onBindView(Grid3BookItem data) {
        try {
            // The cells are cleared before the null check, so a null entry leaves them empty as
            // well as hiding the row.
            mBigBookDetail.removeAllViews();
            mGrid1.removeAllViews();
            mGrid2.removeAllViews();
        } catch (Throwable e) {
            throw e;
        }

        super.onBindView(data);

        if (data == null) {
            mRootView.setVisibility(View.GONE);
            return;
        }

        // The item list must hold at most three entries, one per cell in mGridList. An item of any
        // other type leaves its cell empty.
        for (int i = 0; i < data.mItemList.size(); i++) {
            AdItem adItem = data.getItem(i);

            if (adItem instanceof GridBookDetailItem) {
                addGridBigBookDetail(mGridList.get(i), (GridBookDetailItem) adItem);
            } else if (adItem instanceof GridBookListItem) {
                addGridBookList(mGridList.get(i), (GridBookListItem) adItem);
            } else if (adItem instanceof SingleBannerItem) {
                addGridBanner(mGridList.get(i), (SingleBannerItem) adItem);
            }
        }

        mRootView.setVisibility(View.VISIBLE);

    }

    private void addGridBanner(FrameLayout frameLayout, SingleBannerItem data) {
        // Inflating with attachToRoot set to true returns the FrameLayout itself. Since the cell
        // was emptied first, its child 0 is the root of the banner just added.
        View view = LayoutInflater.from(mContext).inflate(R.layout.store__feed_book_grid_big_banner, frameLayout, true);
        ViewGroup childAt = (ViewGroup) view;
        GridBannerViewHolder gridBannerViewHolder = new GridBannerViewHolder(childAt.getChildAt(0));
        gridBannerViewHolder.bindView(data);
    }


    private void addGridBookList(FrameLayout frameLayout, GridBookListItem data) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.store__feed_book_grid_big_booklist, frameLayout, true);
        ViewGroup viewGroup = (ViewGroup) view;
        GridBooklistViewHolder gridBooklistViewHolder = new GridBooklistViewHolder(viewGroup.getChildAt(0));
        gridBooklistViewHolder.bindView(data);
    }


    private void addGridBigBookDetail(FrameLayout frameLayout, GridBookDetailItem data) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.store__feed_book_grid_big_book_detail, frameLayout, true);
        ViewGroup viewGroup = (ViewGroup) view;
        GridBookDetailViewHolder gridBookDetailViewHolder = new GridBookDetailViewHolder(viewGroup.getChildAt(0));
        gridBookDetailViewHolder.bindView(data);
    }


}
