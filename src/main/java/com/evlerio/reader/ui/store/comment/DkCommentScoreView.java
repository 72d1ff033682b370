/*
 * Draws a five-star rating: a row of gray stars, red stars over the whole points, and a red star
 * clipped to its left half when the fraction is at least 0.5. setScore clamps any float to 0..5
 * and keeps the fraction. When custom_operation is true, a tap maps its x position to a whole
 * score from 1 to 5. Both paths first ask the listener's onPreScoreChange, which can veto the
 * change, then report onScoreChanged with the score cut to an int. The self flag is true for taps
 * and false for setScore.
 */
package com.evlerio.reader.ui.store.comment;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.evlerio.core.ui.TapGesture;
import com.evlerio.core.ui.UiUtils;
import com.evlerio.core.ui.ViewGesture;
import com.evlerio.core.ui.ViewGestureDetector;
import com.evlerio.reader.domain.account.Account;
import com.evlerio.reader.domain.account.AccountManager;
import com.evlerio.readercore.R;

/**
 * 5个star组成的评分view
 */
public class DkCommentScoreView extends View {

    /**
     * The self argument tells tap-driven changes (true) from setScore calls (false).
     */
    public interface OnScoreChangeListener {

        /**
         * 请求改变评分
         *
         * @return true表示拦截了评分的改变, false则继续按流程进行
         */
        boolean onPreScoreChange(final DkCommentScoreView scoreView, boolean self);

        /**
         * 评分已改变
         */
        void onScoreChanged(final DkCommentScoreView scoreView, int score, boolean self);
    }

    private final static int STAR_NUM = 5;

    /**
     * Kept within 0..5; setScore may store a fraction, taps store only whole numbers.
     */
    private float mScore = 0;           // 分值
    private final boolean mUserOperation;  // 是否可以用户操作评分
    private final Drawable mHighScore;
    private final Drawable mNormalScore;
    /**
     * Gap in pixels between neighboring stars; onDraw also shifts the first star right by half of
     * it.
     */
    private final int mScoreSpace;

    private int mWidth;
    private int mHeight;

    private OnScoreChangeListener mListener;
    /**
     * Created only when user operation is enabled, so read-only views get no tap handling.
     */
    private ViewGestureDetector mGestureDetector = null;

    public DkCommentScoreView(Context context, AttributeSet attrs) {
        super(context, attrs);
        final TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.DkCommentScoreView);
        mUserOperation = ta.getBoolean(R.styleable.DkCommentScoreView_custom_operation, false);
        // Captured by the tap listener below; when false, taps change the score without any
        // account check.
        final boolean needLogin = ta.getBoolean(R.styleable.DkCommentScoreView_need_login, true);
        mHighScore = getResources().getDrawable(ta.getResourceId(R.styleable.DkCommentScoreView_high_score,
                R.drawable.bookcity_comment__shared__red_star));
        mNormalScore = getResources().getDrawable(ta.getResourceId(R.styleable.DkCommentScoreView_normal_score,
                R.drawable.bookcity_comment__shared__small_gray_star));
        mScoreSpace = ta.getDimensionPixelSize(R.styleable.DkCommentScoreView_score_space, 5);
        ta.recycle();

