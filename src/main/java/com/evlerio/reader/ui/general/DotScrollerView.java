/*
 * Wraps a horizontal scroller and a dot indicator, both inflated from one layout, and keeps the
 * highlighted dot in step with the scroll position. Scroll events from the inner scroller first
 * refresh the dot and then pass on to the listener the caller set. Adding or removing children of
 * the scroller only raises a flag. The next layout pass reads that flag, together with the
 * size-change flag, to show the dots when the content can scroll sideways and hide them otherwise.
 */
package com.evlerio.reader.ui.general;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.evlerio.core.ui.LinearScrollView;
import com.evlerio.core.ui.Scrollable;
import com.evlerio.readercore.R;

public class DotScrollerView extends LinearLayout {
    /**
     * Number of dots, and the number of equal slices the content width is split into when picking
     * the current dot.
     */
    private static final int PAGE_COUNT = 5;

    private final LinearScrollView mScrollerView;

    private final DotProgressBar mDotProgressBar;

    /**
     * The caller's listener may stay null, so each forward checks for it first.
     */
    private Scrollable.OnScrollListener mListener = null;

    /**
     * Set by the hierarchy listener and cleared in onLayout, so dot visibility is rechecked once
     * after a child change instead of on every layout pass.
     */
    private boolean mChildChanged = false;

    public DotScrollerView(Context context) {
        this(context, null);
    }

    public DotScrollerView(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater.from(getContext()).inflate(R.layout.general__dot_scroller_view, this);
        mScrollerView = (LinearScrollView) findViewById(R.id.general__dot_scroller_view__scroller);
        mDotProgressBar = (DotProgressBar) findViewById(R.id.general__dot_scroller_view__dot);

        mScrollerView.setThumbEnabled(false);
        mDotProgressBar.setNums(PAGE_COUNT);
        mDotProgressBar.setCurrentIndex(0);

        mScrollerView.setOnScrollListener(new Scrollable.OnScrollListener() {
            @Override
            public void onScrollStateChanged(final Scrollable listView, final Scrollable.ScrollState oldState,
                                             final Scrollable.ScrollState newState) {
                if (mListener != null) {
                    mListener.onScrollStateChanged(listView, oldState, newState);
                }
            }

            @Override
            public void onScroll(final Scrollable listView, final boolean scrollByUser) {
                // The dot is updated before forwarding, so the caller's listener already sees the
                // indicator matching the new position.
                updateCursorIndex();
                if (mListener != null) {
                    mListener.onScroll(listView, scrollByUser);
                }
            }
        });

        mScrollerView.setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
            @Override
            public void onChildViewRemoved(final View parent, final View child) {
                mChildChanged = true;
            }

            @Override
            public void onChildViewAdded(final View parent, final View child) {
                mChildChanged = true;
            }
        });
    }

    public void addScrollView(final View view) {
        // Children go into the inner scroller, not into this layout, which fires the hierarchy
        // listener and schedules a visibility check on the next layout.
        mScrollerView.addView(view, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT));
    }

    public void setOnScrollListener(Scrollable.OnScrollListener listener) {
        mListener = listener;
    }

    protected LinearScrollView getScrollView() {
        return mScrollerView;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        if (changed || mChildChanged) {
            mChildChanged = false;
            if (mScrollerView.canScrollHorizontally()) {
                mDotProgressBar.setVisibility(View.VISIBLE);
                updateCursorIndex();
            } else {
                // INVISIBLE rather than GONE keeps the dots' space in the layout, so hiding them
                // does not shift the scroller.
                mDotProgressBar.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Either edge of the content pins the dot to 0 or PAGE_COUNT. Otherwise the viewport centre is
     * divided by the width of one slice, using integer division for the slice. For example,
     * content width 1000 gives a slice of 200, and a centre at 450 gives 2.25, which rounds to 2.
     */
    private void updateCursorIndex() {
        if (mScrollerView.reachesContentLeft()) {
            mDotProgressBar.setCurrentIndex(0);
        } else if (mScrollerView.reachesContentRight()) {
            mDotProgressBar.setCurrentIndex(PAGE_COUNT);
        } else {
            final Rect bounds = mScrollerView.getViewportBounds();
            final int contentWidth = mScrollerView.getContentWidth();
            final int pageCount = PAGE_COUNT;

            int index = Math.round(bounds.centerX() * 1.0f / (contentWidth / pageCount));
            mDotProgressBar.setCurrentIndex(index);
        }
    }

}
