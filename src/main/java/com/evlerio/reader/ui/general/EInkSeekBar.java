/*
 * Replaces the stock seek bar's drawing and touch handling with ten segments between a minus
 * button on the left and a plus button on the right. onMeasure places the two button drawables and
 * their wider tap rectangles. Both draw and onTouchEvent read those rectangles to compute the same
 * centred segment strip, so they depend on measurement having run first. A touch inside the strip
 * sets progress from its x position, and a tap that starts on a button changes progress by a tenth
 * of the maximum when the finger lifts. The change listener is kept here instead of being handed
 * to the base class, and onTouchEvent calls it after every event.
 */
package com.evlerio.reader.ui.general;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

import com.evlerio.core.ui.UiUtils;
import com.evlerio.einkreader.R;

public class EInkSeekBar extends SeekBar {
    /**
     * Stored here instead of passed to super, so the base class never calls it; onTouchEvent is
     * its only caller.
     */
    private SeekBar.OnSeekBarChangeListener mOnSeekBarChangeListener;

    private final int mButtonPadding = UiUtils.dip2px(getContext(), 15);

    /**
     * Where the current touch went down. (-1, -1) means there is no pending button tap, and it is
     * reset as soon as a drag moves inside the strip.
     */
    private PointF mDownPoint = new PointF(-1, -1);

    private final Rect mAddClickBounds = new Rect();

    private final Rect mReduceClickBounds = new Rect();

    private final Drawable mAddDrawable = this.getResources().getDrawable(R.drawable.reading__shared__add);
    private final Drawable mReduceDrawable = this.getResources().getDrawable(R.drawable.reading__shared__reduce);

    private final Drawable mSeekBarOnDrawable = this.getResources().getDrawable(R.drawable.reading__seekbar_view__on);
    private final Drawable mSeekBarOffDrawable = this.getResources().getDrawable(R.drawable.reading__seekbar_view__off);

    public EInkSeekBar(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected synchronized void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Centres a 30 px tall button vertically, clamped to the view; for example, a height of 60
        // gives top 15 and bottom 45.
        final int buttonTop = Math.max(0, (getMeasuredHeight() - 30) / 2);
        final int buttonBottom = Math.min(buttonTop + 30, getMeasuredHeight());
        mReduceDrawable.setBounds(mButtonPadding, buttonTop, mButtonPadding + 30, buttonBottom);
        // The tap area spans the full height and includes padding on both sides of the icon, so it
        // is wider than the drawn button.
        mReduceClickBounds.set(0, 0, mButtonPadding * 2 + 30, getMeasuredHeight());

        mAddDrawable.setBounds(getMeasuredWidth() - 30 - mButtonPadding, buttonTop,
                getMeasuredWidth() - mButtonPadding, buttonBottom);
        mAddClickBounds.set(getMeasuredWidth() - 30 - mButtonPadding * 2, 0, getMeasuredWidth(), getMeasuredHeight());
    }

