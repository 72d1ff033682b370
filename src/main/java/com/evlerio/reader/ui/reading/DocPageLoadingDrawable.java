/*
 * Draws the placeholder shown while a document page loads: a loading icon tinted with the reading
 * feature's status color, with a tip line under it, centered together in the drawable's bounds.
 * The icon is a MaskingDrawable that paints a ColorDrawable through the page-loading mask, so
 * recoloring it only means changing that ColorDrawable. Tip text and size are chosen once at
 * construction, while colors are read again from the reading feature on each draw.
 */
package com.evlerio.reader.ui.reading;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.Gravity;

import com.evlerio.core.app.ManagedContext;
import com.evlerio.core.ui.UiUtils;
import com.evlerio.reader.DkApp;
import com.evlerio.reader.ui.general.MaskingDrawable;
import com.evlerio.readercore.R;

public class DocPageLoadingDrawable extends Drawable {
    private final ReadingFeature mReadingFeature;
    private final ColorDrawable mIconColorDrawable;
    private final Drawable mIconMaskDrawable;
    private final MaskingDrawable mIconDrawable;
    private final String mLoadingTip;
    private final float mTextSize;
    /**
     * Bottom of the tip area plus one text size, recomputed by each draw; it stays 0 until the
     * first draw.
     */
    public float mTextBottom = 0;

    public DocPageLoadingDrawable(Context context) {
        mReadingFeature = ManagedContext.of(context).queryFeature(ReadingFeature.class);

        mIconColorDrawable = new ColorDrawable();
        mIconMaskDrawable = context.getResources().getDrawable(R.drawable.reading__shared__page_loading);
        mIconDrawable = new MaskingDrawable(mIconColorDrawable);
        mIconDrawable.setMask(mIconMaskDrawable);

        if (DkApp.get().forEInk()) {
            mLoadingTip = context.getString(R.string.reading__shared__page_loading_b);
            mTextSize = context.getResources().getDimension(R.dimen.general_font__shared__d);
        } else {
            mLoadingTip = context.getString(R.string.reading__shared__page_loading);
            mTextSize = context.getResources().getDimension(R.dimen.general_font__shared__c);
        }

        if (sPaint == null) {
            sPaint = new Paint();
            sPaint.setAntiAlias(true);
            sPaint.setSubpixelText(true);
            sPaint.setTextSize(mTextSize);
        }
    }

    /**
     * Alpha and color filters are ignored; colors come only from the reading feature.
     */
    @Override
    public void setAlpha(int alpha) {
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
    }

    @Override
    public int getOpacity() {
        return PixelFormat.UNKNOWN;
    }

    private Paint sPaint = null;

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        Rect iconBounds = UiUtils.tempRects.acquire();
        int color = mReadingFeature.getStatusColor();

        // color the drawable in loading color
        if (mIconColorDrawable.getColor() != color) {
            mIconColorDrawable.setColor(color);
            // The masked wrapper is invalidated only when the status color actually changes, so a
            // steady color costs nothing per frame.
            mIconDrawable.invalidateSelf();
        }

        // On e-ink the tip is black whatever the status color; elsewhere it follows the status
        // color.
        if (DkApp.get().forEInk()) {
            if (sPaint.getColor() != Color.BLACK) {
                sPaint.setColor(Color.BLACK);
            }
        } else if (sPaint.getColor() != color) {
            sPaint.setColor(color);
        }

        iconBounds.set(bounds);
        // Shrinks the bounds to a centered band as tall as the icon plus three text sizes; e.g.
        // bounds 800 tall, icon 100 and text 20 give an inset of (800-100-60)/2 = 320, a band from
        // 320 to 480. Bounds shorter than that block make the inset negative, so the band grows
        // past them.
        iconBounds.inset(0, Math.round((bounds.height() - mIconMaskDrawable.getIntrinsicHeight() - mTextSize * 3) / 2));
        UiUtils.drawDrawable(canvas, mIconDrawable, iconBounds, mIconMaskDrawable.getIntrinsicWidth(), mIconMaskDrawable.getIntrinsicHeight(),
                Gravity.TOP | Gravity.CENTER_HORIZONTAL);

        // The text gets the rest of the band below the icon, 420 to 480 in the example, centered
        // there; mTextBottom then becomes 480 + 20 = 500.
        iconBounds.top += mIconMaskDrawable.getIntrinsicHeight();
        UiUtils.drawTextInSingleLine(canvas, mLoadingTip, iconBounds, Gravity.CENTER, sPaint);
        mTextBottom = iconBounds.bottom + mTextSize;

        // The scratch rect goes back to the shared pool once drawing is done.
        UiUtils.tempRects.release(iconBounds);
    }
}
