/*
 * Fills a book-list cell from a GridBookListItem with a title, a description and up to three cover
 * images. Covers are filled in index order from the item's book list. A book without a cover URL
 * hides its slot with INVISIBLE, so the other covers keep their positions.
 */
package com.evlerio.reader.ui.store.adapter.grid;

import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.evlerio.reader.ui.store.adapter.BaseImageViewHolder;
import com.evlerio.reader.ui.store.data.BookItem;
import com.evlerio.reader.ui.store.data.GridBookListItem;
import com.evlerio.store.R;

public class GridBooklistViewHolder extends BaseImageViewHolder<GridBookListItem> {
    public TextView mTitleTv;
    public TextView mDescTv;
    public ImageView mCover1Img;
    public ImageView mCover2Img;
    public ImageView mCover3Img;
    /**
     * This array lets the bind loop reach the three cover views by index.
     */
    public ImageView[] mCovers;

    GridBooklistViewHolder(View root) {
        super(root);
        mTitleTv = root.findViewById(R.id.store__feed_book_grid_booklist_title);
        mDescTv = root.findViewById(R.id.store__feed_book_grid_booklist_desc);
        mCover1Img = root.findViewById(R.id.store__feed_book_grid_booklist_cover1);
        mCover2Img = root.findViewById(R.id.store__feed_book_grid_booklist_cover2);
        mCover3Img = root.findViewById(R.id.store__feed_book_grid_booklist_cover3);
        mCovers = new ImageView[]{mCover1Img, mCover2Img, mCover3Img};


    }

    @Override
    public void onBindView(GridBookListItem data) {
        super.onBindView(data);

        mTitleTv.setText(data.title);
        mDescTv.setText(data.desc);

        int len = data.mItemList.size();
        // The loop stops at the shorter of the book list and the three slots. With 5 books only
        // covers 0 to 2 are bound; with 2 books the third slot keeps whatever visibility and image
        // it had before.
        for (int i = 0; i < len && i < mCovers.length; i++) {
            BookItem bookItem = data.getItem(i);
            String url = bookItem.coverUrl;
            if (!TextUtils.isEmpty(url)) {
                bindImageView(url, mCovers[i]);
                mCovers[i].setVisibility(View.VISIBLE);
            } else {
                mCovers[i].setVisibility(View.INVISIBLE);
            }
        }

    }

    @Override
    protected boolean enableClick() {
        return true;
    }
}
