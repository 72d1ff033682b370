package com.evlerio.reader.ui.account;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evlerio.reader.domain.store.DkShareBook;
import com.evlerio.reader.ui.general.BookCoverView;
import com.evlerio.readercore.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Off-screen share card for several books: the reason, the date and a row per book (cover, title,
 * author). Drawn into a bitmap by SinaShareBookDialog like the single-book card.
 */
public class ShareMultiBookToWeiboBitmapView extends ShareBookToWeiboBitmapView {
    private final TextView mShareReasonView;
    private final List<BookCoverView> mCoverViews = new ArrayList<>();

    public ShareMultiBookToWeiboBitmapView(Context context, List<DkShareBook> shareBooks) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.share__share_book_to_weibo_bitmap_view__multi, this, true);
        mShareReasonView = (TextView) findViewById(R.id.share__share_book_to_weibo_bitmap_view__share_reason);
        TextView timeView = (TextView) findViewById(R.id.share__share_book_to_weibo_bitmap_view__share_time);
        LinearLayout booksView = (LinearLayout) findViewById(R.id.share__share_book_to_weibo_bitmap_view__books);

        DateFormat format = new SimpleDateFormat("yyyy.MM.dd");
        timeView.setText(format.format(new Date()));

        for (DkShareBook book : shareBooks) {
            View row = LayoutInflater.from(context).inflate(R.layout.share__share_book_to_weibo_bitmap_view__multi_item, booksView, false);
            BookCoverView cover = (BookCoverView) row.findViewById(R.id.share__share_book_to_weibo_bitmap_view__book_cover);
            cover.setCoverFrameStyle();
            cover.setOnlineCoverUri(book.getCoverUri());
            mCoverViews.add(cover);
            ((TextView) row.findViewById(R.id.share__share_book_to_weibo_bitmap_view__book_name)).setText(
                    String.format(getResources().getString(R.string.general__shared__book_title_marks), book.getTitle()));
            ((TextView) row.findViewById(R.id.share__share_book_to_weibo_bitmap_view__book_author)).setText(book.getAuthor());
            booksView.addView(row);
        }
    }

    @Override
    public final boolean isNeedReDraw() {
        for (BookCoverView cover : mCoverViews) {
            if (cover.needsRedraw()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public TextView getReasonView() {
        return mShareReasonView;
    }
}
