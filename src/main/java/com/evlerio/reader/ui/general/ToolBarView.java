package com.evlerio.reader.ui.general;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;

/**
 * A row of tool views that scrolls sideways when they don't fit, with arrows at the sides showing
 * that more tools lie that way (a tap on an arrow scrolls there).
 */
public class ToolBarView extends LinearLayout {
    private final ImageView mScrollLeftView;
    private final ImageView mScrollRightView;
    private final HorizontalScrollView mScrollView;
    private final LinearLayout mToolsView;

    public ToolBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        mScrollLeftView = new ImageView(context);
        mScrollLeftView.setVisibility(View.GONE);
        addView(mScrollLeftView, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        mScrollView = new HorizontalScrollView(context) {
            @Override
            protected void onScrollChanged(int l, int t, int oldl, int oldt) {
                super.onScrollChanged(l, t, oldl, oldt);
                updateArrows();
            }
        };
        mScrollView.setHorizontalScrollBarEnabled(false);
        mToolsView = new LinearLayout(context);
        mToolsView.setOrientation(HORIZONTAL);
        mToolsView.setGravity(Gravity.CENTER_VERTICAL);
        mScrollView.addView(mToolsView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        addView(mScrollView, new LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
        mScrollRightView = new ImageView(context);
        mScrollRightView.setVisibility(View.GONE);
        addView(mScrollRightView, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        mScrollLeftView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mScrollView.smoothScrollBy(-mScrollView.getWidth(), 0);
            }
        });
        mScrollRightView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mScrollView.smoothScrollBy(mScrollView.getWidth(), 0);
            }
        });
    }

    public void addToolView(View view) {
        mToolsView.addView(view, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        post(new Runnable() {
            @Override
            public void run() {
                updateArrows();
            }
        });
    }

    public int getToolCount() {
        return mToolsView.getChildCount();
    }

    public View getToolView(int index) {
        return mToolsView.getChildAt(index);
    }

    public void setScrollLeftResource(int resId) {
        mScrollLeftView.setImageResource(resId);
    }

    public void setScrollRightResource(int resId) {
        mScrollRightView.setImageResource(resId);
    }

    /**
     * The margins around the arrows.
     */
    public void setScrollDrawableMargin(int left, int top, int right, int bottom) {
        ((LayoutParams) mScrollLeftView.getLayoutParams()).setMargins(left, top, right, bottom);
        ((LayoutParams) mScrollRightView.getLayoutParams()).setMargins(left, top, right, bottom);
        requestLayout();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        updateArrows();
    }

    private void updateArrows() {
        final boolean overflow = mToolsView.getWidth() > mScrollView.getWidth();
        final int left = overflow && mScrollView.getScrollX() > 0 ? View.VISIBLE : View.GONE;
        final int right = overflow && mScrollView.getScrollX() + mScrollView.getWidth() < mToolsView.getWidth() ? View.VISIBLE : View.GONE;
        if (mScrollLeftView.getVisibility() != left) {
            mScrollLeftView.setVisibility(left);
        }
        if (mScrollRightView.getVisibility() != right) {
            mScrollRightView.setVisibility(right);
        }
    }
}
