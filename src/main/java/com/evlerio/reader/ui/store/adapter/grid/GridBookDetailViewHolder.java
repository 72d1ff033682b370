/*
 * Fills a book-detail cell from a GridBookDetailItem and, when the item reports time left, runs a
 * once-a-second countdown in place of the recommendation text. onBindView sets the title and
 * description and shows the cover only when getShowUrl is non-empty. It then either starts the
 * timer or binds the recommendation and hides the countdown. The timer reaches the holder through
 * a WeakReference and writes the hours, minutes and seconds fields on each tick.
 */
package com.evlerio.reader.ui.store.adapter.grid;

import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.evlerio.reader.ui.store.adapter.BaseImageViewHolder;
import com.evlerio.reader.ui.store.data.GridBookDetailItem;
import com.evlerio.store.R;

import java.lang.ref.WeakReference;

public class GridBookDetailViewHolder extends BaseImageViewHolder<GridBookDetailItem> {

    private TextView mTitleTv, mRecomendTv, mDescTv;
    private ImageView mBannerImg;
    private View mCountDown;
    private TextView mHours, mMinutes, mSeconds;
    /**
     * Each holder runs at most one timer at a time: startCountDown cancels the previous timer
     * before creating the next one.
     */
    private CountDownTimerTask mCountDownTimer;

    public GridBookDetailViewHolder(View root) {
        super(root);
        mTitleTv = root.findViewById(R.id.store__feed_book_grid_book_detail_title);
        mRecomendTv = root.findViewById(R.id.store__feed_book_grid_book_detail_recommend);
        mDescTv = root.findViewById(R.id.store__feed_book_grid_book_detail_desc);
        mBannerImg = root.findViewById(R.id.store__feed_book_common_cover);
        mCountDown = root.findViewById(R.id.store__feed_book_grid_book_detail_count_down);
        mHours = root.findViewById(R.id.store__feed_book_grid_book_detail_hours);
        mMinutes = root.findViewById(R.id.store__feed_book_grid_book_detail_minutes);
        mSeconds = root.findViewById(R.id.store__feed_book_grid_book_detail_seconds);
    }

    @Override
    public void onBindView(GridBookDetailItem data) {
        super.onBindView(data);

        mTitleTv.setText(data.title);
        mDescTv.setText(data.desc);

        String url = data.getShowUrl();
        if (TextUtils.isEmpty(url)) {
            // INVISIBLE rather than GONE keeps the cover's space in the layout when there is no
            // URL.
            mBannerImg.setVisibility(View.INVISIBLE);
        } else {
            mBannerImg.setVisibility(View.VISIBLE);
            bindImageView(url, mBannerImg);
        }

        long countDownRemain = data.getCountDownRemain();
        // A remaining time of zero or less shows the recommendation text instead of the countdown.
        if (countDownRemain > 0) {
            mRecomendTv.setVisibility(View.GONE);
            mCountDown.setVisibility(View.VISIBLE);
            startCountDown(countDownRemain);
        } else {
            bindHideableTextView(data.recommend, mRecomendTv);
            mCountDown.setVisibility(View.GONE);
        }
    }

    private void startCountDown(long time) {
        if (mCountDownTimer != null) mCountDownTimer.cancel();
        // With an interval of 1000 ms, onTick fires about once a second and receives the
        // milliseconds still left.
        mCountDownTimer = new CountDownTimerTask(time, 1000, this);
        mCountDownTimer.start();
    }

    @Override
    protected boolean enableClick() {
        return true;
    }

    static class CountDownTimerTask extends CountDownTimer {
        private WeakReference<GridBookDetailViewHolder> viewHolderWeakReference;

        public CountDownTimerTask(long millisInFuture, long countDownInterval, GridBookDetailViewHolder gridBookDetailViewHolder) {
            super(millisInFuture, countDownInterval);
            viewHolderWeakReference = new WeakReference<>(gridBookDetailViewHolder);
        }

        @Override
        public void onTick(long millis) {
            GridBookDetailViewHolder gridBookDetailViewHolder = viewHolderWeakReference.get();
            // Once the holder has been garbage-collected there is nothing left to update, so the
            // timer stops itself.
            if (gridBookDetailViewHolder == null) {
                cancel();
                return;
            }
            // Show the remaining time as two-digit hours, minutes and seconds
            long second = millis / 1000;
            // For 3725000 ms: second is 3725, hours is 1, minute is 3725 % 3600 / 60 = 2 and secd
            // is 5, shown as 01, 02 and 05. An hours value of 100 or more prints all its digits.
            long hours = second / 3600, minute = second % 3600 / 60, secd = second % 60;
            gridBookDetailViewHolder.mHours.setText((hours >= 10 ? "" : "0") + hours);
            gridBookDetailViewHolder.mMinutes.setText((minute >= 10 ? "" : "0") + minute);
            gridBookDetailViewHolder.mSeconds.setText((secd >= 10 ? "" : "0") + secd);
        }

        @Override
        public void onFinish() {

        }
    }
}
