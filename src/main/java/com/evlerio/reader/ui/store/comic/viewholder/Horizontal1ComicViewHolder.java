/*
 * Fills a single-comic row: title, summary, a category line and a nested ComicBookCardViewHolder
 * for the cover. onBindView builds the category text from the chapter count and joined labels,
 * switches the cover URL to a larger variant and hands it to the card. It also puts a rank badge
 * at the title's end when the item's layout is "rank". Recycling is passed on to the nested card,
 * because the adapter does not manage that card.
 */
package com.evlerio.reader.ui.store.comic.viewholder;

import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.evlerio.reader.ui.store.adapter.BaseViewHolder;
import com.evlerio.reader.ui.store.comic.data.ComicBookItem;
import com.evlerio.store.R;

public class Horizontal1ComicViewHolder extends BaseViewHolder<ComicBookItem> {

    private TextView mTitle;
    private TextView mDesc;
    private TextView mCategory;
    /**
     * Created by hand from the card child view, not by the adapter, so it gets bind and recycle
     * calls only from this holder.
     */
    private ComicBookCardViewHolder comicBookCardViewHolder;

    @Override
    protected boolean enableClick() {
        return true;
    }

    public Horizontal1ComicViewHolder(@NonNull View itemView) {
        super(itemView);
        runAfterViewInflated(new Runnable() {
            @Override
            public void run() {
                mTitle = itemView.findViewById(R.id.store_feed_book_comic_title);
                mDesc = itemView.findViewById(R.id.store_feed_book_comic_desc);
                mCategory = itemView.findViewById(R.id.store_feed_book_comic_category);
                // The card holder exists only after inflation, so onBindView and onViewRecycled
                // rely on the views being ready.
                comicBookCardViewHolder = new ComicBookCardViewHolder(itemView.findViewById(R.id.store_feed_book_comic_card));
            }
        });
    }

    @Override
    public void onBindView(ComicBookItem item) {
        super.onBindView(item);
        // A null item hides the row. The badge code below then clears the title drawable.
        if (item == null) {
            mRootView.setVisibility(View.GONE);
        } else {
            mTitle.setText(item.title);
            mDesc.setText(item.summary);

            // The line is the formatted chapter count, then "·" and categoryAll when that is
            // non-empty. For example, labels "A B " are appended after the count and a dot; with
            // no labels only the count remains.
            StringBuilder tempSB = new StringBuilder();
            //更新章节数
            tempSB.append(mContext.getString(R.string.store__comic__count, item.chapterCount));

            //拼接书籍标签
            if (!TextUtils.isEmpty(item.categoryAll)) {
                tempSB.append( "·");
                tempSB.append(item.categoryAll);
            }
            mCategory.setText(tempSB);
            //封面调整
            String coverUrl = item.coverUrl;
            // String.replace swaps every "l200" in the URL for "W320", e.g. ".../l200/x.jpg"
            // becomes ".../W320/x.jpg". URLs without "l200" are passed on unchanged.
            if (coverUrl != null && coverUrl.contains("l200")) {
                coverUrl = coverUrl.replace("l200", "W320");
            }
            comicBookCardViewHolder.bindView(mData, coverUrl);

            mRootView.setVisibility(View.VISIBLE);
        }

        //设置排行图片
        //rank表示排行
        if (item != null && item.layout.equals("rank")) {
            //设置排行图片
            switch (item.adIndex) {
                // adIndex 0, 1 and 2 pick badges rank_1, rank_2 and rank_3; any other index
                // removes the badge. For example, the second entry (adIndex 1) gets rank_2.
                case 0:
                    Drawable drawable = mContext.getResources().getDrawable(R.drawable.general__comic_rank_1);
                    // setCompoundDrawables draws with the drawable's own bounds, so they must be
                    // set to its minimum size first or the badge would not show.
                    drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                    mTitle.setCompoundDrawables(null, null, drawable, null);
                    break;
                case 1:
                    Drawable drawable2 = mContext.getResources().getDrawable(R.drawable.general__comic_rank_2);
                    drawable2.setBounds(0, 0, drawable2.getMinimumWidth(), drawable2.getMinimumHeight());
                    mTitle.setCompoundDrawables(null, null, drawable2, null);
                    break;
                case 2:
                    Drawable drawable3 = mContext.getResources().getDrawable(R.drawable.general__comic_rank_3);
                    drawable3.setBounds(0, 0, drawable3.getMinimumWidth(), drawable3.getMinimumHeight());
                    mTitle.setCompoundDrawables(null, null, drawable3, null);
                    break;
                default:
                    //移除
                    mTitle.setCompoundDrawables(null, null, null, null);
            }
        } else {
            // Rows are reused, so the badge must be cleared explicitly here. Otherwise a badge
            // from an earlier ranked item would stay on a non-ranked title.
            mTitle.setCompoundDrawables(null, null, null, null);
        }
    }

    @Override
    protected void onViewRecycled() {
        super.onViewRecycled();
        // Forwards the recycle to the nested card, which the adapter does not see. Its pending
        // deferred bind can then be skipped.
        comicBookCardViewHolder.notifyViewRecycled();
    }
}
