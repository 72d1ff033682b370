/*
 * Turns the tick ring into a progress dial. Instead of a full-area fill, drawDial paints two thick
 * arcs through the ticks: a faded one for the remainder and a full-color one for the progress.
 * setProgressDegree sets the covered angle and requests a redraw. The size and padding setters
 * keep the arc rectangle matched to the ticks.
 */
package com.evlerio.reader.ui.general;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;

public class SegmentDialProgressDrawable extends SegmentDialDrawable {

    private RectF mArcRectF;
    private Paint mArcPaint;
    private float mDegree;

    public SegmentDialProgressDrawable(float lineLength, float lineWidth) {
        super(lineLength, lineWidth);
        init();
    }

    public void init() {
        setState(STATE_PAUSE);
        // Intrinsic size is still zero here, so this rect is empty until setIntrinsicSize or
        // setDrawablePadding replaces it.
        mArcRectF = new RectF(0, 0, getIntrinsicWidth(), getIntrinsicHeight());
        mArcPaint = new Paint();
        mArcPaint.setAntiAlias(true);
        mArcPaint.setColor(getSegmentColor());
        mArcPaint.setStyle(Paint.Style.STROKE);
        // The stroke is centered on the oval inset by the padding, so three tick lengths reach 1.5
        // lengths inward. That covers each tick from the padding to the padding plus its length.
        mArcPaint.setStrokeWidth(mSegmentLength * 3);
        mArcPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
    }

    @Override
    public void setIntrinsicSize(float width, float height) {
        super.setIntrinsicSize(width, height);
        mArcRectF = new RectF(getDrawablePadding(), getDrawablePadding(), width - getDrawablePadding(), height - getDrawablePadding());
    }

    @Override
    public void setDrawablePadding(float radius) {
        super.setDrawablePadding(radius);
        mArcRectF = new RectF(getDrawablePadding(), getDrawablePadding(), getIntrinsicWidth() - getDrawablePadding(), getIntrinsicHeight() - getDrawablePadding());
    }

    public void setProgressDegree(float degree) {
        this.mDegree = degree;
        invalidateSelf();
    }

    @Override
    public void setSegmentColor(int color) {
        super.setSegmentColor(color);
        mArcPaint.setColor(color);
    }

    @Override
    protected void drawDial(Canvas canvas) {
        // 先画底色
        mArcPaint.setColor(getGradientFromColor());
        // Canvas angle 270 is 12 o'clock and sweeps run clockwise. For degree 90, the faded arc
        // runs from 3 o'clock round to 12, and the bright arc below covers 12 to 3 o'clock.
        canvas.drawArc(mArcRectF, 270 + mDegree, 360 - mDegree, false, mArcPaint);
        // 再画前景色
        mArcPaint.setColor(getSegmentColor());
        canvas.drawArc(mArcRectF, 270, mDegree, false, mArcPaint);
    }
}
