package com.evlerio.core.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

/**
 * A row of tabs with an indicator under the selected one and optional dividers between tabs.
 */
public class TabBarView extends LinearSelectableView {

    public interface SelectionChangeListener {
        /**
         * The selection is about to move (jump: not step by step, e.g. a programmatic change).
         */
        void onTabSelectionChanging(int previous, int next, boolean jump);

        /**
         * The selection moved; programmatically: by a call rather than by the user.
         */
        void onTabSelectionChanged(int previous, int current, boolean programmatically);
    }

    private SelectionChangeListener mSelectionChangeListener = null;
    private Drawable mIndicatorDrawable = null;
    private int mIndicatorGravity = Gravity.BOTTOM | Gravity.FILL_HORIZONTAL;
    private int mIndicatorCenter = -1;
    private Drawable mMiddleDividerDrawable = null;
    private ImageView.ScaleType mDividerScaleType = ImageView.ScaleType.FIT_XY;
    private final Rect mIndicatorBounds = new Rect();

    public TabBarView(Context context) {
        this(context, null);
    }

    public TabBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setWillNotDraw(false);
    }

    public View addTabView(View tab) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1f);
        if (tab.getLayoutParams() instanceof MarginLayoutParams) {
            MarginLayoutParams m = (MarginLayoutParams) tab.getLayoutParams();
            lp.setMargins(m.leftMargin, m.topMargin, m.rightMargin, m.bottomMargin);
        }
        addView(tab, lp);
        return tab;
    }

    public View addTabView(int layoutResId) {
        View tab = LayoutInflater.from(getContext()).inflate(layoutResId, this, false);
        return addTabView(tab);
    }

    public int getTabCount() {
        return getChildCount();
    }

    public View getTabView(int index) {
        return getChildAt(index);
    }

    public int getSelectedTabIndex() {
        return getSelectedIndex();
    }

    /**
     * Selects the tab by a call.
     */
    public void selectTab(int index) {
        int old = getSelectedIndex();
        if (old != index && mSelectionChangeListener != null && index >= 0 && index < getTabCount()) {
            mSelectionChangeListener.onTabSelectionChanging(old, index, true);
        }
        if (!select(index, false) && old == index && mSelectionChangeListener != null) {
            // Asked again for the selected tab: still told, so a follower can catch up.
            mSelectionChangeListener.onTabSelectionChanged(old, index, true);
        }
    }

    public void setSelectionChangeListener(SelectionChangeListener listener) {
        mSelectionChangeListener = listener;
    }

    @Override
    protected boolean select(int index, boolean byUser) {
        int old = getSelectedIndex();
        if (byUser && old != index && mSelectionChangeListener != null && index >= 0 && index < getTabCount()) {
            mSelectionChangeListener.onTabSelectionChanging(old, index, false);
        }
        return super.select(index, byUser);
    }

    @Override
    protected void onSelectionChanged(int oldIndex, int newIndex, boolean byUser) {
        super.onSelectionChanged(oldIndex, newIndex, byUser);
        mIndicatorCenter = -1;
        invalidate();
        if (mSelectionChangeListener != null) {
            mSelectionChangeListener.onTabSelectionChanged(oldIndex, newIndex, !byUser);
        }
    }

    public void setIndicatorDrawable(Drawable drawable) {
        mIndicatorDrawable = drawable;
        invalidate();
    }

    public void setIndicatorGravity(int gravity) {
        mIndicatorGravity = gravity;
        invalidate();
    }

    /**
     * Puts the indicator's centre at this x (e.g. while pages are dragged between tabs).
     */
    protected void updateIndicatorCenter(int centerX) {
        mIndicatorCenter = centerX;
        invalidate();
    }

    public void setMiddleDividerDrawable(Drawable drawable) {
        mMiddleDividerDrawable = drawable;
        invalidate();
    }

    public void setDividerScaleType(ImageView.ScaleType scaleType) {
        mDividerScaleType = scaleType;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawIndicator(canvas);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        drawDividers(canvas);
    }

    private void drawIndicator(Canvas canvas) {
        int index = getSelectedIndex();
        if (mIndicatorDrawable == null || index < 0 || index >= getChildCount()) {
            return;
        }
        View tab = getChildAt(index);
        int width = tab.getWidth();
        int center = mIndicatorCenter >= 0 ? mIndicatorCenter : (tab.getLeft() + tab.getRight()) / 2;
        Rect container = new Rect(center - width / 2, getPaddingTop(), center - width / 2 + width, getHeight() - getPaddingBottom());
        int h = Math.max(1, mIndicatorDrawable.getIntrinsicHeight());
        int w = Math.max(1, mIndicatorDrawable.getIntrinsicWidth());
        Gravity.apply(mIndicatorGravity, w, h, container, mIndicatorBounds);
        mIndicatorDrawable.setBounds(mIndicatorBounds);
        mIndicatorDrawable.draw(canvas);
    }

    private void drawDividers(Canvas canvas) {
        if (mMiddleDividerDrawable == null) {
            return;
        }
        for (int i = 1; i < getChildCount(); ++i) {
            View tab = getChildAt(i);
            int x = tab.getLeft();
            Rect bounds;
            if (mDividerScaleType == ImageView.ScaleType.FIT_XY) {
                int w = Math.max(1, mMiddleDividerDrawable.getIntrinsicWidth());
                bounds = new Rect(x - w / 2, getPaddingTop(), x - w / 2 + w, getHeight() - getPaddingBottom());
            } else {
                int w = Math.max(1, mMiddleDividerDrawable.getIntrinsicWidth());
                int h = mMiddleDividerDrawable.getIntrinsicHeight() > 0 ? mMiddleDividerDrawable.getIntrinsicHeight() : getHeight() / 2;
                int top = (getHeight() - h) / 2;
                bounds = new Rect(x - w / 2, top, x - w / 2 + w, top + h);
            }
            mMiddleDividerDrawable.setBounds(bounds);
            mMiddleDividerDrawable.draw(canvas);
        }
    }
}
