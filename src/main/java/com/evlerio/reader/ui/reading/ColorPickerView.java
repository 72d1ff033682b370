package com.evlerio.reader.ui.reading;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Picks a colour: a band of hues across and of saturation down; the point marks the pick.
 */
public class ColorPickerView extends View {
    /**
     * Told of a pick: the colour, the hue it came from (full saturation) and the saturation.
     */
    public interface OnColorChangedListener {
        void onColorChanged(int color, int originalColor, float saturation);
    }

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private OnColorChangedListener mListener = null;
    private float mHue = 0;
    private float mSaturation = 1f;

    public ColorPickerView(Context context) {
        this(context, null);
    }

    public ColorPickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnColorChangedListenner(OnColorChangedListener listener) {
        mListener = listener;
    }

    /**
     * Puts the point on the given hue colour and saturation.
     */
    public void resetPoint(int originalColor, float saturation) {
        float[] hsv = new float[3];
        Color.colorToHSV(originalColor, hsv);
        mHue = hsv[0];
        mSaturation = Math.max(0, Math.min(1, saturation));
        invalidate();
    }

    private int colorAt(float hue, float saturation) {
        return Color.HSVToColor(new float[]{hue, saturation, 1f});
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth();
        int h = getHeight();
        if (w <= 0 || h <= 0) {
            return;
        }
        int step = Math.max(1, w / 60);
        for (int x = 0; x < w; x += step) {
            for (int y = 0; y < h; y += step) {
                mPaint.setColor(colorAt(360f * x / w, 1f - (float) y / h));
                canvas.drawRect(x, y, x + step, y + step, mPaint);
            }
        }
        mPaint.setColor(Color.BLACK);
        mPaint.setStyle(Paint.Style.STROKE);
        canvas.drawCircle(mHue / 360f * w, (1f - mSaturation) * h, step * 2, mPaint);
        mPaint.setStyle(Paint.Style.FILL);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (getWidth() <= 0 || getHeight() <= 0) {
            return false;
        }
        mHue = Math.max(0, Math.min(359.9f, event.getX() / getWidth() * 360f));
        mSaturation = Math.max(0, Math.min(1, 1f - event.getY() / getHeight()));
        invalidate();
        if (event.getAction() == MotionEvent.ACTION_UP && mListener != null) {
            mListener.onColorChanged(colorAt(mHue, mSaturation), colorAt(mHue, 1f), mSaturation);
        }
        return true;
    }
}
