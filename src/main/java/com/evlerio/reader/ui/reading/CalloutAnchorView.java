/*
 * Marks a callout with either a numbered badge or a caption bubble with a pointer, both placed
 * top-center in a frame. setShowTextView swaps which one is visible, and the constructor starts
 * with the number. The inner view reserves space for a small circle and a triangle and places them
 * above or below the caption by comparing the callout's target and caption y positions. Child
 * clipping is disabled so the badge and pointer can draw outside view bounds.
 */
package com.evlerio.reader.ui.reading;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.evlerio.core.ui.UiUtils;
import com.evlerio.reader.domain.document.Callout;
import com.evlerio.reader.ui.general.DkNumView;
import com.evlerio.reader.ui.general.RoundRectDrawable;
import com.evlerio.readercore.R;

public class CalloutAnchorView extends FrameLayout {

    private final DkNumView mNumView;
    private final AnchorTextView mTextView;

    public CalloutAnchorView(Context context, Callout callout, int number) {
        super(context);
        setClipChildren(false);

        mNumView = newNumView(context);
        mNumView.setText(Integer.toString(number));
        mTextView = new AnchorTextView(context, callout);

        addView(mNumView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.CENTER_HORIZONTAL));
        addView(mTextView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.CENTER_HORIZONTAL));

        setShowTextView(false);
    }

    public void setShowTextView(boolean show) {
        mNumView.setVisibility(show ? INVISIBLE : VISIBLE);
        mTextView.setVisibility(show ? VISIBLE : INVISIBLE);
    }

    @Override
    protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
        // The badge is drawn shifted up by half its height, so it sits centered on the view's top
        // edge.
        if (child == mNumView) {
            canvas.save();
            canvas.translate(0, -(child.getHeight() / 2));
            boolean ret = super.drawChild(canvas, child, drawingTime);
            canvas.restore();
            return ret;
        }
        return super.drawChild(canvas, child, drawingTime);
    }

    private DkNumView newNumView(Context context) {
        DkNumView view = new DkNumView(context, null);
        view.setTextColor(Color.WHITE);
        view.setGravity(Gravity.CENTER);
        view.setTextSize(UiUtils.dip2px(context, 8));
        view.setBackgroundResource(R.drawable.reading__callout_indicator_view__item_bg_1);

        return view;
    }


    /**
     * Draws the caption bubble plus a circle and triangle pointing toward the callout target.
     */
    private class AnchorTextView extends FrameLayout {
        private final Paint mPaint;
        private final RichLabelView mCaptionView;
        private final int mCircleRadius;
        private final int mArrowHeight;
        private final boolean mArrowDirectUp;

        public AnchorTextView(Context context, Callout callout) {
            super(context);
            setWillNotDraw(false);
            setClipChildren(false);

            mPaint = newPaint();
            mArrowDirectUp = isArrowDireceUp(callout);
            mCircleRadius = UiUtils.dip2px(context, 6);
            mArrowHeight = UiUtils.dip2px(context, 20);

            mCaptionView = new RichLabelView(context, callout.getTitleBlock());
            mCaptionView.setMaxWidth((int) callout.getCaptionWidth());
            int hp = UiUtils.dip2px(context, 10);
            mCaptionView.setTextSize(UiUtils.dip2px(context, 18));
            mCaptionView.setPadding(hp, hp, hp, hp);
            mCaptionView.setBackgroundDrawable(new RoundRectDrawable(hp / 2, hp / 2, Color.WHITE));
            addView(mCaptionView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        }

        /**
         * Adds half the arrow height plus the circle diameter to the caption's height; with a 6dp
         * radius and a 20dp arrow that is 10 + 12 = 22dp extra.
         */
        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            setMeasuredDimension(getMeasuredWidth(), getMeasuredHeight() + mArrowHeight / 2 + (mCircleRadius * 2));
        }

        @Override
        public void draw(Canvas canvas) {
            canvas.save();
            // For a downward arrow, shapes and caption are all shifted up by the full height, so
            // the view extends upward from where it is laid out.
            canvas.translate(0, mArrowDirectUp ? 0 : -getHeight());

            Path path = new Path();
            if (mArrowDirectUp) {
                // The circle uses half of mCircleRadius as its radius. The triangle's tip sits at
                // twice mCircleRadius and its base one arrow height lower, under the caption,
                // which super.draw paints afterward over the lower part.
                canvas.drawCircle(getWidth() / 2, mCircleRadius / 2, mCircleRadius / 2, mPaint);
                path.moveTo(getWidth() / 2, mCircleRadius * 2);
                path.lineTo(getWidth() / 2 + (mArrowHeight / 2), mArrowHeight + (mCircleRadius * 2));
                path.lineTo(getWidth() / 2 - (mArrowHeight / 2), mArrowHeight + (mCircleRadius * 2));
            } else {
                canvas.drawCircle(getWidth() / 2, getHeight() - mCircleRadius / 2, mCircleRadius / 2, mPaint);
                path.moveTo(getWidth() / 2 - (mArrowHeight / 2), getHeight() - (mCircleRadius * 2) - mArrowHeight);
                path.lineTo(getWidth() / 2 + (mArrowHeight / 2), getHeight() - (mCircleRadius * 2) - mArrowHeight);
                path.lineTo(getWidth() / 2, getHeight() - (mCircleRadius * 2));
            }

            path.close();
            canvas.drawPath(path, mPaint);

            super.draw(canvas);
            canvas.restore();
        }

        @Override
        protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
            canvas.save();
            // Only for an upward arrow is the caption moved down past the circle and half the
            // arrow; otherwise it stays at the top with the shapes below.
            canvas.translate(0, mArrowDirectUp ? (mArrowHeight / 2 + mCircleRadius * 2) : 0);
            boolean ret = super.drawChild(canvas, child, drawingTime);
            canvas.restore();
            return ret;
        }

        private Paint newPaint() {
            Paint paint = new Paint();
            paint.setAntiAlias(true);
            paint.setColor(Color.WHITE);
            paint.setStyle(Paint.Style.FILL);
            paint.setStrokeWidth(UiUtils.dip2px(getContext(), (float) 1.5));
            return paint;
        }

        private boolean isArrowDireceUp(Callout callout) {
            PointF targetPos = callout.getTargetPos();
            PointF captionPos = callout.getCaptionPos();
            // Screen y grows downward, so the arrow points up when the target is at or above the
            // caption; equal y also counts as up.
            return Float.compare(targetPos.y, captionPos.y) <= 0;
        }
    }
}
