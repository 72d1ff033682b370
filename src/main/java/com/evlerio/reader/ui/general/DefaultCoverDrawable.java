package com.evlerio.reader.ui.general;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;

import com.evlerio.core.ui.UiUtils;
import com.evlerio.reader.domain.bookshelf.BookFormat;

/**
 * The cover of a book that has no cover picture: a plain card with the book's name (when shown)
 * and its format.
 */
public class DefaultCoverDrawable extends android.graphics.drawable.Drawable {
    private final Context mContext;
    private final Paint mBackgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final TextPaint mTitlePaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final TextPaint mFormatPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private BookFormat mBookFormat = BookFormat.EPUB;
    private String mBookName = "";
    private boolean mShowDefaultTitle = true;
    private int mAlpha = 255;

    public DefaultCoverDrawable(Context context) {
        mContext = context;
        mBackgroundPaint.setColor(Color.rgb(0xf2, 0xf2, 0xf2));
        mBorderPaint.setColor(Color.rgb(0x99, 0x99, 0x99));
        mBorderPaint.setStyle(Paint.Style.STROKE);
        mBorderPaint.setStrokeWidth(Math.max(1, UiUtils.dip2px(context, 1)));
        mTitlePaint.setColor(Color.rgb(0x33, 0x33, 0x33));
        mTitlePaint.setTextSize(UiUtils.sp2px(context, 13));
        mFormatPaint.setColor(Color.rgb(0x66, 0x66, 0x66));
        mFormatPaint.setTextSize(UiUtils.sp2px(context, 10));
    }

    public void setBookFormat(BookFormat format) {
        mBookFormat = format == null ? BookFormat.EPUB : format;
        invalidateSelf();
    }

    public void setBookName(String name) {
        mBookName = name == null ? "" : name;
        invalidateSelf();
    }

    public void setShowDefaultTitle(boolean show) {
        mShowDefaultTitle = show;
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        final Rect bounds = getBounds();
        if (bounds.isEmpty()) {
            return;
        }
        canvas.drawRect(bounds, mBackgroundPaint);
        canvas.drawRect(bounds, mBorderPaint);
        final int padding = UiUtils.dip2px(mContext, 8);
        final int width = Math.max(1, bounds.width() - padding * 2);
        if (mShowDefaultTitle && !TextUtils.isEmpty(mBookName)) {
            final StaticLayout layout = new StaticLayout(mBookName, mTitlePaint, width,
                    Layout.Alignment.ALIGN_CENTER, 1.f, 0.f, false);
            canvas.save();
            canvas.translate(bounds.left + padding, bounds.top + bounds.height() / 4f);
            canvas.clipRect(0, 0, width, bounds.height() / 2f);
            layout.draw(canvas);
            canvas.restore();
        }
        final String format = mBookFormat.toString();
        final float textWidth = mFormatPaint.measureText(format);
        canvas.drawText(format, bounds.exactCenterX() - textWidth / 2, bounds.bottom - padding, mFormatPaint);
    }

    @Override
    public void setAlpha(int alpha) {
        if (mAlpha != alpha) {
            mAlpha = alpha;
            mBackgroundPaint.setAlpha(alpha);
            mBorderPaint.setAlpha(alpha);
            mTitlePaint.setAlpha(alpha);
            mFormatPaint.setAlpha(alpha);
            invalidateSelf();
        }
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        mBackgroundPaint.setColorFilter(colorFilter);
        mBorderPaint.setColorFilter(colorFilter);
        mTitlePaint.setColorFilter(colorFilter);
        mFormatPaint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