        // Gesture wiring happens only here, so mUserOperation cannot enable taps after
        // construction.
        if (mUserOperation) {
            mGestureDetector = new ViewGestureDetector();
            mGestureDetector.pushGesture(new TapGesture());
            mGestureDetector.attach(this);
            mGestureDetector.setGestureListener(new TapGesture.GestureListener() {
                @Override
                public void onTouchDown(View targetView, PointF viewPoint) {
                }

                @Override
                public void onTouchUp(View targetView, PointF viewPoint) {
                }

                @Override
                public void onTouchCancel(View targetView, PointF viewPoint) {
                }

                @Override
                public void onTap(ViewGesture gesture, View targetView, PointF viewPoint) {
                    if (!needLogin) {
                        trackTapEvent(viewPoint);
                        return;
                    }

                    // Without an account the tap only starts an account query whose callbacks are
                    // empty, so that tap is dropped and the user has to tap again.
                    if (AccountManager.get().hasUserAccount()) {
                        trackTapEvent(viewPoint);
                    } else {
                        AccountManager.get().queryUserAccount(new AccountManager.QueryAccountListener() {
                            @Override
                            public void onQueryAccountOk(Account account) {
                            }

                            @Override
                            public void onQueryAccountError(Account account, String error) {
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * 设置评分
     */
    public void setScore(float score) {
        // A veto leaves both the score and the drawing unchanged. Unlike a tap, this path notifies
        // even when the new score equals the old one.
        if (!notifyPreChange(false)) {
            // For example 7 becomes 5, -1 becomes 0, and 3.7 is kept as is.
            mScore = correctionScore(score);
            notifyChanged(false);
            invalidate();
        }
    }

    /**
     * 设置评分
     */
    public void setScore(int score) {
        setScore((float) score);
    }

    /**
     * 获取评分
     */
    public float getScore() {
        return mScore;
    }

    /**
     * 设置评分状态发生改变时的监听类
     */
    public void setScoreChangeListener(OnScoreChangeListener listener) {
        mListener = listener;
    }

    @Override
    protected void onDraw(Canvas canvas) {

        // 画普通评分
        final int leftPadding = getPaddingLeft() + mScoreSpace / 2;
        // The star pitch uses the gray drawable's width for every layer, so the red star must be
        // the same size to line up.
        int width = mNormalScore.getIntrinsicWidth();
        for (int i = 0; i < STAR_NUM; i++) {
            // With left padding 0, spacing 5 and 20 px stars, the stars start at x = 2, 27, 52,
            // 77, 102.
            int leftMargin = leftPadding + (width + mScoreSpace) * i;
            mNormalScore.setBounds(leftMargin, getPaddingTop(), leftMargin + mNormalScore.getIntrinsicWidth(), getPaddingTop() + mNormalScore.getIntrinsicHeight());
            mNormalScore.draw(canvas);
        }

        // 画高评分
        int score = (int) Math.floor(mScore);
        // Whole red stars come from the floor of the score, so 3.6 paints three full red stars.
        for (int i = 0; i < score; i++) {
            int leftMargin = leftPadding + (width + mScoreSpace) * i;
            mHighScore.setBounds(leftMargin, getPaddingTop(), leftMargin + mHighScore.getIntrinsicWidth(), getPaddingTop() + mHighScore.getIntrinsicHeight());
            mHighScore.draw(canvas);
        }

        // 画剪切了一半的高评分star
        if (mScore - score >= 0.5) {
            // Uses the star at index score, just after the full ones. At 3.6 the fraction 0.6
            // paints the left half of the fourth star; at 3.4 no partial star is drawn.
            int leftMargin = leftPadding + (width + mScoreSpace) * score;
            int intrinsicWidth = mHighScore.getIntrinsicWidth();
            int clipWidth = intrinsicWidth / 2;
            // The rect is borrowed from a shared pool and must be released once drawing is done.
            Rect clipRect = UiUtils.tempRects.acquire();
            clipRect.set(leftMargin,
                    getPaddingTop(),
                    leftMargin + clipWidth,
                    getPaddingTop() + mHighScore.getIntrinsicHeight());
            // save and restore confine the clip to this one star, so later drawing on the canvas
            // is not clipped.
            canvas.save();
            canvas.clipRect(clipRect);
            mHighScore.setBounds(leftMargin,
                    getPaddingTop(),
                    leftMargin + mHighScore.getIntrinsicWidth(),
                    getPaddingTop() + mHighScore.getIntrinsicHeight());
            mHighScore.draw(canvas);
            canvas.restore();
            UiUtils.tempRects.release(clipRect);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        final int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
        final int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);
        final int widthSpecSize = MeasureSpec.getSize(widthMeasureSpec);
        final int heightSpecSize = MeasureSpec.getSize(heightMeasureSpec);

        // Only EXACTLY uses the given size; AT_MOST and UNSPECIFIED both take the content size and
        // do not cap it at the spec size.
        if (widthSpecMode == MeasureSpec.EXACTLY) {
            mWidth = widthSpecSize;
        } else {
            // With no padding, 20 px stars and 5 px spacing, this gives 125 px.
            mWidth = getPaddingLeft() + getPaddingRight() + (mHighScore.getIntrinsicWidth() + mScoreSpace) * 5;
        }

        if (heightSpecMode == MeasureSpec.EXACTLY) {
            mHeight = heightSpecSize;
        } else {
            mHeight = getPaddingTop() + getPaddingBottom() + mHighScore.getIntrinsicHeight();
        }

        setMeasuredDimension(mWidth, mHeight);
    }

    // 处理tap事件, 轻击5个star中的任意一颗, 将相应的评分设为该值
    private void trackTapEvent(PointF viewPoint) {
        final int viewWidth = getWidth();
        final int leftPadding = getPaddingLeft();
        final int rightPadding = getPaddingRight();
        final int pointX = (int) viewPoint.x;
        int score;
        // Taps in the left padding give 1 and taps in the right padding give 5.
        if (pointX < leftPadding) {
            score = 1;
        } else if (pointX > viewWidth - rightPadding) {
            score = 5;
        } else {
            // The tap x position, minus the left padding, is divided by the star pitch and rounded
            // up. With no padding, 20 px stars and 5 px spacing, x=30 gives ceil(1.2) = 2.
            score = (int) Math.ceil((pointX - leftPadding) /
                    (float) (mHighScore.getIntrinsicWidth() + mScoreSpace));
        }

        // A tap exactly on the left padding edge gives ceil(0) = 0, which becomes 1. Taps beyond
        // the fifth pitch, such as x = 130 with a 25 px pitch, give 6, which becomes 5.
        if (score <= 0) {
            score = 1;
        } else if (score > 5) {
            score = 5;
        }

        // Tapping the current score fires no callbacks and no redraw.
        if (mScore != score) {
            if (!notifyPreChange(true)) {
                mScore = score;
                invalidate();
                notifyChanged(true);
            }
        }
    }

    // 通知请求改变评分的callback
    private boolean notifyPreChange(boolean self) {
        // Without a listener there is no veto, so the change always goes ahead.
        return mListener != null && mListener.onPreScoreChange(this, self);
    }

    // 通知评分已改变的callback
    private void notifyChanged(boolean self) {
        if (mListener != null) {
            // The cast drops the fraction, so a score of 3.6 is reported as 3.
            mListener.onScoreChanged(this, (int) mScore, self);
        }
    }

    // 校正分数
    private float correctionScore(float score) {
        if (score < 0f) {
            score = 0f;
        } else if (score > 5f) {
            score = 5f;
        }
        return score;
    }
}
