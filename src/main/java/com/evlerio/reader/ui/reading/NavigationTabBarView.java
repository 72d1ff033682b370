/*
 * A tab bar whose indicator drawable paints one image across the indicator bounds and a second
 * image on each side of it, inset from the bar edges by a dimension resource. onScroll moves the
 * indicator center in proportion to a scroll fraction.
 */
package com.evlerio.reader.ui.reading;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.evlerio.core.ui.TabBarView;
import com.evlerio.readercore.R;

public class NavigationTabBarView extends TabBarView {
    public NavigationTabBarView(Context context) {
        this(context, null);
    }

    public NavigationTabBarView(Context context, AttributeSet attrs) {
        super(context, attrs);

        setIndicatorGravity(119);

        final Drawable mIndicatorDrawable = getResources().getDrawable(R.drawable.reading__toc_view__bg);
        final Drawable mBgDrawable = getResources().getDrawable(R.drawable.reading__toc_view__bg2);
        setIndicatorDrawable(new Drawable() {
            @Override
            public void draw(Canvas canvas) {
                // The padding is re-read from resources on every draw call.
                int padding = getBgPadding();
                final Rect bounds = getBounds();
                // The left strip runs from the padding inset to the indicator's left edge.
                mBgDrawable.setBounds(padding, bounds.top, bounds.left, bounds.bottom);
                mBgDrawable.draw(canvas);
                // The indicator image is painted between the two background strips, so together
                // they span the bar.
                mIndicatorDrawable.setBounds(bounds);
                mIndicatorDrawable.draw(canvas);
                // The right strip runs from the indicator's right edge to the view width minus the
                // padding inset.
                mBgDrawable.setBounds(bounds.right, bounds.top, getWidth() - padding, bounds.bottom);
                mBgDrawable.draw(canvas);
            }

            @Override
            public void setAlpha(int alpha) {

            }

            @Override
            public void setColorFilter(ColorFilter colorFilter) {

            }

            @Override
            public int getOpacity() {
                return 0;
            }

            @Override
            public int getIntrinsicHeight() {
                return 1;
            }

            @Override
            public int getMinimumHeight() {
                return 1;
            }
        });
    }

    public void onScroll(float positionOffset) {
        // Maps the fraction onto the content width between the paddings. For example, with left
        // and right padding of 10, a width of 210 and an offset of 0.5, the center is 10 + 0.5 ×
        // 190 = 105.
        super.updateIndicatorCenter(Math.round(this.getPaddingLeft() + positionOffset * (this.getWidth() - getPaddingLeft() - getPaddingRight())));
    }

    private int getBgPadding() {
        return getContext().getResources().getDimensionPixelSize(R.dimen.eink_reading__navigation_bar__bg_padding);
    }
}
