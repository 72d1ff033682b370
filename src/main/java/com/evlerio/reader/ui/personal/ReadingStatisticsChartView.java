/*
 * Draws a 24-hour reading-time distribution as a smooth green curve with a filled area beneath it.
 * updateTimeChartPath copies the hourly values into a 25-slot array and computes the peak value
 * and the busiest adjacent two-hour window, then requests a redraw. onDraw maps the slots to pixel
 * points and fits a cubic spline through the x and the y coordinates separately with calculate. It
 * then samples each spline segment into a path that is stroked and then closed down to the
 * baseline and filled. The preferred-window caption, markers at hours 6, 12 and 18, the baseline
 * and the hour labels are drawn around the curve.
 */
package com.evlerio.reader.ui.personal;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import com.evlerio.core.ui.UiUtils;
import com.evlerio.readercore.R;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class ReadingStatisticsChartView extends View {

    /**
     * Each spline segment is sampled into this many straight pieces, so the 24 segments give 864
     * line pieces per draw.
     */
    private static final int CALCULATE_CURVE_STEPS = 36;
    private final Path mPath;
    private final Paint mStrokePaint;
    private final Paint mFillPaint;
    private final Paint mTextPaint;
    /**
     * Pixel coordinates of the 25 curve points, cleared and refilled on every draw.
     */
    private final ArrayList<Integer> mCurvePointsY;
    private final ArrayList<Integer> mCurvePointsX;
    /**
     * Slots 0 to 23 hold the hourly values and slot 24 repeats slot 0, so the curve ends at 24:00
     * at the same height it starts at 0:00.
     */
    private int[] mReadingTimes = new int[25];
    /**
     * Largest value in mReadingTimes; when it is 0, onDraw flattens the curve onto the zero line
     * and skips the caption and markers.
     */
    private float mMaxReadingTime;
    /**
     * Hour h such that slots h-1 and h form the busiest pair; onDraw shows it as the span from h-1
     * to h+1 o'clock.
     */
    private long mPreferenceReadingRegionMidTime;

    public ReadingStatisticsChartView(Context context) {
        this(context, null);
    }

    public ReadingStatisticsChartView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Clears the will-not-draw flag so onDraw is invoked for this view.
        setWillNotDraw(false);
        mPath = new Path();
        mStrokePaint = new Paint();
        mStrokePaint.setAntiAlias(true);
        mStrokePaint.setStyle(Paint.Style.STROKE);
        mStrokePaint.setStrokeCap(Paint.Cap.ROUND);
        mStrokePaint.setStrokeJoin(Paint.Join.ROUND);
        mFillPaint = new Paint();
        mFillPaint.setAntiAlias(true);
        mFillPaint.setStyle(Paint.Style.FILL);
        mTextPaint = new Paint();
        mTextPaint.setAntiAlias(true);
        mTextPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        mTextPaint.setTextSize(UiUtils.dip2px(getContext(), 12));
        mCurvePointsX = new ArrayList<Integer>();
        mCurvePointsY = new ArrayList<Integer>();
    }

    /**
     * readingTime must be non-null and hold at least 24 entries; entries past index 23 are
     * ignored.
     */
    public void updateTimeChartPath(int[] readingTime) {
        mReadingTimes = new int[25];
        for (int hour = 0; hour < 24; hour++) {
            mReadingTimes[hour] = readingTime[hour];
        }
        mReadingTimes[24] = mReadingTimes[0];
        // Defaults: the peak starts at slot 0 and the busiest window starts as slots 0 and 1 (mid
        // hour 1).
        mMaxReadingTime = mReadingTimes[0];
        mPreferenceReadingRegionMidTime = 1;
        int mostTimes = mReadingTimes[0] + mReadingTimes[1];

        for (int hour = 0; hour < 25; hour++) {
            if (mMaxReadingTime < mReadingTimes[hour]) {
                mMaxReadingTime = mReadingTimes[hour];
            }
            // The pair ending at hour 1 is already seeded, so the scan starts at 2; the strict
            // comparison keeps the earliest window on ties. Example: 5 minutes at hour 20 and 10
            // at hour 21 gives mid hour 21, shown as 20 to 22. At hour 24 the pair is slot 23 plus
            // the wrapped hour 0.
            if (hour >= 2 && hour <= 24 && mReadingTimes[hour] + mReadingTimes[hour - 1] > mostTimes) {
                mostTimes = mReadingTimes[hour] + mReadingTimes[hour - 1];
                mPreferenceReadingRegionMidTime = hour;
            }
        }

        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        final float paddingLeft = 0;
        final float paddingRight = 0;
        final float paddingTop = UiUtils.dip2px(getContext(), 20);
        final float paddingBottom = UiUtils.dip2px(getContext(), 20);
        // Extra gap kept above and below the curve inside the chart area, so the peak and the zero
        // line stay clear of the caption and the baseline.
        final float paddingVerticalTwo = UiUtils.dip2px(getContext(), 20);

        final int width = getWidth();
        final int height = getMeasuredHeight();
        final int chartHeight = height - (int) paddingTop - (int) paddingBottom;
        final int chartWidth = width - (int) paddingLeft - (int) paddingRight;
        // 24 intervals for 25 points, so point 24 lands on the right edge.
        final float widthInterval = chartWidth * 1.0f / 24;
        float heightInterval = 0;
        // With no reading time the scale is 0 instead of dividing by zero, which would give
        // infinite or NaN coordinates.
        if (mMaxReadingTime == 0) {
            heightInterval = 0;
        } else {
            // Example: a 200 px view with 20 px paddings gives chartHeight 160, so 120 px of curve
            // range; with a peak of 60 each unit is 2 px.
            heightInterval = (chartHeight - paddingVerticalTwo * 2) * 1.0f / mMaxReadingTime;
        }
        // Y of a zero value, 20 dp above the baseline; with the numbers above, zero sits at 160,
        // the peak at 40, and the baseline at 180.
        final float zeroHeight = chartHeight + paddingTop - paddingVerticalTwo;

        if (mMaxReadingTime != 0) {
            mTextPaint.setTextAlign(Paint.Align.CENTER);
            mTextPaint.setColor(getResources().getColor(R.color.general__shared__808c9d));
            String text = getResources().getString(R.string.personal__experience_view__preference_reading_time);
            long startTime = mPreferenceReadingRegionMidTime - 1 < 0 ? 23 : mPreferenceReadingRegionMidTime - 1;
            // When the window ends at slot 24 (hours 23 and 0), the end hour wraps to 1.
            long endTime = mPreferenceReadingRegionMidTime + 1 <= 24 ? mPreferenceReadingRegionMidTime + 1 : 1;
            text = String.format(text, startTime, endTime);
            // The caption's text baseline sits at the top padding line, centred horizontally.
            canvas.drawText(text, width / 2, paddingTop, mTextPaint);
        }

        mCurvePointsX.clear();
        mCurvePointsY.clear();
        for (int hour = 0; hour <= 24; hour++) {
            mCurvePointsX.add((int) (hour * widthInterval));
            mCurvePointsY.add((int) (zeroHeight - mReadingTimes[hour] * heightInterval));
        }

        // Both coordinates are splined against the point index, giving a parametric curve; the two
        // lists hold 24 cubics aligned by index.
        List<Cubic> xCurves = calculate(mCurvePointsX);
        List<Cubic> yCurves = calculate(mCurvePointsY);

        mStrokePaint.setStrokeWidth(UiUtils.dip2px(getContext(), 4));
        mStrokePaint.setColor(getResources().getColor(R.color.general__shared__92c182));
        mPath.reset();
        // eval(0) of the first cubic is the first point itself.
        mPath.moveTo(xCurves.get(0).eval(0), yCurves.get(0).eval(0));
        for (int i = 0; i < xCurves.size(); i++) {
            // u starts at 1/36 because u = 0 of each segment equals the end of the previous one.
            for (int j = 1; j <= CALCULATE_CURVE_STEPS; j++) {
                float u = 1.0F * j / CALCULATE_CURVE_STEPS;
                mPath.lineTo(xCurves.get(i).eval(u), yCurves.get(i).eval(u));
            }
        }
        // Stroked before the closing edges are added, so only the curve gets the thick line.
        canvas.drawPath(mPath, mStrokePaint);
        mFillPaint.setColor(getResources().getColor(R.color.general__shared__daf1d4));
        // Extends the path to the right edge, down to the baseline, left to x = 0, then closes
        // back to the start to fill the area under the curve.
        mPath.lineTo(chartWidth, zeroHeight - mReadingTimes[24] * heightInterval);
        mPath.lineTo(chartWidth, height - paddingBottom);
        mPath.lineTo(0, height - paddingBottom);
        mPath.close();
        canvas.drawPath(mPath, mFillPaint);

        if (mMaxReadingTime != 0) {
            mStrokePaint.setColor(getResources().getColor(R.color.general__shared__ffffff));
            mStrokePaint.setStrokeWidth(UiUtils.dip2px(getContext(), 2));
            mFillPaint.setColor(getResources().getColor(R.color.general__shared__92c182));
            // Each marker is a white ring drawn first with a green dot on top, leaving a white
            // outline around the dot.
            for (int hour = 6; hour < 24; hour += 6) {
                canvas.drawCircle(hour * widthInterval, zeroHeight - mReadingTimes[hour] * heightInterval,
                        UiUtils.dip2px(getContext(), 4), mStrokePaint);
                canvas.drawCircle(hour * widthInterval, zeroHeight - mReadingTimes[hour] * heightInterval,
                        UiUtils.dip2px(getContext(), 3), mFillPaint);
            }
        }
        mStrokePaint.setColor(getResources().getColor(R.color.general__shared__92c182));
        mStrokePaint.setStrokeWidth(1);
        // 1 px baseline at the top of the bottom padding, where the filled area ends.
        canvas.drawLine(0, height - paddingBottom, chartWidth, height - paddingBottom, mStrokePaint);

        mTextPaint.setColor(getResources().getColor(R.color.general__shared__aab2bc));
        mTextPaint.setTextAlign(Paint.Align.LEFT);
        String text = String.format(getResources().getString(R.string.personal__experience_view__time_formatter), 0);
        // Hour labels use the view's bottom edge as their text baseline, inside the bottom
        // padding.
        canvas.drawText(text, 0, height, mTextPaint);

        mTextPaint.setTextAlign(Paint.Align.RIGHT);
        text = String.format(getResources().getString(R.string.personal__experience_view__time_formatter), 24);
        canvas.drawText(text, chartWidth, height, mTextPaint);

        mTextPaint.setTextAlign(Paint.Align.CENTER);
        for (int hour = 6; hour < 24; hour += 6) {
            text = String.format(getResources().getString(R.string.personal__experience_view__time_formatter), hour);
            // Integer arithmetic: with width 1080, hour 6 gives x 270.
            canvas.drawText(text, width * hour / 24, height, mTextPaint);
        }
    }

    /**
     * Fits a natural cubic spline through equally spaced samples. Its end slopes D solve the
     * tridiagonal system 2D0+D1=3(p1-p0), D(i-1)+4Di+D(i+1)=3(p(i+1)-p(i-1)),
     * D(n-1)+2Dn=3(pn-p(n-1)). The system is solved by a forward sweep (gamma, delta) and back
     * substitution. It needs at least two points and returns one cubic per gap. Example: 0, 10, 20
     * gives every D = 10 and segment 0 = 10u, a straight line.
     */
    private List<Cubic> calculate(List<Integer> xs) {
        int n = xs.size() - 1;
        float[] gamma = new float[n + 1];
        float[] delta = new float[n + 1];
        float[] D = new float[n + 1];
        int i;
        // Forward-elimination factors for the diagonal values 2, 4, ..., 4, 2.
        gamma[0] = 1.0f / 2.0f;
        for (i = 1; i < n; i++) {
            gamma[i] = 1 / (4 - gamma[i - 1]);
        }
        gamma[n] = 1 / (2 - gamma[n - 1]);
        // Right-hand sides eliminated in the same forward pass.
        delta[0] = 3 * (xs.get(1) - xs.get(0)) * gamma[0];
        for (i = 1; i < n; i++) {
            delta[i] = (3 * (xs.get(i + 1) - xs.get(i - 1)) - delta[i - 1]) * gamma[i];
        }
        delta[n] = (3 * (xs.get(n) - xs.get(n - 1)) - delta[n - 1]) * gamma[n];

        D[n] = delta[n];
        // Back substitution yields the slope at each point.
        for (i = n - 1; i >= 0; i--) {
            D[i] = delta[i] - gamma[i] * D[i + 1];
        }

        List<Cubic> cubes = new LinkedList<Cubic>();
        for (i = 0; i < n; i++) {
            float a = xs.get(i);
            float b = D[i];
            // With these c and d, each cubic equals p(i) at u=0 and p(i+1) at u=1, and has slopes
            // D(i) and D(i+1) there, so neighbouring segments join smoothly.
            float c = 3 * (xs.get(i + 1) - xs.get(i)) - 2 * D[i] - D[i + 1];
            float d = 2 * (xs.get(i) - xs.get(i + 1)) + D[i] + D[i + 1];
            cubes.add(new Cubic(a, b, c, d));
        }
        return cubes;
    }

    /**
     * Polynomial c0 + c1*u + c2*u^2 + c3*u^3 for u in [0, 1]; eval uses Horner's form.
     */
    private class Cubic {
        private final float c0;
        private final float c1;
        private final float c2;
        private final float c3;

        public Cubic(float a, float b, float c, float d) {
            c0 = a;
            c1 = b;
            c2 = c;
            c3 = d;
        }

        public float eval(float u) {
            return (((c3 * u + c2) * u + c1) * u + c0);
        }
    }
}
