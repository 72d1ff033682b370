/*
 * Binds one audio book card inside a row: the play count with a suffix, the cover image and an
 * optional label. Views are looked up directly in the constructor, so the card's view must already
 * be inflated when this holder is built.
 */
package com.evlerio.reader.ui.store.audio.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.evlerio.reader.ui.store.adapter.BaseImageViewHolder;
import com.evlerio.reader.ui.store.audio.data.AudioBookItem;
import com.evlerio.reader.ui.store.utils.FormatUtils;
import com.evlerio.store.R;

public class AudioBookCardViewHolder extends BaseImageViewHolder<AudioBookItem> {
    private TextView mPlayCount;
    private ImageView mCover;
    private TextView mLabel;

    AudioBookCardViewHolder(View itemView) {
        super(itemView);
        mPlayCount = itemView.findViewById(R.id.store_feed_book_audio_play_count);
        mCover = itemView.findViewById(R.id.store_feed_book_audio_cover);
        mLabel = itemView.findViewById(R.id.store_feed_book_audio_label);
    }

    @Override
    public void onBindView(AudioBookItem viewData) {
        super.onBindView(viewData);
        // A null item hides the whole card, so a row with fewer books leaves those slots blank.
        // super.onBindView still runs first, even for null.
        if (viewData == null) {
            mRootView.setVisibility(View.GONE);
            return;
        }
        mRootView.setVisibility(View.VISIBLE);
        // The play count is formatted and shown for any value, zero included, with the localized
        // suffix appended.
        mPlayCount.setText(FormatUtils.formatPlayCount(mContext, viewData.playCount) + mContext.getString(R.string.store__audio__play_count));
        bindImageView(viewData.coverUrl, mCover);
        bindHideableTextView(viewData.getLabel(mContext), mLabel);
    }

    @Override
    protected boolean enableClick() {
        return true;
    }
}
