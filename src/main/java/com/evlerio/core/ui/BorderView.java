/*
 * Abstract FrameLayout base that reads the standard scaleType XML attribute into a protected field
 * for subclasses and lets callers change it later, asking for a new layout each time.
 */
package com.evlerio.core.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;

public abstract class BorderView extends FrameLayout {
    protected ImageView.ScaleType mScaleType = ImageView.ScaleType.FIT_XY;

    public BorderView(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray a = context.obtainStyledAttributes(attrs, new int[]{
                android.R.attr.scaleType
        });
        // The attribute's integer is used as an index into ScaleType.values(); when the attribute
        // is absent, FIT_XY's ordinal keeps the default.
        mScaleType = ImageView.ScaleType.values()[a.getInteger(0, mScaleType.ordinal())];
        a.recycle();
        // FrameLayout skips onDraw by default, and clearing this flag lets subclasses draw.
        setWillNotDraw(false);
    }

    public ImageView.ScaleType getScaleType() {
        return mScaleType;
    }

    public void setScaleType(ImageView.ScaleType scaleType) {
        mScaleType = scaleType;
        requestLayout();
    }
}
