package com.evlerio.core.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Interpolator;
import android.widget.LinearLayout;

/**
 * A {@link LinearLayout} whose children may take more room than it has along its orientation;
 * the overflow scrolls.
 */
public class LinearScrollView extends LinearLayout implements Scrollable {
    private final Scroller mScroller;
    private int mContentWidth = 0;
    private int mContentHeight = 0;

    public LinearScrollView(Context context) {
        this(context, null);
    }

    public LinearScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mScroller = newScroller();
        setWillNotDraw(false);
        setThumbEnabled(true);
        setVerticalOverScrollMode(OverScrollMode.STRETCH);
        setHorizontalOverScrollMode(OverScrollMode.STRETCH);
        setMaxOverScrollWidth(UiUtils.getScaledOverScrollLength(context));
        setMaxOverScrollHeight(UiUtils.getScaledOverScrollLength(context));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (getOrientation() == VERTICAL) {
            super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            mContentWidth = getMeasuredWidth();
            mContentHeight = getMeasuredHeight();
            setMeasuredDimension(getMeasuredWidth(), resolveSize(mContentHeight, heightMeasureSpec));
        } else {
            super.onMeasure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), heightMeasureSpec);
            mContentWidth = getMeasuredWidth();
            mContentHeight = getMeasuredHeight();
            setMeasuredDimension(resolveSize(mContentWidth, widthMeasureSpec), getMeasuredHeight());
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        mScroller.setContentDimension(Math.max(r - l, mContentWidth), Math.max(b - t, mContentHeight));
        mScroller.afterTargetLayout(changed, l, t, r, b);
    }

    /**
     * Scrolls so that the child is in view (smoothly or at once).
     */
    public void requestChildOnScreen(View child, boolean smoothly) {
        if (child == null || child.getParent() != this) {
            return;
        }
        Rect bounds = new Rect(child.getLeft(), child.getTop(), child.getRight(), child.getBottom());
        if (smoothly) {
            bringContentSmoothlyInto(bounds, new Rect(), UiUtils.getScaledDuration(1), null, null);
        } else {
            bringContentInto(bounds, new Rect());
        }
    }

    // ---- the target's side of the scroller ----

    @Override
    public void scrollTo(int x, int y) {
        if (mScroller == null) {
            super.scrollTo(x, y);
            return;
        }
        mScroller.scrollTo(x, y);
    }

    @Override
    public void scrollBy(int x, int y) {
        if (mScroller == null) {
            super.scrollBy(x, y);
            return;
        }
        mScroller.scrollBy(x, y);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return mScroller.onTargetInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        onScrollerTouchEvent(event);
        return mScroller.onTargetTouchEvent(event);
    }

    /**
     * A touch event the scroller is about to handle.
     */
    protected void onScrollerTouchEvent(MotionEvent event) {
    }

    @Override
    public void requestDisallowInterceptTouchEvent(boolean disallowIntercept) {
        super.requestDisallowInterceptTouchEvent(disallowIntercept);
        mScroller.afterTargetRequestDisallowInterceptTouchEvent(disallowIntercept);
    }

    @Override
    public void draw(Canvas canvas) {
        mScroller.overrideTargetDraw(canvas);
        mScroller.afterTargetDraw(canvas);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        mScroller.afterTargetAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        mScroller.afterTargetDetachedFromWindow();
    }

    @Override
    public boolean shouldDelayChildPressedState() {
        return mScroller.shouldDelayChildPressedState();
    }

    @Override
    protected int computeHorizontalScrollExtent() {
        return mScroller.computeHorizontalScrollExtent();
    }

    @Override
    protected int computeHorizontalScrollOffset() {
        return mScroller.computeHorizontalScrollOffset();
    }

    @Override
    protected int computeHorizontalScrollRange() {
        return mScroller.computeHorizontalScrollRange();
    }

    @Override
    protected int computeVerticalScrollExtent() {
        return mScroller.computeVerticalScrollExtent();
    }

    @Override
    protected int computeVerticalScrollOffset() {
        return mScroller.computeVerticalScrollOffset();
    }

    @Override
    protected int computeVerticalScrollRange() {
        return mScroller.computeVerticalScrollRange();
    }

    protected ViewScroller getScroller() {
        return mScroller;
    }

    /**
     * The scroller of this view; a subclass may hand back its own kind.
     */
    protected Scroller newScroller() {
        return new Scroller();
    }

    protected class Scroller extends ViewScroller {
        protected Scroller() {
            super(LinearScrollView.this);
        }

        @Override
        protected void superTargetDraw(Canvas canvas) {
            LinearScrollView.super.draw(canvas);
        }

        @Override
        protected void superTargetScrollTo(int x, int y) {
            LinearScrollView.super.scrollTo(x, y);
        }

        @Override
        protected void onScrollStateChanged(ScrollState oldState, ScrollState newState) {
            super.onScrollStateChanged(oldState, newState);
            LinearScrollView.this.onScrollStateChanged(oldState, newState);
        }

        @Override
        protected void onAdjustDrag(android.graphics.PointF displacement) {
            super.onAdjustDrag(displacement);
            LinearScrollView.this.onAdjustDrag(displacement);
        }
    }

    /**
     * A drag is about to move the content by the displacement; it may be changed here.
     */
    protected void onAdjustDrag(android.graphics.PointF displacement) {
    }

    /**
     * The scroll state changed (after the scroll listener heard of it).
     */
    protected void onScrollStateChanged(ScrollState oldState, ScrollState newState) {
    }

    // ---- Scrollable, answered by the scroller ----

    @Override
    public int getContentWidth() {
        return mScroller.getContentWidth();
    }

    @Override
    public int getContentHeight() {
        return mScroller.getContentHeight();
    }

    @Override
    public boolean getThumbEnabled() {
        return mScroller.getThumbEnabled();
    }

    @Override
    public void setThumbEnabled(boolean thumbEnabled) {
        mScroller.setThumbEnabled(thumbEnabled);
    }

    @Override
    public void setThumbPinned(boolean thumbPinned) {
        mScroller.setThumbPinned(thumbPinned);
    }

    @Override
    public boolean getSeekEnabled() {
        return mScroller.getSeekEnabled();
    }

    @Override
    public void setSeekEnabled(boolean seekEnabled) {
        mScroller.setSeekEnabled(seekEnabled);
    }

    @Override
    public boolean canDragFling() {
        return mScroller.canDragFling();
    }

    @Override
    public void canDragFling(boolean dragFling) {
        mScroller.canDragFling(dragFling);
    }

    @Override
    public boolean canVertDrag() {
        return mScroller.canVertDrag();
    }

    @Override
    public void canVertDrag(boolean vertDrag) {
        mScroller.canVertDrag(vertDrag);
    }

    @Override
    public boolean canHorzDrag() {
        return mScroller.canHorzDrag();
    }

    @Override
    public void canHorzDrag(boolean horzDrag) {
        mScroller.canHorzDrag(horzDrag);
    }

    @Override
    public int getHorizontalThumbMarginLeft() {
        return mScroller.getHorizontalThumbMarginLeft();
    }

    @Override
    public int getHorizontalThumbMarginTop() {
        return mScroller.getHorizontalThumbMarginTop();
    }

    @Override
    public int getHorizontalThumbMarginRight() {
        return mScroller.getHorizontalThumbMarginRight();
    }

    @Override
    public int getHorizontalThumbMarginBottom() {
        return mScroller.getHorizontalThumbMarginBottom();
    }

    @Override
    public void setHorizontalThumbMargin(int left, int top, int right, int bottom) {
        mScroller.setHorizontalThumbMargin(left, top, right, bottom);
    }

    @Override
    public int getVerticalThumbMarginLeft() {
        return mScroller.getVerticalThumbMarginLeft();
    }

    @Override
    public int getVerticalThumbMarginTop() {
        return mScroller.getVerticalThumbMarginTop();
    }

    @Override
    public int getVerticalThumbMarginRight() {
        return mScroller.getVerticalThumbMarginRight();
    }

    @Override
    public int getVerticalThumbMarginBottom() {
        return mScroller.getVerticalThumbMarginBottom();
    }

    @Override
    public void setVerticalThumbMargin(int left, int top, int right, int bottom) {
        mScroller.setVerticalThumbMargin(left, top, right, bottom);
    }

    @Override
    public Drawable getHorizontalThumbDrawable() {
        return mScroller.getHorizontalThumbDrawable();
    }

    @Override
    public void setHorizontalThumbDrawable(Drawable thumb) {
        mScroller.setHorizontalThumbDrawable(thumb);
    }

    @Override
    public Drawable getVerticalThumbDrawable() {
        return mScroller.getVerticalThumbDrawable();
    }

    @Override
    public void setVerticalThumbDrawable(Drawable thumb) {
        mScroller.setVerticalThumbDrawable(thumb);
    }

    @Override
    public Drawable getHorizontalSeekDrawable() {
        return mScroller.getHorizontalSeekDrawable();
    }

    @Override
    public void setHorizontalSeekDrawable(Drawable seek) {
        mScroller.setHorizontalSeekDrawable(seek);
    }

    @Override
    public Drawable getVerticalSeekDrawable() {
        return mScroller.getVerticalSeekDrawable();
    }

    @Override
    public void setVerticalSeekDrawable(Drawable seek) {
        mScroller.setVerticalSeekDrawable(seek);
    }

    @Override
    public ViewGestureDetector getScrollDetector() {
        return mScroller.getScrollDetector();
    }

    @Override
    public ScrollState getScrollState() {
        return mScroller.getScrollState();
    }

    @Override
    public int getIdleTime() {
        return mScroller.getIdleTime();
    }

    @Override
    public int getScrollTime() {
        return mScroller.getScrollTime();
    }

    @Override
    public int getScrollFinalX() {
        return mScroller.getScrollFinalX();
    }

    @Override
    public int getScrollFinalY() {
        return mScroller.getScrollFinalY();
    }

    @Override
    public void setScrollInterpolator(Interpolator interpolator) {
        mScroller.setScrollInterpolator(interpolator);
    }

    @Override
    public void setScrollSensitive(View target, boolean sensitive) {
        mScroller.setScrollSensitive(target, sensitive);
    }

    @Override
    public OverScrollMode getHorizontalOverScrollMode() {
        return mScroller.getHorizontalOverScrollMode();
    }

    @Override
    public void setHorizontalOverScrollMode(OverScrollMode mode) {
        mScroller.setHorizontalOverScrollMode(mode);
    }

    @Override
    public OverScrollMode getVerticalOverScrollMode() {
        return mScroller.getVerticalOverScrollMode();
    }

    @Override
    public void setVerticalOverScrollMode(OverScrollMode mode) {
        mScroller.setVerticalOverScrollMode(mode);
    }

    @Override
    public int getMaxOverScrollWidth() {
        return mScroller.getMaxOverScrollWidth();
    }

    @Override
    public void setMaxOverScrollWidth(int maxOverScrollWidth) {
        mScroller.setMaxOverScrollWidth(maxOverScrollWidth);
    }

    @Override
    public int getMaxOverScrollHeight() {
        return mScroller.getMaxOverScrollHeight();
    }

    @Override
    public void setMaxOverScrollHeight(int maxOverScrollHeight) {
        mScroller.setMaxOverScrollHeight(maxOverScrollHeight);
    }

    @Override
    public Rect getViewportBounds() {
        return mScroller.getViewportBounds();
    }

    @Override
    public Rect copyViewportBounds() {
        return mScroller.copyViewportBounds();
    }

    @Override
    public void setOnContentBoundsChangedListener(OnContentBoundsChangedListener listener) {
        mScroller.setOnContentBoundsChangedListener(listener);
    }

    @Override
    public void setOnScrollListener(OnScrollListener listener) {
        mScroller.setOnScrollListener(listener);
    }

    @Override
    public boolean canScrollHorizontally() {
        return mScroller.canScrollHorizontally();
    }

    @Override
    public boolean canScrollVertically() {
        return mScroller.canScrollVertically();
    }

    @Override
    public boolean canOverScrollHorizontally() {
        return mScroller.canOverScrollHorizontally();
    }

    @Override
    public boolean canOverScrollVertically() {
        return mScroller.canOverScrollVertically();
    }

    @Override
    public boolean reachesContentLeft() {
        return mScroller.reachesContentLeft();
    }

    @Override
    public boolean reachesContentRight() {
        return mScroller.reachesContentRight();
    }

    @Override
    public boolean reachesContentTop() {
        return mScroller.reachesContentTop();
    }

    @Override
    public boolean reachesContentBottom() {
        return mScroller.reachesContentBottom();
    }

    @Override
    public boolean isChildViewable(int limit) {
        return mScroller.isChildViewable(limit);
    }

    @Override
    public void scrollSmoothly(float velocityX, float velocityY, Runnable runOnFinish, Runnable runOnCancel) {
        mScroller.scrollSmoothly(velocityX, velocityY, runOnFinish, runOnCancel);
    }

    @Override
    public void scrollSmoothlyTo(int x, int y, int duration, Runnable runOnFinish, Runnable runOnCancel) {
        mScroller.scrollSmoothlyTo(x, y, duration, runOnFinish, runOnCancel);
    }

    @Override
    public void scrollSmoothlyBy(int dx, int dy, int duration, Runnable runOnFinish, Runnable runOnCancel) {
        mScroller.scrollSmoothlyBy(dx, dy, duration, runOnFinish, runOnCancel);
    }

    @Override
    public void forceScrollSmoothlyTo(int x, int y, int duration, Runnable runOnFinish, Runnable runOnCancel) {
        mScroller.forceScrollSmoothlyTo(x, y, duration, runOnFinish, runOnCancel);
    }

    @Override
    public void finishScroll() {
        mScroller.finishScroll();
    }

    @Override
    public void forceScrollTo(int x, int y) {
        mScroller.forceScrollTo(x, y);
    }

    @Override
    public void springBack() {
        mScroller.springBack();
    }

    @Override
    public void springBackSmoothly() {
        mScroller.springBackSmoothly();
    }

    @Override
    public void bringContentInto(Rect localCoverage, Rect padding) {
        mScroller.bringContentInto(localCoverage, padding);
    }

    @Override
    public void bringContentSmoothlyInto(Rect localCoverage, Rect padding, int duration, Runnable runOnFinish, Runnable runOnCancel) {
        mScroller.bringContentSmoothlyInto(localCoverage, padding, duration, runOnFinish, runOnCancel);
    }

    @Override
    public Point content2view(Point p) {
        return mScroller.content2view(p);
    }

    @Override
    public Rect content2view(Rect r) {
        return mScroller.content2view(r);
    }

    @Override
    public Point view2content(Point p) {
        return mScroller.view2content(p);
    }

    @Override
    public Rect view2content(Rect r) {
        return mScroller.view2content(r);
    }


}
