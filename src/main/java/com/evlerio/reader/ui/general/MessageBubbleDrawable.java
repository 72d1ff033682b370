/*
 * Draws a text message centred on a bubble background loaded from resources, stretched to the
 * drawable's bounds, with white bold anti-aliased text. getDesiredWidth measures the text plus the
 * background's padding and rounds that up to a whole multiple of the background's intrinsic width.
 * An empty or null message draws nothing at all.
 */
package com.evlerio.reader.ui.general;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.Gravity;

import com.evlerio.core.ui.UiUtils;
import com.evlerio.readercore.R;

public class MessageBubbleDrawable extends Drawable {
    private String mMsg = "";
    private final Paint mPaint = new Paint();
    private final Drawable mBgDrawable;

    public MessageBubbleDrawable(Context context) {
        mPaint.setColor(0xffffffff);
        mPaint.setFakeBoldText(true);
        mPaint.setTextSize(UiUtils.dip2px(context, 10));
        mPaint.setAntiAlias(true);
        mPaint.setSubpixelText(true);

        mBgDrawable = context.getResources().getDrawable(
                R.drawable.general__shared__message_bubble);
    }

    public void setMessage(String msg) {
        // Only requests a redraw; the bounds are left unchanged, so this method does not resize
        // the bubble for a longer text.
        mMsg = msg;
        invalidateSelf();
    }

    public float getTextSize() {
        return mPaint.getTextSize();
    }

    public int getDesiredWidth() {
        Rect rect = UiUtils.tempRects.acquire();
        mBgDrawable.getPadding(rect);
        // The background's padding adds room around the text: 50px of text with 8px of padding on
        // each side gives 66, and an intrinsic width of 24 gives ceil(66/24)=3, so the width is
        // 72.
        float w = mPaint.measureText(mMsg) + rect.left + rect.right;
        UiUtils.tempRects.release(rect);
        // Round up to a whole multiple of the bubble's intrinsic width.
        return Math.max(getIntrinsicWidth(), (int) Math.ceil(w / getIntrinsicWidth())
                * getIntrinsicWidth());
    }

    @Override
    public void setAlpha(int alpha) {
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
    }

    @Override
    public int getOpacity() {
        // Returns 0, which matches PixelFormat.UNKNOWN rather than naming a specific opacity.
        return 0;
    }

    @Override
    public void draw(Canvas canvas) {
        if (TextUtils.isEmpty(mMsg)) {
            return;
        }
        Rect bounds = getBounds();
        // The text is centred in the full bounds, not in the area inside the background's padding.
        mBgDrawable.setBounds(bounds);
        mBgDrawable.draw(canvas);
        UiUtils.drawTextInSingleLine(canvas, mMsg, bounds, Gravity.CENTER, mPaint);
    }

    @Override
    public int getIntrinsicWidth() {
        // The size follows the background resource, and getDesiredWidth uses this width as its
        // rounding unit.
        return Math.round(mBgDrawable.getIntrinsicWidth());
    }

    @Override
    public int getIntrinsicHeight() {
        return Math.round(mBgDrawable.getIntrinsicHeight());
    }
}
