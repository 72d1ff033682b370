/*
 * Feed entry showing one comment on a book, taken from the advertisement's first data entry when
 * that entry is a Comment. It turns the comment's score into a whole-number string and a localized
 * score line. When deciding whether the entry changed, it compares the two comments field by
 * field.
 */
package com.evlerio.reader.ui.store.book.data;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.evlerio.reader.ui.store.data.AdItem;
import com.evlerio.reader.ui.store.data.FeedItem;
import com.evlerio.reader.ui.store.data.cms.Advertisement;
import com.evlerio.reader.ui.store.data.cms.Data;
import com.evlerio.store.R;

import java.text.DecimalFormat;

public class BookHighCommentItem extends AdItem {
    /**
     * "#0.##" would print up to two decimals without trailing zeros, but getScoreStr only ever
     * passes whole numbers, so output looks like "4".
     */
    private static final DecimalFormat df = new DecimalFormat("#0.##");
    public Comment comment;

    public BookHighCommentItem(@NonNull Advertisement advertisement, String pageTrackInfo) {
        super(advertisement, pageTrackInfo);
        this.pageTrackInfo = pageTrackInfo;
        this.comment = getComment(advertisement);
    }

    /**
     * Returns null when the advertisement, its dataInfo or its datas list is missing, when the
     * list is empty, or when the first entry is not a Comment. Later entries are never examined.
     */
    private Comment getComment(Advertisement advertisement) {
        if (advertisement == null || advertisement.dataInfo == null || advertisement.dataInfo.datas.size() == 0) {
            return null;
        }
        Data data = advertisement.dataInfo.datas.get(0);
        if (data instanceof Comment) {
            return (Comment) data;
        }
        return null;
    }

    /**
     * Scores below 2 stay 0, and from 2 up they are rounded half up. For example 4.5 → floor(5.0)
     * → "5", 3.4 → floor(3.9) → "3", and 1.9 → "0". A null comment also gives "0".
     */
    public String getScoreStr() {
        double content = 0;
        if (comment != null) {
            if (comment.score >= 2) {
                content = Math.floor(comment.score + 0.5);
            }
            content = Math.floor(content);
        }
        return df.format(content);
    }

    /**
     * With no comment or a zero score_count the no-score string is shown. Otherwise the format
     * string receives the rounded score string and the rating count.
     */
    public String getFormatScore(Context context) {
        return comment == null || comment.score_count == 0 ?
                context.getString(R.string.store__feed_book_no_score) :
                String.format(context.getString(R.string.store__feed_book_score_format), getScoreStr(), comment.score_count);
    }

    @Override
    public boolean areContentsTheSame(FeedItem newItem) {
        if (!super.areContentsTheSame(newItem)) {
            return false;
        }
        if (!(newItem instanceof BookHighCommentItem)) {
            return false;
        }
        BookHighCommentItem item = (BookHighCommentItem) newItem;
        // Two entries without a comment count as the same; one with and one without do not.
        if (comment == null && item.comment == null) {
            return true;
        }
        if (comment != null && item.comment != null) {
            return comment.id == item.comment.id &&
                    comment.score == item.comment.score &&
                    comment.score_count == item.comment.score_count &&
                    comment.create_time == item.comment.create_time &&
                    comment.author == item.comment.author &&
                    TextUtils.equals(comment.author_nick, item.comment.author_nick) &&
                    TextUtils.equals(comment.book_author, item.comment.book_author) &&
                    TextUtils.equals(comment.book_title, item.comment.book_title) &&
                    TextUtils.equals(comment.author_icon, item.comment.author_icon);
        }
        return false;
    }
}
