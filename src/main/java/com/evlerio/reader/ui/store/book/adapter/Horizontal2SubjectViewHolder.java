package com.evlerio.reader.ui.store.book.adapter;

import android.view.View;
import android.widget.ImageView;

import androidx.annotation.NonNull;

import com.evlerio.reader.ui.store.adapter.BaseImageViewHolder;
import com.evlerio.reader.ui.store.book.data.BookSubjectItem;
import com.evlerio.reader.ui.store.book.data.HorizontalSubjectItem;
import com.evlerio.store.R;

/**
 * Shows two subject banners, each pairing a background image with a book cover. The four image
 * views are looked up after inflation. onBindView then passes items 0 and 1 to bindItem, which
 * loads both images through the base bindImageView and makes the background open the subject
 * through onAdClick.
 */
public class Horizontal2SubjectViewHolder extends BaseImageViewHolder<HorizontalSubjectItem> {

    private ImageView mbg1;
    private ImageView mbg2;
    private ImageView mBookCover1;
    private ImageView mBookCover2;

    public Horizontal2SubjectViewHolder(@NonNull View itemView) {
        super(itemView);
        runAfterViewInflated(new Runnable() {
            @Override
            public void run() {
                mbg1 = itemView.findViewById(R.id.store_feed_book_subject_bg1);
                mbg2 = itemView.findViewById(R.id.store_feed_book_subject_bg2);
                mBookCover1 = itemView.findViewById(R.id.store_feed_book_subject_book1);
                mBookCover2 = itemView.findViewById(R.id.store_feed_book_subject_book2);
            }
        });
    }

    @Override
    public void onBindView(HorizontalSubjectItem feedItem) {
        super.onBindView(feedItem);
        bindItem(mbg1, mBookCover1, feedItem.getItem(0));
        bindItem(mbg2, mBookCover2, feedItem.getItem(1));
    }

    private void bindItem(ImageView bg, ImageView bookCover, BookSubjectItem subjectItem) {
        if(subjectItem == null) {
            // With no subject, the background turns INVISIBLE so its slot keeps its space. The
            // cover turns GONE.
            bg.setVisibility(View.INVISIBLE);
            bookCover.setVisibility(View.GONE);
        } else {
            bg.setVisibility(View.VISIBLE);
            bookCover.setVisibility(View.VISIBLE);
            bindImageView(subjectItem.bannerUrl, bg);
            bindImageView(subjectItem.coverUrl, bookCover);

            // A fresh listener replaces the previous one on every bind, and it captures this
            // bind's subjectItem. A recycled card therefore never opens the subject it showed
            // before.
            bg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onAdClick(subjectItem);
                }
            });
        }
    }
}
