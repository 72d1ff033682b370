/*
 * Draws a ring of small rectangular ticks around the center of its intrinsic size and colors them
 * by masking. draw builds the tick path once and paints it into an offscreen layer. It then calls
 * drawDial, which fills the whole area with a SRC_IN paint so color lands only on tick pixels. In
 * the running state that fill is a sweep gradient that setRotation turns; in the pause state it is
 * one flat faded color. setSegmentColor, setSegmentAlpha and setIntrinsicSize create the gradient,
 * so one of them must run before setRotation.
 */
package com.evlerio.reader.ui.general;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.SweepGradient;
import android.graphics.drawable.Drawable;

public class SegmentDialDrawable extends Drawable {

    private static final int DEFAULT_DRAWABLE_PADDING = 0;
    private static final int DEFAULT_SEGMENT_COLOR = 0xFFFFFFFF;
    /**
     * Alpha out of 255 for the faded tick color; getGradientFromColor replaces the segment color's
     * own alpha with this value.
     */
    private static final int DEFAULT_SEGMENT_ALPHA = 92;

    /**
     * Ticks around the full circle; 200 gives 1.8 degrees between neighbours.
     */
    private static final int DEFAULT_SEGMENT_COUNT = 200;

    /**
     * Tick size in whole pixels, rounded from the constructor arguments; the subclass sizes its
     * arc stroke from mSegmentLength.
     */
    protected int mSegmentWidth;
    protected int mSegmentLength;
    private int mDrawablePadding = DEFAULT_DRAWABLE_PADDING;
    private int mSegmentColor = DEFAULT_SEGMENT_COLOR;
    private int mSegmentAlpha = DEFAULT_SEGMENT_ALPHA;

    private int mSegmentsCount = DEFAULT_SEGMENT_COUNT;

    /**
     * Zero until setIntrinsicSize runs; draw, the gradient center and the subclass arc all use
     * these rather than getBounds.
     */
    private int mIntrinsicHeight;
    private int mIntrinsicWidth;
    /**
     * mPaint draws the tick shapes that act as the mask; mPausePaint and mRunningPaint only color
     * what mPaint has already laid down.
     */
    private Paint mPaint = new Paint();
    private Paint mPausePaint = new Paint();
    private Paint mRunningPaint = new Paint();

    /**
     * Built lazily on the first draw and then kept, so later changes to count, padding or size do
     * not reshape the ticks.
     */
    private Path mPath;
    private Matrix mPathMatrix = new Matrix();
    private Matrix mGradientMatrix = new Matrix();
    private SweepGradient mSweepGradient;

    public static final int STATE_RUNNING = 0;
    public static final int STATE_PAUSE = 1;

    private int mState = STATE_RUNNING;

    public SegmentDialDrawable(float length, float width) {
        mSegmentLength = Math.round(length);
        mSegmentWidth = Math.round(width);

        mPaint.setAntiAlias(true);

        // The pause color is the segment color at mSegmentAlpha; both color paints use SRC_IN, so
        // they keep only pixels already drawn in the layer.
        mPausePaint.setColor(getGradientFromColor());
        mPausePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        mRunningPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
    }

    @Override
    public void draw(Canvas canvas) {
        int width = getIntrinsicWidth();
        int height = getIntrinsicHeight();

        float angle = 360.0f / (float) mSegmentsCount;
        if (mPath == null) {
            mPath = new Path();
            // Each pass rotates every tick added so far by one step about the center, then adds a
            // fresh tick at the top; after mSegmentsCount passes the first tick has turned a full
            // 360 degrees. With width 100 and mSegmentWidth 4, each tick spans x 48 to 52 and runs
            // from the padding down by mSegmentLength.
            for (int i = 0; i < mSegmentsCount; i++) {//初始化画路径
                mPathMatrix.setRotate(angle, width / 2, height / 2);
                mPath.transform(mPathMatrix);
                mPath.addRect(
                        (width - mSegmentWidth) / 2,
                        mDrawablePadding,
                        (mSegmentWidth + width) / 2,
                        mDrawablePadding + mSegmentLength,
                        Path.Direction.CCW);
            }
            mPath.close();
        }

        // The separate layer means SRC_IN only sees the ticks, not what the canvas already holds,
        // so the fill shows through the ticks alone; restore composites the result back.
        canvas.saveLayer(0, 0, width, height, null);
        canvas.drawPath(mPath, mPaint);
        drawDial(canvas);
        canvas.restore();
    }

