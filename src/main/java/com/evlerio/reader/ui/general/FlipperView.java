package com.evlerio.reader.ui.general;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.evlerio.core.ui.LinearScrollView;
import com.evlerio.core.ui.UiUtils;

import java.util.ArrayList;

/**
 * Pages side by side, one filling the view at a time: a drag or fling that ends between pages
 * settles on the nearest one, and the listener hears which page is shown now.
 */
public class FlipperView extends LinearScrollView {
    public interface OnFlipListener {
        void onFlip(int oldIndex, int newIndex);
    }

    private OnFlipListener mOnFlipListener = null;
    private int mShowingIndex = 0;
    private int mPageWidthSpec = 0;

    public FlipperView(Context context) {
        this(context, null);
    }

    public FlipperView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(LinearLayout.HORIZONTAL);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        mPageWidthSpec = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED ? 0
                : MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.EXACTLY);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * A page is measured against the width of this view (it fills the view), not against the
     * unbounded row of pages.
     */
    @Override
    protected void measureChildWithMargins(View child, int parentWidthMeasureSpec, int widthUsed,
                                           int parentHeightMeasureSpec, int heightUsed) {
        if (mPageWidthSpec != 0) {
            parentWidthMeasureSpec = mPageWidthSpec;
            widthUsed = 0;
        }
        super.measureChildWithMargins(child, parentWidthMeasureSpec, widthUsed, parentHeightMeasureSpec, heightUsed);
    }

    public void setOnFlipListener(OnFlipListener listener) {
        mOnFlipListener = listener;
    }

    public int getShowingChildIndex() {
        return mShowingIndex;
    }

    /**
     * The indices of the pages at least partly in sight, left to right.
     */
    public Integer[] getVisiableViewIndex() {
        final Rect viewport = getViewportBounds();
        final ArrayList<Integer> indices = new ArrayList<>();
        for (int i = 0; i < getChildCount(); ++i) {
            final View child = getChildAt(i);
            if (child.getRight() > viewport.left && child.getLeft() < viewport.right) {
                indices.add(i);
            }
        }
        return indices.toArray(new Integer[0]);
    }

    public void showChild(int index) {
        if (index < 0 || index >= getChildCount()) {
            return;
        }
        forceScrollTo(getChildAt(index).getLeft(), 0);
        setShowingIndex(index);
    }

    /**
     * Slides to the page over the duration; onDone runs when it is shown, onCancel when the slide
     * is cut short.
     */
    public void showChildSmoothly(final int index, int duration, final Runnable onDone, final Runnable onCancel) {
        if (index < 0 || index >= getChildCount()) {
            return;
        }
        scrollSmoothlyTo(getChildAt(index).getLeft(), 0, duration, new Runnable() {
            @Override
            public void run() {
                setShowingIndex(index);
                if (onDone != null) {
                    onDone.run();
                }
            }
        }, onCancel);
    }

    /**
     * Takes all pages away; the next page shown is reported as a flip.
     */
    public void reset() {
        removeAllViews();
        forceScrollTo(0, 0);
        mShowingIndex = -1;
    }

    public void showChildSmoothly(final int index, final Runnable onStart, final Runnable onDone) {
        if (index < 0 || index >= getChildCount()) {
            return;
        }
        if (onStart != null) {
            onStart.run();
        }
        scrollSmoothlyTo(getChildAt(index).getLeft(), 0, UiUtils.getScaledDuration(1), new Runnable() {
            @Override
            public void run() {
                setShowingIndex(index);
                if (onDone != null) {
                    onDone.run();
                }
            }
        }, null);
    }

    private void setShowingIndex(int index) {
        if (index != mShowingIndex) {
            final int old = mShowingIndex;
            mShowingIndex = index;
            if (mOnFlipListener != null) {
                mOnFlipListener.onFlip(old, index);
            }
        }
    }

    @Override
    protected void onScrollStateChanged(ScrollState oldState, ScrollState newState) {
        super.onScrollStateChanged(oldState, newState);
        if (newState == ScrollState.IDLE && getChildCount() > 0) {
            // Settles on the page whose middle is nearest the view's middle.
            final int center = getViewportBounds().centerX();
            int nearest = 0;
            int best = Integer.MAX_VALUE;
            for (int i = 0; i < getChildCount(); ++i) {
                final View child = getChildAt(i);
                final int distance = Math.abs((child.getLeft() + child.getRight()) / 2 - center);
                if (distance < best) {
                    best = distance;
                    nearest = i;
                }
            }
            if (getChildAt(nearest).getLeft() != getViewportBounds().left) {
                showChildSmoothly(nearest, null, null);
            } else {
                setShowingIndex(nearest);
            }
        }
    }
}
