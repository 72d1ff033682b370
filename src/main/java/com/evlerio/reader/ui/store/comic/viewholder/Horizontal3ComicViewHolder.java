/*
 * Fills a row of three comics, each slot made of a ComicBookCardViewHolder for the cover, a title
 * and a one-line text. onBindView gives slots 0, 1 and 2 of the list item to bindItem with each
 * slot's views. bindItem hides empty slots, changes the normal cover URL to a "W320" variant, and
 * picks the text from showInfo or bookInfo. Recycling reaches all three nested cards.
 */
package com.evlerio.reader.ui.store.comic.viewholder;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.evlerio.reader.ui.store.adapter.BaseViewHolder;
import com.evlerio.reader.ui.store.comic.data.ComicBookItem;
import com.evlerio.reader.ui.store.comic.data.Horizontal3ComicBookItem;
import com.evlerio.store.R;

public class Horizontal3ComicViewHolder extends BaseViewHolder<Horizontal3ComicBookItem> {

    private ComicBookCardViewHolder mCardHolder1;
    private ComicBookCardViewHolder mCardHolder2;
    private ComicBookCardViewHolder mCardHolder3;
    private TextView mTitle1;
    private TextView mTitle2;
    private TextView mTitle3;
    private TextView mChapter1;
    private TextView mChapter2;
    private TextView mChapter3;

    public Horizontal3ComicViewHolder(@NonNull View itemView) {
        super(itemView);
        // Every view field and all three card holders are assigned only after inflation, so they
        // stay null until this Runnable has run.
        runAfterViewInflated(new Runnable() {
            @Override
            public void run() {
                mCardHolder1 = new ComicBookCardViewHolder(itemView.findViewById(R.id.store_feed_book_comic_card1));
                mCardHolder2 = new ComicBookCardViewHolder(itemView.findViewById(R.id.store_feed_book_comic_card2));
                mCardHolder3 = new ComicBookCardViewHolder(itemView.findViewById(R.id.store_feed_book_comic_card3));
                mTitle1 = itemView.findViewById(R.id.store_feed_book_comic_title1);
                mTitle2 = itemView.findViewById(R.id.store_feed_book_comic_title2);
                mTitle3 = itemView.findViewById(R.id.store_feed_book_comic_title3);
                mChapter1 = itemView.findViewById(R.id.store_feed_book_comic_chapter1);
                mChapter2 = itemView.findViewById(R.id.store_feed_book_comic_chapter2);
                mChapter3 = itemView.findViewById(R.id.store_feed_book_comic_chapter3);
            }
        });
    }

    @Override
    public void onBindView(Horizontal3ComicBookItem item) {
        super.onBindView(item);
        // A null item hides that slot's title and text line. Its card is not rebound and is made
        // invisible instead.
        bindItem(mCardHolder1, mTitle1, mChapter1, item.getItem(0));
        bindItem(mCardHolder2, mTitle2, mChapter2, item.getItem(1));
        // Slot 2 is read the same way as the first two; the list item is built with a capacity of
        // three.
        bindItem(mCardHolder3, mTitle3, mChapter3, item.getItem(2));
    }

    @Override
    protected void onViewRecycled() {
        super.onViewRecycled();
        // The nested cards are not adapter holders, so each must be told of the recycle from here.
        mCardHolder1.notifyViewRecycled();
        mCardHolder2.notifyViewRecycled();
        mCardHolder3.notifyViewRecycled();
    }

    /**
     * Applies one slot. An INVISIBLE card keeps its place in the row, while the title and text
     * collapse with GONE.
     */
    private void bindItem(ComicBookCardViewHolder comicBookCardViewHolder, TextView tvTitle, TextView chapter, ComicBookItem comicBookItem) {
        if (comicBookItem == null) {
            comicBookCardViewHolder.itemView.setVisibility(View.INVISIBLE);
            tvTitle.setVisibility(View.GONE);
            chapter.setVisibility(View.GONE);
        } else {
            // Unlike the two-card row, this uses coverUrl and the smaller "W320" swap, e.g.
            // ".../l200/c.jpg" becomes ".../W320/c.jpg". A null URL is passed on as is, and the
            // card then hides itself.
            String coverUrl = comicBookItem.coverUrl;
            //替换封面
            if (coverUrl != null && coverUrl.contains("l200")) {
                coverUrl = coverUrl.replace("l200", "W320");
            }
            comicBookCardViewHolder.bindView(comicBookItem, coverUrl);
            tvTitle.setVisibility(View.VISIBLE);
            tvTitle.setText(comicBookItem.title);
            // The title and text are made visible again because a reused holder may have hidden
            // them for an empty slot.
            chapter.setVisibility(View.VISIBLE);
            /*展示内容：(1) 默认展示漫画简介
            (2) 如果bookInfo=1，则展示漫画的简介
            (3) 如果bookInfo=2，则展示漫画的更新描述
            (4) 如果bookInfo=3，则展示漫画的类型（标签）
            */
            if (comicBookItem.showInfo.equals("summary") || comicBookItem.bookInfo == 1) {
                // The first matching test wins, on showInfo or bookInfo. For example, showInfo
                // "label" with bookInfo 2 shows the chapter count, since the second test matches
                // on bookInfo first.
                chapter.setText(comicBookItem.summary);
            } else if (comicBookItem.showInfo.equals("update") || comicBookItem.bookInfo == 2) {
                // Uses the same store__comic__count string as the single-comic row's category
                // line.
                chapter.setText(mContext.getString(R.string.store__comic__count, comicBookItem.chapterCount));
            } else if (comicBookItem.showInfo.equals("label") || comicBookItem.bookInfo == 3) {
                // categoryAll is the space-joined label list, trailing space included.
                chapter.setText(comicBookItem.categoryAll);
            } else {
                // Reached when neither field selects a mode, e.g. showInfo "" and bookInfo 0.
                chapter.setText(comicBookItem.summary);
            }


        }
    }
}
