/*
 * An ImageView that, while selected, draws a 2-pixel stroke rectangle in a fixed color over its
 * image; setSelect invalidates so the border appears or disappears on the next draw.
 */
package com.evlerio.reader.ui.reading;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.ImageView;

public class BorderImageView extends ImageView {
    private boolean mSelect = false;

    private final int mBorderColor = Color.parseColor("#ed6c00");
    private Paint mPaint = new Paint();

    public BorderImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setColor(mBorderColor);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(2);
    }

    public boolean isSelect() {
        return mSelect;
    }

    public void setSelect(boolean select) {
        mSelect = select;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mSelect) {
            // Insetting by 1px on each side keeps the 2px stroke, which is centered on the
            // rectangle's edge, inside the clip instead of half cut off.
            Rect rc = canvas.getClipBounds();
            rc.top += 1;
            rc.left += 1;
            rc.bottom -= 1;
            rc.right -= 1;
            canvas.drawRect(rc, mPaint);
        }
    }
}
