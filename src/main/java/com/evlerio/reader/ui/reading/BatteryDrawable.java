/*
 * Draws a battery icon by stacking a fill drawable over an outline drawable, with the fill sized
 * by a 0 to 100 charge level. Size follows the outline's intrinsic size until setHeight scales the
 * width to keep its aspect ratio. draw centers the outline vertically in the bounds and narrows
 * the fill from the left according to the charge. Colors and filters are applied to both
 * drawables.
 */
package com.evlerio.reader.ui.reading;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import com.evlerio.core.ui.UiUtils;
import com.evlerio.readercore.R;

public class BatteryDrawable extends Drawable {
    private final Context mContext;

    private final Drawable mBatteryDrawable;
    private final Drawable mPowerDrawable;

    private int mHeight;
    private int mWidth;

    private int mPower = 0;

    public BatteryDrawable(Context context) {
        mContext = context;

        mBatteryDrawable = mContext.getResources().getDrawable(R.drawable.general__shared__battery);
        mPowerDrawable = mContext.getResources().getDrawable(R.drawable.general__shared__power);

        mHeight = mBatteryDrawable.getIntrinsicHeight();
        mWidth = mBatteryDrawable.getIntrinsicWidth();
    }

    public void setPower(int power) {
        if (mPower != power) {
            // Clamped to 0..100; for example, 130 is stored as 100.
            mPower = Math.max(0, Math.min(power, 100));
            invalidateSelf();
        }
    }

    public void setColor(int color) {
        mBatteryDrawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        mPowerDrawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        invalidateSelf();
    }

    public void setHeight(int height) {
        mHeight = height;
        // Width keeps the outline's aspect ratio using integer division: a 40x20 outline at height
        // 30 gives 40*30/20 = 60.
        mWidth = mBatteryDrawable.getIntrinsicWidth() * mHeight / mBatteryDrawable.getIntrinsicHeight();
    }

    @Override
    public int getIntrinsicHeight() {
        return mHeight;
    }

    @Override
    public int getIntrinsicWidth() {
        return mWidth;
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        // Rects taken from the shared pool are both released at the end of draw.
        Rect rect = UiUtils.tempRects.acquire();

        rect.left = bounds.left;
        // The +1 rounds the centering offset up: bounds height 25 with mHeight 20 gives
        // (25-20+1)/2 = 3.
        rect.top = bounds.top + (bounds.height() - mHeight + 1) / 2;
        rect.right = rect.left + mWidth;
        rect.bottom = rect.top + mHeight;
        mBatteryDrawable.setBounds(rect);
        mBatteryDrawable.draw(canvas);

        Rect paddings = UiUtils.tempRects.acquire();
        mPowerDrawable.getPadding(paddings);

        // The fill area is the unscaled outline width minus the fill's padding. The fill is that
        // percentage of the area, raised to at least the fill's own padded minimum and capped at
        // the full area. With an area of 30 and power 50 the fill is 15, and the left edge moves
        // right by scale*15, so the fill hugs the right side.
        int contentWidth = mBatteryDrawable.getIntrinsicWidth() - paddings.left - paddings.right;
        float scale = (float) mHeight / (float) mBatteryDrawable.getIntrinsicHeight();
        int powerWidth = Math.round(contentWidth * mPower / 100f);
        powerWidth = Math.max(
                mPowerDrawable.getIntrinsicWidth() - paddings.left - paddings.right,
                powerWidth);
        powerWidth = Math.min(contentWidth, powerWidth);
        rect.left += scale * (contentWidth - powerWidth);
        mPowerDrawable.setBounds(rect);
        mPowerDrawable.draw(canvas);

        UiUtils.tempRects.release(paddings);
        UiUtils.tempRects.release(rect);
    }

    @Override
    public void setAlpha(int alpha) {
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        mBatteryDrawable.setColorFilter(cf);
        mPowerDrawable.setColorFilter(cf);
    }

    @Override
    public int getOpacity() {
        // Always reported as translucent.
        return PixelFormat.TRANSLUCENT;
    }

}
