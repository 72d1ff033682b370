/*
 * Fills a row of two comics, each slot made of a ComicBookCardViewHolder for the large cover, a
 * title and a one-line text. onBindView reads slots 0 and 1 of the list item and gives each to
 * bindItem with its own views. bindItem picks the big cover URL in a "W640" variant and chooses
 * the text from showInfo or bookInfo. Recycling is passed on to both nested cards.
 */
package com.evlerio.reader.ui.store.comic.viewholder;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.evlerio.reader.ui.store.adapter.BaseViewHolder;
import com.evlerio.reader.ui.store.comic.data.ComicBookItem;
import com.evlerio.reader.ui.store.comic.data.Horizontal2ComicBookItem;
import com.evlerio.store.R;

public class Horizontal2ComicViewHolder extends BaseViewHolder<Horizontal2ComicBookItem> {

    private ComicBookCardViewHolder mCardHolder1;
    private ComicBookCardViewHolder mCardHolder2;
    private TextView mTitle1;
    private TextView mTitle2;
    private TextView mChapter1;
    private TextView mChapter2;


    public Horizontal2ComicViewHolder(@NonNull View itemView) {
        super(itemView);

        // All six views and both card holders exist only after inflation, so binding must not
        // touch them before then.
        runAfterViewInflated(new Runnable() {
            @Override
            public void run() {
                mCardHolder1 = new ComicBookCardViewHolder(itemView.findViewById(R.id.store_feed_book_comic_card1));
                mCardHolder2 = new ComicBookCardViewHolder(itemView.findViewById(R.id.store_feed_book_comic_card2));
                mTitle1 = itemView.findViewById(R.id.store_feed_book_comic_title1);
                mTitle2 = itemView.findViewById(R.id.store_feed_book_comic_title2);
                mChapter1 = itemView.findViewById(R.id.store_feed_book_comic_chapter1);
                mChapter2 = itemView.findViewById(R.id.store_feed_book_comic_chapter2);
            }
        });
    }

    @Override
    public void onBindView(Horizontal2ComicBookItem item) {
        super.onBindView(item);
        // A null item hides that slot's title and text line. Its card is not rebound and is made
        // invisible instead.
        bindItem(mCardHolder1, mTitle1, mChapter1, item.getItem(0));
        bindItem(mCardHolder2, mTitle2, mChapter2, item.getItem(1));
    }

    @Override
    protected void onViewRecycled() {
        super.onViewRecycled();
        // Each nested card is told of the recycle separately, because the adapter only knows this
        // outer holder.
        mCardHolder1.notifyViewRecycled();
        mCardHolder2.notifyViewRecycled();
    }

    /**
     * Applies one slot. An empty slot stays INVISIBLE rather than GONE, so it keeps its width and
     * the other card does not shift.
     */
    private void bindItem(ComicBookCardViewHolder comicBookCardViewHolder, TextView tvTitle, TextView chapter, ComicBookItem comicBookItem) {
        if (comicBookItem == null) {
            comicBookCardViewHolder.itemView.setVisibility(View.INVISIBLE);
            tvTitle.setVisibility(View.GONE);
            chapter.setVisibility(View.GONE);
        } else {
            // This row uses coverBigUrl, not coverUrl, and every "l200" becomes "W640"; e.g.
            // ".../l200/c.jpg" becomes ".../W640/c.jpg".
            String coverUrl = comicBookItem.coverBigUrl;
            //替换封面
            if (coverUrl != null && coverUrl.contains("l200")) {
                coverUrl = coverUrl.replace("l200", "W640");
            }

            comicBookCardViewHolder.bindView(comicBookItem, coverUrl);
            tvTitle.setVisibility(View.VISIBLE);
            tvTitle.setText(comicBookItem.title);
            // The visibility is reset here because an earlier empty item may have hidden this text
            // view.
            chapter.setVisibility(View.VISIBLE);
            /*展示内容：(1) 默认展示漫画简介
            (2) 如果bookInfo=1，则展示漫画的简介
            (3) 如果bookInfo=2，则展示漫画的更新描述
            (4) 如果bookInfo=3，则展示漫画的类型（标签）
            */
            if (comicBookItem.showInfo.equals("summary") || comicBookItem.bookInfo == 1) {
                // The branches are tried in order, and each accepts either the showInfo string or
                // the bookInfo number. So showInfo "update" with bookInfo 1 still shows the
                // summary, because the first test matches on bookInfo. showInfo "" with bookInfo 3
                // shows categoryAll.
                chapter.setText(comicBookItem.summary);
            } else if (comicBookItem.showInfo.equals("update") || comicBookItem.bookInfo == 2) {
                // Shows the chapter count through the store__comic__count format string.
                chapter.setText(mContext.getString(R.string.store__comic__count, comicBookItem.chapterCount));
            } else if (comicBookItem.showInfo.equals("label") || comicBookItem.bookInfo == 3) {
                chapter.setText(comicBookItem.categoryAll);
            } else {
                // Reached when showInfo matches none of "summary", "update" or "label" and
                // bookInfo is not 1, 2 or 3, e.g. showInfo "" with bookInfo 0.
                chapter.setText(comicBookItem.summary);
            }
        }
    }
}
