/*
 * Binds one list row for either an audio book or an audio album, and both use the same layout.
 * Views are found in a callback that runs after inflation. onBindView then picks bindChapter or
 * bindAlbum from the item's runtime type. Each branch sets the visibility of the optional fields
 * itself, because a reused holder can arrive still showing fields from the other kind.
 */
package com.evlerio.reader.ui.store.audio.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.evlerio.reader.ui.store.adapter.BaseImageViewHolder;
import com.evlerio.reader.ui.store.audio.data.AudioAlbumItem;
import com.evlerio.reader.ui.store.audio.data.AudioBookItem;
import com.evlerio.reader.ui.store.data.FeedItem;
import com.evlerio.reader.ui.store.utils.FormatUtils;
import com.evlerio.store.R;

public class AudioBookListItemViewHolder extends BaseImageViewHolder<FeedItem> {
    /**
     * Protected so that subclasses can reach these three shared views.
     */
    protected TextView mPlayCount;
    protected ImageView mCover;
    protected TextView mTitle;
    private TextView mSummary;
    private TextView mChapter;
    private TextView mCategory;
    private TextView mLabel;
    private TextView mPrice;
    private TextView mAlbum;

    public AudioBookListItemViewHolder(@NonNull final View itemView) {
        super(itemView);
        runAfterViewInflated(new Runnable() {
            @Override
            public void run() {
                mPlayCount = itemView.findViewById(R.id.store_feed_book_audio_play_count);
                mCover = itemView.findViewById(R.id.store_feed_book_audio_cover);
                mTitle = itemView.findViewById(R.id.store_feed_book_audio_title);
                mSummary = itemView.findViewById(R.id.store_feed_book_audio_summary);
                mChapter = itemView.findViewById(R.id.store_feed_book_audio_chapter);
                mCategory = itemView.findViewById(R.id.store_feed_book_audio_category);
                mLabel = itemView.findViewById(R.id.store_feed_book_audio_label);
                mPrice = itemView.findViewById(R.id.store_feed_book_audio_price);
                mAlbum = itemView.findViewById(R.id.store_feed_book_audio_album);
            }
        });
    }

    @Override
    public void onBindView(FeedItem viewData) {
        super.onBindView(viewData);
        // Any other FeedItem gets only the base binding, and the views keep what they showed
        // before.
        if (viewData instanceof AudioBookItem) {
            bindChapter((AudioBookItem) viewData);
        } else if (viewData instanceof AudioAlbumItem) {
            bindAlbum((AudioAlbumItem) viewData);
        }
    }

    private void bindAlbum(AudioAlbumItem item) {

        // Album rows hide the book-only fields. bindChapter shows chapter and category again, and
        // its label and price calls decide those two.
        mChapter.setVisibility(View.GONE);
        mCategory.setVisibility(View.GONE);
        mLabel.setVisibility(View.GONE);
        mPrice.setVisibility(View.GONE);

        bindPlayCount(item.playCount);
        mTitle.setText(item.title);
        bindImageView(item.bannerUrl, mCover);
        mSummary.setText(item.desc);
        // The count is formatted into a string resource; zero or less hides the album line.
        if (item.albumCount > 0) {
            mAlbum.setText(mContext.getString(R.string.store__audio__album_count, item.albumCount));
            mAlbum.setVisibility(View.VISIBLE);
        } else {
            mAlbum.setVisibility(View.GONE);
        }
    }

    private void bindChapter(AudioBookItem item) {
        // Hides the album count left over if this holder last showed an album.
        mAlbum.setVisibility(View.GONE);
        mCategory.setVisibility(View.VISIBLE);
        mChapter.setVisibility(View.VISIBLE);
        // Label and price go through bindHideableTextView, as in the card holder, instead of
        // getting a fixed visibility.
        bindHideableTextView(item.getLabel(mContext), mLabel);
        bindHideableTextView(item.getPrice(mContext), mPrice);
        bindPlayCount(item.playCount);
        bindImageView(item.coverUrl, mCover);
        mTitle.setText(item.title);
        mSummary.setText(item.summary);
        // The chapter count comes before the localized suffix, e.g. 12 gives "12" followed by that
        // suffix.
        mChapter.setText(item.chapterCount + mContext.getString(R.string.general__shared__audio_chapter));
        mCategory.setText(item.category);
    }

    private void bindPlayCount(int count) {
        // A count of zero or less hides the view, e.g. 0 is hidden, while 1500 is shown through
        // FormatUtils.formatPlayCount plus the play-count suffix.
        if (count > 0) {
            mPlayCount.setVisibility(View.VISIBLE);
            mPlayCount.setText(FormatUtils.formatPlayCount(mContext, count) + mContext.getString(R.string.store__audio__play_count));
        } else {
            mPlayCount.setVisibility(View.GONE);
        }
    }

    @Override
    protected boolean enableClick() {
        return true;
    }
}