    protected void drawDial(Canvas canvas) {
        int width = getIntrinsicWidth();
        int height = getIntrinsicHeight();
        // Any other state value adds no fill, leaving the ticks in mPaint's own color.
        switch (mState) {
            case STATE_RUNNING:
                canvas.drawRect(0, 0, width, height, mRunningPaint);
                break;
            case STATE_PAUSE:
                canvas.drawRect(0, 0, width, height, mPausePaint);
                break;
        }
    }

    /**
     * Only the running paint follows the Drawable alpha, color filter and dither; the pause color
     * keeps mSegmentAlpha.
     */
    @Override
    public void setAlpha(int alpha) {
        mRunningPaint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        mRunningPaint.setColorFilter(colorFilter);
    }

    @Override
    public void setDither(boolean dither) {
        mRunningPaint.setDither(dither);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public int getAlpha() {
        return mRunningPaint.getAlpha();
    }

    public int getSegmentColor() {
        return mSegmentColor;
    }

    public void setSegmentColor(int color) {
        mSegmentColor = color;
        // Both colors derive from mSegmentColor, so the pause paint and the gradient are rebuilt
        // together.
        mPausePaint.setColor(getGradientFromColor());
        initSweepGradient();
    }

    public void setSegmentAlpha(int alpha){
        mSegmentAlpha = alpha;
        mPausePaint.setColor(getGradientFromColor());
        initSweepGradient();
    }

    public void setSegmentsCount(int segmentsCount) {
        mSegmentsCount = segmentsCount;
    }

    public int getDrawablePadding() {
        return mDrawablePadding;
    }

    public void setDrawablePadding(float radius) {
        mDrawablePadding = Math.round(radius);
    }

    public void setIntrinsicSize(float width, float height) {
        mIntrinsicWidth = Math.round(width);
        mIntrinsicHeight = Math.round(height);
        initSweepGradient();
    }

    /**
     * The colors sit evenly at 0, 1/3, 2/3 and 1 of the sweep. The faded color holds for the first
     * two thirds, then brightens to the full segment color just before the sweep closes. Each call
     * replaces the shader, so a rotation set earlier is not applied to the new one.
     */
    public void initSweepGradient(){
        int colors[] = new int[4];
        colors[0] = colors[1] = colors[2] = getGradientFromColor();
        colors[3] = mSegmentColor;
        mSweepGradient = new SweepGradient(mIntrinsicWidth / 2, mIntrinsicHeight / 2, colors, null);
        mRunningPaint.setShader(mSweepGradient);
    }

    @Override
    public int getIntrinsicHeight() {
        return mIntrinsicHeight;
    }

    @Override
    public int getIntrinsicWidth() {
        return mIntrinsicWidth;
    }

    public void setRotation(float rotation) {
        // SweepGradient starts at the 3 o'clock direction, so subtracting 90 makes rotation 0
        // start at 12 o'clock. For example, rotation 90 puts the start at 3 o'clock, with the
        // brightest part just behind it.
        mGradientMatrix.setRotate(rotation - 90, mIntrinsicWidth / 2, mIntrinsicHeight / 2);
        mSweepGradient.setLocalMatrix(mGradientMatrix);
    }

    public void setState(int state) {
        mState = state;
    }

    /**
     * Keeps the RGB of mSegmentColor and swaps its alpha for mSegmentAlpha; with the defaults that
     * is white at alpha 92.
     */
    protected int getGradientFromColor() {
        int baseColor = mSegmentColor;
        int newColor = Color.argb(mSegmentAlpha, Color.red(baseColor), Color.green(baseColor),
                Color.blue(baseColor));
        return newColor;
    }
}
