/*
 * Lays children out left to right and wraps to a new line when the next child would overflow the
 * width. onMeasure measures each child, narrows any child wider than the layout, and records each
 * line's child count in mChildOfLine. onLayout must run after it, replaying those counts to place
 * children line by line.
 */
package com.evlerio.reader.ui.general;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.evlerio.readerbase.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class AutoWrapLineLayout extends ViewGroup {
    private int mVerticalGap = 0;
    private int mHorizontalGap = 0;

    // each item is child number of the line
    private List<Integer> mChildOfLine = new ArrayList<>();

    public AutoWrapLineLayout(Context context) {
        super(context);
    }

    public AutoWrapLineLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.AutoWrapLineLayout);
        mHorizontalGap = ta.getDimensionPixelSize(R.styleable.AutoWrapLineLayout_horizontal_gap, 0);
        mVerticalGap = ta.getDimensionPixelSize(R.styleable.AutoWrapLineLayout_vertical_gap, 0);
        ta.recycle();
    }

    public AutoWrapLineLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.AutoWrapLineLayout);
        mHorizontalGap = ta.getDimensionPixelSize(R.styleable.AutoWrapLineLayout_horizontal_gap, 0);
        mVerticalGap = ta.getDimensionPixelSize(R.styleable.AutoWrapLineLayout_vertical_gap, 0);
        ta.recycle();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {

        // preTotalChild carries over between lines as the index of the next line's first child.
        int preTotalChild = 0;
        int curLineTop = 0;
        for (Integer child : mChildOfLine) {
            int curTotalChild = preTotalChild + child;
            int curLineHeight = 0;
            int curLineLeft = 0;
            for (; preTotalChild < curTotalChild; ++preTotalChild) {
                View childView = getChildAt(preTotalChild);
                curLineHeight = Math.max(curLineHeight, childView.getMeasuredHeight());
                // Children are top-aligned within their line, starting at the layout's origin.
                childView.layout(curLineLeft, curLineTop,
                        curLineLeft + childView.getMeasuredWidth(), curLineTop + childView.getMeasuredHeight());
                curLineLeft += childView.getMeasuredWidth() + mHorizontalGap;
            }
            // The next line starts below this line's tallest child plus the vertical gap.
            curLineTop += curLineHeight + mVerticalGap;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        mChildOfLine.clear();
        int count = getChildCount();

        int totalHeight = 0;
        int viewWidth = MeasureSpec.getSize(widthMeasureSpec);
        int restWidth = 0;
        int prebuildLineChild = 0;
        int lineHeight = 0;
        for (int i = 0; i < count; ++i) {
            View childView = getChildAt(i);
            measureChild(childView, widthMeasureSpec, heightMeasureSpec);
            int childHeight = childView.getMeasuredHeight();
            int childWidth = childView.getMeasuredWidth();
            // A child wider than the layout is measured again at exactly the layout width.
            if (childWidth > viewWidth) {
                measureChild(childView, MeasureSpec.makeMeasureSpec(viewWidth, MeasureSpec.EXACTLY), heightMeasureSpec);
                childWidth = childView.getMeasuredWidth();
                childHeight = childView.getMeasuredHeight();
            }
            // restWidth holds the used width plus one trailing gap, and that gap is not counted
            // against a child that ends the line. Example: with width 300, gap 10 and three
            // children of 100, restWidth goes to 110, then 220. The third child needs 320 and
            // wraps, giving counts 2 and 1.
            if (restWidth + childWidth <= viewWidth) {
                restWidth += childWidth + mHorizontalGap;
                lineHeight = Math.max(childHeight, lineHeight);
                prebuildLineChild += 1;
            } else {
                // Closing a line adds its height; the current child opens the next line.
                totalHeight += lineHeight;
                mChildOfLine.add(prebuildLineChild);
                prebuildLineChild = 1;
                restWidth = childWidth + mHorizontalGap;
                lineHeight = childHeight;
            }
        }
        mChildOfLine.add(prebuildLineChild);
        for (Iterator<Integer> iterator = mChildOfLine.iterator(); iterator.hasNext(); ) {
            // With no children, the only count is 0; removing it leaves no lines and a height of
            // 0.
            if (iterator.next() == 0) {
                iterator.remove();
            }
        }
        // Adds one vertical gap between each pair of lines, plus the last line, whose height the
        // loop never added.
        totalHeight += mVerticalGap * Math.max(0, mChildOfLine.size() - 1) + lineHeight;

        setMeasuredDimension(viewWidth, totalHeight);

    }

    /**
     * Requests a new pass so line breaks are recomputed with the new gap.
     */
    public void setHorizontalGap(int dip) {
        mHorizontalGap = dip;
        requestLayout();
    }

    public void setVerticalGap(int dip) {
        mVerticalGap = dip;
        requestLayout();
    }

}
