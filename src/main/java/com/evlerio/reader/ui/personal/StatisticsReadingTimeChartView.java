/*
 * Draws a day-long reading-time chart: a background band, a filled smooth curve of the samples,
 * vertical dividers at the quarter marks and hour labels along the bottom. updateTimeChartPath
 * stores the samples and their maximum, then requests a redraw. onDraw rebuilds both paths from
 * those values on every pass. The chart area ends mTimeChartVerPadding above the bottom edge,
 * which leaves that strip for the labels. A zero maximum skips the curve and its outline entirely.
 */
package com.evlerio.reader.ui.personal;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.evlerio.common.PublicFunc;
import com.evlerio.reader.ui.general.ReaderUi;
import com.evlerio.readercore.R;

public class StatisticsReadingTimeChartView extends View {

    /**
     * Both paddings are in pixels. Horizontal padding is zero, so the chart spans the full width.
     */
    private final int mTimeChartHorizontalPadding;
    private final int mTimeChartVerPadding;
  
    /**
     * 阅读时间图表的背景
     */
    private Drawable mTimeChartBgDrawable;

    /**
     * 阅读时间图表画笔
     */
    private Paint mTimeChartPaint;

    /**
     * 阅读时间图表边框线画笔
     */
    private Paint mTimeChartBorderPaint;

    /**
     * 阅读时间图表
     */
    private Path mTimeChartPath;

    /**
     * 阅读时间图表边框线
     */
    private Path mTimeChartBorderPath;

    /**
     * 阅读时间统计
     */
    private float[] mTimeConsumings;

    /**
     * 单位的时间统计Text文本画笔
     */
    private Paint mTimeTextPaint;

    /**
     * 关键整点时刻分界线画笔
     */
    private Paint mVerticalTimeLinePaint;

    /**
     * 阅读时间统计中的最大阅读时间
     */
    private float mMaxConsuming = 0;

 
    public StatisticsReadingTimeChartView(Context context) {
        this(context, null);
    }

    public StatisticsReadingTimeChartView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Makes sure onDraw is called even though the view sets no background of its own.
        setWillNotDraw(false);

        mTimeChartHorizontalPadding = PublicFunc.dip2px(getContext(), 0);
        mTimeChartVerPadding = PublicFunc.dip2px(getContext(), 20);
        mTimeChartBgDrawable = new ColorDrawable(
                getContext().getResources().getColor(R.color.general__shared__162944e6));

        mTimeChartPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mTimeChartPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        mTimeChartPaint.setColor(getResources().getColor(R.color.general__shared__f56f3a4d));
        mTimeChartBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mTimeChartBorderPaint.setStyle(Paint.Style.STROKE);
        mTimeChartBorderPaint.setColor(getResources().getColor(R.color.general__shared__f56f3a));
        mTimeChartBorderPaint.setStrokeWidth(PublicFunc.dip2px(getContext(), 2));
        mTimeChartPath = new Path();
        mTimeChartBorderPath = new Path();

        // Three zero samples until updateTimeChartPath runs. With a zero maximum, nothing curved
        // is drawn.
        mTimeConsumings = new float[] {
                0, 0, 0
        };

        mTimeTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mTimeTextPaint.setColor(getResources().getColor(R.color.general__shared__838a8f));
        mTimeTextPaint.setTextSize(ReaderUi.dip2px(getContext(), 10));

        mVerticalTimeLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mVerticalTimeLinePaint.setColor(getResources().getColor(R.color.general__shared__ffffff33));
    }

    /**
     * Keeps the array by reference. The maximum scales all heights so that the largest sample
     * reaches the top edge.
     */
    public void updateTimeChartPath(float[] timeConsumings) {
        mTimeConsumings = timeConsumings;
        mMaxConsuming = 0;
        for (float consuming : timeConsumings) {
            if (mMaxConsuming < consuming) {
                mMaxConsuming = consuming;
            }
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The path objects are reused, so they are cleared on each pass; otherwise segments from
        // earlier frames would pile up.
        mTimeChartPath.reset();
        mTimeChartBorderPath.reset();
  
	    final int width = getMeasuredWidth();
        final int height = getMeasuredHeight();
        int drawableExtraY = PublicFunc.dip2px(getContext(), 1.5f);
        // The background reaches 1.5 dp below the chart baseline and stops short of the label
        // strip.
        mTimeChartBgDrawable.setBounds(0, 0, width, height - mTimeChartVerPadding + drawableExtraY);
        mTimeChartBgDrawable.draw(canvas);

        if (mMaxConsuming != 0) {
            mTimeChartPath.moveTo(mTimeChartHorizontalPadding, height - mTimeChartVerPadding);
            float startX = mTimeChartHorizontalPadding;
            // A sample v maps to y = baseY * (1 - v / max). With baseY 200, half the maximum gives
            // y 100 and the maximum gives 0.
            float startY = (height - mTimeChartVerPadding) * (1 - mTimeConsumings[0] / mMaxConsuming);
            mTimeChartPath.lineTo(startX, startY);
            mTimeChartBorderPath.moveTo(startX, startY);
    
            // Integer division of the drawable width by the sample count. With 480 px and 12
            // samples, sample i sits at x = i * 40.
            float unitWidth = (width - mTimeChartHorizontalPadding * 2) / mTimeConsumings.length;
    
            float lastY = 0;
            // Each interior sample, 1 through length - 2, becomes a quadratic control point. Each
            // segment ends halfway toward the next sample in both x and height, so the curve bends
            // toward the samples without passing through them.
            for (int i = 1; i < mTimeConsumings.length - 1; i++) {
                float controlX = mTimeChartHorizontalPadding + i * unitWidth;
                float controlY = (height - mTimeChartVerPadding) * (1 - mTimeConsumings[i] / mMaxConsuming);
                lastY = (height - mTimeChartVerPadding) * (1 - mTimeConsumings[i + 1] / mMaxConsuming);
                float endX = (controlX + (mTimeChartHorizontalPadding + (i + 1) * unitWidth)) / 2;
                float endY = (controlY + lastY) / 2;
                mTimeChartPath.quadTo(controlX, controlY, endX, endY);
                mTimeChartBorderPath.quadTo(controlX, controlY, endX, endY);
            }
            // The last control point sits at the final sample's position (440 px in the example
            // above). The curve ends at the right edge at the first sample's height, so both ends
            // of the curve lie at the same level.
            float controlX = width - mTimeChartHorizontalPadding - unitWidth;
            float controlY = lastY;
            float endX = width - mTimeChartHorizontalPadding;
            float endY = startY;
            mTimeChartPath.quadTo(controlX, controlY, endX, endY);
            mTimeChartBorderPath.quadTo(controlX, controlY, endX, endY);
      
            // Dropping to the baseline and closing turns the curve into a region to fill. The
            // border path stays open, so only the curve itself gets stroked.
            mTimeChartPath.lineTo(width - mTimeChartHorizontalPadding, height - mTimeChartVerPadding);
            mTimeChartPath.close();
            canvas.drawPath(mTimeChartPath, mTimeChartPaint);
        }
    
        // Splits the width into four six-hour quarters, 120 px each for a 480 px view.
        int unitWidthForHour = (width - mTimeChartHorizontalPadding * 2) / (24 / 6);
        final int mVerticalLinePaintWidth = PublicFunc.dip2px(getContext(), 1);
        final int paddingTop = PublicFunc.dip2px(getContext(), 1);
        final int paddingBottom = PublicFunc.dip2px(getContext(), 0.5f);
    
        mVerticalTimeLinePaint.setStrokeWidth(mVerticalLinePaintWidth);

        String textForNow = getResources().getString(R.string.personal__statistics_view__time_0);
        // Labels use the view's bottom edge as their baseline, which places them inside the bottom
        // padding strip.
        canvas.drawText(textForNow, mTimeChartHorizontalPadding, height, mTimeTextPaint);

        // Each divider is shifted left by half its stroke width to centre it on the quarter mark.
        // Its label is centred there by its measured width.
        float lineX6 = mTimeChartHorizontalPadding + unitWidthForHour - mVerticalLinePaintWidth / 2f;
        String text6 = getResources().getString(R.string.personal__statistics_view__time_6);
        canvas.drawLine(lineX6, paddingTop, lineX6 + mVerticalLinePaintWidth,
                height - mTimeChartVerPadding - paddingBottom,
                mVerticalTimeLinePaint);
        canvas.drawText(text6, lineX6 - mTimeTextPaint.measureText(text6) / 2f, height, mTimeTextPaint);

        float lineX12 = mTimeChartHorizontalPadding + unitWidthForHour * 2 - mVerticalLinePaintWidth / 2f;
        String text12 = getResources().getString(R.string.personal__statistics_view__time_12);
        canvas.drawLine(lineX12, paddingTop, lineX12 + mVerticalLinePaintWidth,
                height - mTimeChartVerPadding - paddingBottom,
                mVerticalTimeLinePaint);
        canvas.drawText(text12, lineX12 - mTimeTextPaint.measureText(text12) / 2f, height, mTimeTextPaint);
 
        float lineX18 = mTimeChartHorizontalPadding + unitWidthForHour * 3 - mVerticalLinePaintWidth / 2f;
        String text18 = getResources().getString(R.string.personal__statistics_view__time_18);
        canvas.drawLine(lineX18, paddingTop, lineX18 + mVerticalLinePaintWidth,
                height - mTimeChartVerPadding - paddingBottom,
                mVerticalTimeLinePaint);
        canvas.drawText(text18, lineX18 - mTimeTextPaint.measureText(text18) / 2f, height, mTimeTextPaint);

        String text24 = getResources().getString(R.string.personal__statistics_view__time_24);
        // The last label is right-aligned to the edge so it stays inside the view.
        canvas.drawText(text24, width - mTimeChartHorizontalPadding - mTimeTextPaint.measureText(text24), height,
                mTimeTextPaint);
        
	    // The outline is drawn last, on top of the fill and the dividers.
	    if (mMaxConsuming != 0) {
        canvas.drawPath(mTimeChartBorderPath, mTimeChartBorderPaint);
	    }

    }

}
