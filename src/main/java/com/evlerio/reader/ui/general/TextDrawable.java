package com.evlerio.reader.ui.general;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.Gravity;

/**
 * One line of text drawn in its bounds, placed by the gravity; the text's look is the paint's.
 */
public class TextDrawable extends Drawable {
    private final Context mContext;
    private final TextPaint mPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private String mText = "";
    private int mGravity = Gravity.LEFT | Gravity.TOP;

    public TextDrawable(Context context) {
        mContext = context;
    }

    public TextPaint getPaint() {
        return mPaint;
    }

    public String getText() {
        return mText;
    }

    public void setText(String text) {
        mText = text == null ? "" : text;
        invalidateSelf();
    }

    public void setGravity(int gravity) {
        mGravity = gravity;
        invalidateSelf();
    }

    @Override
    public int getIntrinsicWidth() {
        return (int) Math.ceil(mPaint.measureText(mText));
    }

    @Override
    public int getIntrinsicHeight() {
        final Paint.FontMetricsInt fm = mPaint.getFontMetricsInt();
        return fm.descent - fm.ascent;
    }

    @Override
    public void draw(Canvas canvas) {
        final Rect bounds = getBounds();
        if (TextUtils.isEmpty(mText) || bounds.isEmpty()) {
            return;
        }
        final String text = TextUtils.ellipsize(mText, mPaint, bounds.width(), TextUtils.TruncateAt.END).toString();
        final float width = mPaint.measureText(text);
        final Paint.FontMetrics fm = mPaint.getFontMetrics();
        final float height = fm.descent - fm.ascent;
        final float x;
        switch (mGravity & Gravity.HORIZONTAL_GRAVITY_MASK) {
            case Gravity.RIGHT:
                x = bounds.right - width;
                break;
            case Gravity.CENTER_HORIZONTAL:
                x = bounds.exactCenterX() - width / 2;
                break;
            default:
                x = bounds.left;
                break;
        }
        final float top;
        switch (mGravity & Gravity.VERTICAL_GRAVITY_MASK) {
            case Gravity.BOTTOM:
                top = bounds.bottom - height;
                break;
            case Gravity.CENTER_VERTICAL:
                top = bounds.exactCenterY() - height / 2;
                break;
            default:
                top = bounds.top;
                break;
        }
        canvas.drawText(text, x, top - fm.ascent, mPaint);
    }

    @Override
    public void setAlpha(int alpha) {
        mPaint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        mPaint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
