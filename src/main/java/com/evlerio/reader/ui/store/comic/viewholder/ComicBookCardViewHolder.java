/*
 * Draws one comic cover card inside a larger row holder: a cover image plus either a ranking image
 * or a text label. Row holders build it by hand around a child view and call bindView with a cover
 * URL they have already adjusted. Binding is deferred until inflation ends, and a stale bind is
 * dropped if the item changed or the card was recycled first.
 */
package com.evlerio.reader.ui.store.comic.viewholder;

import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.evlerio.reader.ui.store.adapter.BaseImageViewHolder;
import com.evlerio.reader.ui.store.comic.data.ComicBookItem;
import com.evlerio.store.R;

public class ComicBookCardViewHolder extends BaseImageViewHolder<ComicBookItem>  {

    private ImageView mCover;
    private TextView mLabelTv;
    private ImageView mImg;

    @Override
    protected boolean enableClick() {
        return true;
    }

    /**
     * The three views are looked up only once the card is inflated, so they stay null until then.
     */
    ComicBookCardViewHolder(View audioBookCardView) {
        super(audioBookCardView);
        runAfterViewInflated(new Runnable() {
            @Override
            public void run() {
                mCover = audioBookCardView.findViewById(R.id.store_feed_book_comic_cover);
                mLabelTv = audioBookCardView.findViewById(R.id.store_feed_book_comic_is_vip);
                mImg = audioBookCardView.findViewById(R.id.store_feed_book_comic_img);
            }
        });
    }

    /**
     * Records the item and clears mRecycled right away, before the deferred work runs, so the
     * checks inside the Runnable see the latest call.
     */
    public final void bindView(ComicBookItem comicBookItem, String coverUrl) {
        this.mData = comicBookItem;
        this.mRecycled = false;
        runAfterViewInflated(new Runnable() {
            @Override
            public void run() {
                // A later bindView, or a recycle that happened before inflation finished, makes
                // this queued bind stale. It is dropped so an old item is never drawn over a newer
                // one.
                if (mData != comicBookItem) {
                    return;
                }
                if (mRecycled) {
                    return;
                }
                onBindView(comicBookItem, coverUrl);
            }
        });
    }

    public void onBindView(ComicBookItem item, String coverUrl) {
        super.onBindView(item);
        // With a null or empty coverUrl the whole card is hidden and no label or image is set.
        if (TextUtils.isEmpty(coverUrl)) {
            mRootView.setVisibility(View.GONE);
        } else {
            mRootView.setVisibility(View.VISIBLE);
            //不为空 并且为排行 设置排行图
            if (item.getRankingRes() > 0) {
                //设置排行图
                mLabelTv.setVisibility(View.GONE);
                // A positive ranking resource wins over the label: the text label is hidden and
                // the ranking drawable is shown in its place.
                mImg.setVisibility(View.VISIBLE);

                mImg.setImageResource(item.getRankingRes());
            } else {
                mImg.setVisibility(View.GONE);
                //设置标签
                String label = item.getLabel(mContext);
                bindHideableTextView(label, mLabelTv);
                // The label background is applied only when there is label text to show.
                if (!TextUtils.isEmpty(label)) {
                    mLabelTv.setBackgroundResource(item.getLabelBgResId(mContext));
                }

            }
            //设置pic
            bindImageView(coverUrl, mCover);

        }

    }

}
