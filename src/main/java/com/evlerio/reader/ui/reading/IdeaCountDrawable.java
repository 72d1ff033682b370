/*
 * Draws a filled rounded badge with a count text centred on one line inside the current bounds.
 * Its size comes from the measured text plus fixed horizontal padding and a fixed height. Callers
 * set the count with setCount, which formats it through a string resource. They also store a
 * separate click rectangle through setClickBounds, which drawing never reads.
 */
package com.evlerio.reader.ui.reading;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.view.Gravity;

import com.evlerio.core.ui.UiUtils;
import com.evlerio.readercore.R;

public class IdeaCountDrawable extends Drawable {
    private final Context mContext;
    private final Paint mPaint;
    private final TextPaint mTextPaint;
    private final int mButtonWidthPadding;
    private final int mButtonHeight;
    private final Rect mClickBounds = new Rect();
    /**
     * Starts empty, so until setCount is called the badge draws no text and its intrinsic width is
     * only the padding.
     */
    private String mIdeaCountText = "";

    public IdeaCountDrawable(Context context) {
        mContext = context;
        mButtonWidthPadding = UiUtils.dip2px(mContext, 7.0f);
        mButtonHeight = UiUtils.dip2px(mContext, 16.0f);
        int mBackground = mContext.getResources().getColor(R.color.eink_reading__idea_count_drawable__background_color);
        int mForeground = mContext.getResources().getColor(R.color.eink_reading__idea_count_drawable__textColor_color);
        mPaint = new Paint();
        mPaint.setColor(mBackground);
        mPaint.setAntiAlias(true);
        mPaint.setStyle(Paint.Style.FILL);

        mTextPaint = new TextPaint();
        mTextPaint.setColor(mForeground);
        mTextPaint.setTextSize(UiUtils.dip2px(context, 10.0f));
        mTextPaint.setSubpixelText(true);
    }

    @Override
    public void draw(Canvas canvas) {
        canvas.drawRoundRect(new RectF(getBounds()), UiUtils.dip2px(mContext, 2.0f), UiUtils.dip2px(mContext, 2.0f), mPaint);
        UiUtils.drawTextInSingleLine(canvas, mIdeaCountText, getBounds(), Gravity.CENTER, mTextPaint);
    }

    @Override
    public void setAlpha(int alpha) {

    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {

    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public int getIntrinsicWidth() {
        // Width is the measured text plus the padding on both sides; for example, text measuring
        // 20 px with 14 px padding gives 20 + 28 = 48.
        return (int) (mTextPaint.measureText(mIdeaCountText) + mButtonWidthPadding * 2);
    }

    @Override
    public int getIntrinsicHeight() {
        return mButtonHeight;
    }

    /**
     * Returns the field itself rather than a copy, so a caller holding it sees later
     * setClickBounds changes.
     */
    public Rect getClickBounds() {
        return mClickBounds;
    }

    public void setClickBounds(int left, int top, int right, int bottom) {
        mClickBounds.set(left, top, right, bottom);
    }

    public void setCount(int count) {
        mIdeaCountText = String.format(mContext.getResources().getString(R.string.reading__reading_view__page_idea_count), count);
    }
}