    @Override
    public synchronized void draw(final Canvas canvas) {
        mAddDrawable.draw(canvas);
        mReduceDrawable.draw(canvas);

        final int seekBarCount = 10;
        final int seekBarWidth = mSeekBarOffDrawable.getIntrinsicWidth();
        final int seekBarTop = Math.max(0, (getMeasuredHeight() - mSeekBarOffDrawable.getIntrinsicHeight()) / 2);
        final int seekBarBottom = Math.min(getMeasuredHeight(), seekBarTop + mSeekBarOffDrawable.getIntrinsicHeight());

        // The strip is 19 segment widths wide (10 segments with one-width gaps), capped by the
        // space between the tap areas, and centred in that space. For example, with width 400, tap
        // areas of 60 and segment width 10, activeWidth is 190 and leftBound is (400-120-190)/2+60
        // = 105.
        final int activeWidth = Math.min((seekBarCount * 2 - 1) * seekBarWidth, getMeasuredWidth() - mAddClickBounds.width() - mReduceClickBounds.width());
        final int leftBound = (getMeasuredWidth() - mAddClickBounds.width() - mReduceClickBounds.width() - activeWidth) / 2 + mReduceClickBounds.right;
        int seekBarLeft = leftBound;
        // Lit segments round down; for example, progress 45 of 100 gives 4.
        final int onCount = (int) ((float) getProgress() / getMax() * 10);
        final Rect rect = UiUtils.tempRects.acquire();
        // Each step advances by two segment widths, which leaves a one-segment gap between
        // segments.
        for (int i = 0; i < seekBarCount; ++i, seekBarLeft += seekBarWidth * 2) {
            rect.set(seekBarLeft, seekBarTop, seekBarLeft + mSeekBarOffDrawable.getIntrinsicWidth(), seekBarBottom);
            if (i < onCount) {
                mSeekBarOnDrawable.setBounds(rect);
                mSeekBarOnDrawable.draw(canvas);
            } else {
                mSeekBarOffDrawable.setBounds(rect);
                mSeekBarOffDrawable.draw(canvas);
            }
        }
        UiUtils.tempRects.release(rect);
    }

    @Override
    public void setOnSeekBarChangeListener(final SeekBar.OnSeekBarChangeListener onSeekBarChangeListener) {
        mOnSeekBarChangeListener = onSeekBarChangeListener;
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        final int seekBarCount = 10;
        final int seekBarWidth = mSeekBarOffDrawable.getIntrinsicWidth();
        final int activeWidth = Math.min((seekBarCount * 2 - 1) * seekBarWidth, getMeasuredWidth() - mAddClickBounds.width() - mReduceClickBounds.width());
        final int leftBound = (getMeasuredWidth() - mAddClickBounds.width() - mReduceClickBounds.width() - activeWidth) / 2 + mReduceClickBounds.right;

        final float x = event.getX();
        final float y = event.getY();
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            mOnSeekBarChangeListener.onStartTrackingTouch(this);
            // Maps x to progress by clamping it to the strip and scaling. With leftBound 105,
            // activeWidth 190, max 100 and x 200, the result is 95/190*100 = 50.
            if (inActiveArea((int) x, (int) y)) {
                setProgress((int) (Math.min(activeWidth, Math.max(leftBound, x) - leftBound) / (float) activeWidth
                        * getMax()));
            }

            mDownPoint.x = x;
            mDownPoint.y = y;
        }

        if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
            if (inActiveArea((int) x, (int) y)) {
                setProgress((int) (Math.min(activeWidth, Math.max(leftBound, event.getX()) - leftBound) / (float) activeWidth * getMax()));

                // Clearing the down point means a drag that started on a button and slid into the
                // strip does not also step on release.
                mDownPoint.x = -1;
                mDownPoint.y = -1;
            }
        }

        // Steps are getMax()/10 in integer division, clamped to 0..max; for example, max 100 with
        // progress 95 gives 100 after a plus tap.
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            if (mAddClickBounds.contains((int) mDownPoint.x, (int) mDownPoint.y)) {
                setProgress(Math.min(getMax(), getProgress() + getMax() / 10));
            }
            if (mReduceClickBounds.contains((int) mDownPoint.x, (int) mDownPoint.y)) {
                setProgress(Math.max(0, getProgress() - getMax() / 10));
            }

            mDownPoint.x = -1;
            mDownPoint.y = -1;
        }

        // Reported as user-initiated on every event, including moves outside the strip that leave
        // progress unchanged.
        mOnSeekBarChangeListener.onProgressChanged(this, getProgress(), true);
        // Returning true claims the whole gesture, so later move and up events keep arriving here.
        return true;
    }

    private boolean inActiveArea(final int x, final int y) {
        return !mAddClickBounds.contains(x, y) && !mReduceClickBounds.contains(x, y);
    }
}
