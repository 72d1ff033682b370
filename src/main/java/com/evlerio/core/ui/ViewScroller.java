package com.evlerio.core.ui;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.OverScroller;

import java.util.ArrayList;
import java.util.WeakHashMap;

/**
 * The scrolling engine of a {@link Scrollable} view (its target). It keeps the content bounds and
 * the scroll position, turns drags into scrolling (with over-scroll as the modes allow), flings
 * and smooth scrolls, springs back into range and draws the thumbs. The target forwards its
 * touch, layout, draw and scroll calls here; the scroller moves the target through
 * {@link #superTargetScrollTo(int, int)} and draws it through {@link #superTargetDraw(Canvas)}.
 */
public abstract class ViewScroller implements Scrollable {
    private static final int THUMB_FADE_DELAY = 1500;

    private final View mTarget;
    private final Rect mContentBounds = new Rect();
    private final Rect mViewportBounds = new Rect();
    private final ViewGestureDetector mScrollDetector = new ViewGestureDetector();
    private final WeakHashMap<View, Boolean> mSensitiveMap = new WeakHashMap<View, Boolean>();
    private boolean mContentBoundsSet = false;
    private final Point mReportedViewSize = new Point();
    private int mScrollX = 0;
    private int mScrollY = 0;
    private int mMinScrollY = Integer.MIN_VALUE;

    private ScrollState mScrollState = ScrollState.IDLE;
    private long mStateTime = SystemClock.uptimeMillis();
    private OnScrollListener mOnScrollListener = null;
    private OnContentBoundsChangedListener mOnContentBoundsChangedListener = null;

    private OverScrollMode mHorzOverScrollMode = OverScrollMode.NEVER;
    private OverScrollMode mVertOverScrollMode = OverScrollMode.NEVER;
    private int mMaxOverScrollWidth = 0;
    private int mMaxOverScrollHeight = 0;
    private boolean mCanDragFling = true;
    private boolean mCanVertDrag = true;
    private boolean mCanHorzDrag = true;

    private boolean mThumbEnabled = false;
    private boolean mThumbPinned = false;
    private boolean mSeekEnabled = false;
    private final Rect mHorzThumbMargin = new Rect();
    private final Rect mVertThumbMargin = new Rect();
    private Drawable mHorzThumbDrawable = null;
    private Drawable mVertThumbDrawable = null;
    private Drawable mHorzSeekDrawable = null;
    private Drawable mVertSeekDrawable = null;
    private long mThumbShownTime = 0;

    private Interpolator mInterpolator = new DecelerateInterpolator();
    private Animator mAnimator = null;

    public ViewScroller(View target) {
        mTarget = target;
        int thumbSize = UiUtils.dip2px(target.getContext(), 3);
        mHorzThumbDrawable = newThumb(thumbSize);
        mVertThumbDrawable = newThumb(thumbSize);
        mScrollDetector.pushGesture(new ScrollGesture());
    }

    private static Drawable newThumb(final int size) {
        ColorDrawable d = new ColorDrawable(Color.argb(0x80, 0x80, 0x80, 0x80)) {
            @Override
            public int getIntrinsicWidth() {
                return size;
            }

            @Override
            public int getIntrinsicHeight() {
                return size;
            }
        };
        return d;
    }

    // ---- what the target supplies ----

    /**
     * Draws the target itself (its View/ViewGroup draw).
     */
    protected abstract void superTargetDraw(Canvas canvas);

    /**
     * Moves the target's own scroll position.
     */
    protected abstract void superTargetScrollTo(int x, int y);

    public final View getTarget() {
        return mTarget;
    }

    // ---- content and viewport ----

    public void setContentBounds(Rect bounds) {
        Rect prev = new Rect(mContentBounds);
        mContentBounds.set(bounds);
        mContentBoundsSet = true;
        if (!prev.equals(mContentBounds)) {
            onContentBoundsChanged(prev, new Rect(mContentBounds));
        }
    }

    public void setContentDimension(int width, int height) {
        setContentBounds(new Rect(0, 0, Math.max(0, width), Math.max(0, height)));
    }

    protected void onContentBoundsChanged(Rect prev, Rect current) {
        mReportedViewSize.set(viewWidth(), viewHeight());
        if (mOnContentBoundsChangedListener != null) {
            mOnContentBoundsChangedListener.onContentBoundsChangedListener(scrollable(), prev, current);
        }
    }

    public Rect getContentBounds() {
        if (!mContentBoundsSet) {
            return new Rect(0, 0, viewWidth(), viewHeight());
        }
        return mContentBounds;
    }

    @Override
    public int getContentWidth() {
        return getContentBounds().width();
    }

    @Override
    public int getContentHeight() {
        return getContentBounds().height();
    }

    private int viewWidth() {
        return mTarget.getWidth();
    }

    private int viewHeight() {
        return mTarget.getHeight();
    }

    @Override
    public Rect getViewportBounds() {
        mViewportBounds.set(mScrollX, mScrollY, mScrollX + viewWidth(), mScrollY + viewHeight());
        return mViewportBounds;
    }

    @Override
    public Rect copyViewportBounds() {
        return new Rect(getViewportBounds());
    }

    protected int minScrollX() {
        return getContentBounds().left;
    }

    protected int maxScrollX() {
        Rect c = getContentBounds();
        return Math.max(c.left, c.right - viewWidth());
    }

    protected int minScrollY() {
        return Math.max(getContentBounds().top, Math.min(mMinScrollY, maxScrollYOfContent()));
    }

    private int maxScrollYOfContent() {
        Rect c = getContentBounds();
        return Math.max(c.top, c.bottom - viewHeight());
    }

    /**
     * Raises the top of the vertical scroll range above the content's top (Integer.MIN_VALUE
     * goes back to the content's top).
     */
    public void setMinScrollY(int minScrollY) {
        mMinScrollY = minScrollY;
    }

    protected int maxScrollY() {
        return Math.max(minScrollY(), maxScrollYOfContent());
    }

    /**
     * How far the viewport lies outside the content's scroll range now.
     */
    protected int stretchX() {
        if (mScrollX < minScrollX()) {
            return minScrollX() - mScrollX;
        }
        if (mScrollX > maxScrollX()) {
            return mScrollX - maxScrollX();
        }
        return 0;
    }

    protected int stretchY() {
        if (mScrollY < minScrollY()) {
            return minScrollY() - mScrollY;
        }
        if (mScrollY > maxScrollY()) {
            return mScrollY - maxScrollY();
        }
        return 0;
    }

    // ---- scrolling ----

    @Override
    public void scrollTo(int x, int y) {
        scrollToInternal(clampX(x, false), clampY(y, false), false);
    }

    @Override
    public void scrollBy(int dx, int dy) {
        scrollTo(mScrollX + dx, mScrollY + dy);
    }

    @Override
    public void forceScrollTo(int x, int y) {
        scrollToInternal(x, y, false);
    }

    @Override
    public int getScrollX() {
        return mScrollX;
    }

    @Override
    public int getScrollY() {
        return mScrollY;
    }

    private int clampX(int x, boolean allowOver) {
        int over = allowOver && mHorzOverScrollMode != OverScrollMode.NEVER ? mMaxOverScrollWidth : 0;
        return Math.max(minScrollX() - over, Math.min(x, maxScrollX() + over));
    }

    private int clampY(int y, boolean allowOver) {
        int over = allowOver && mVertOverScrollMode != OverScrollMode.NEVER ? mMaxOverScrollHeight : 0;
        return Math.max(minScrollY() - over, Math.min(y, maxScrollY() + over));
    }

    private void scrollToInternal(int x, int y, boolean byUser) {
        boolean moved = x != mScrollX || y != mScrollY;
        mScrollX = x;
        mScrollY = y;
        superTargetScrollTo(x, y);
        if (moved) {
            showThumbs();
            mTarget.invalidate();
            if (mOnScrollListener != null) {
                mOnScrollListener.onScroll(scrollable(), byUser);
            }
            // The views holding the target that follow its scrolling (a pager's page number) hear of it too.
            for (ViewParent parent = mTarget.getParent(); parent != null; parent = parent.getParent()) {
                if (parent instanceof Scrollable.ScrollObserver) {
                    ((Scrollable.ScrollObserver) parent).onScroll(scrollable(), byUser);
                }
            }
        }
    }

    @Override
    public void scrollSmoothly(float velocityX, float velocityY, Runnable runOnFinish, Runnable runOnCancel) {
        startFling(Math.round(velocityX), Math.round(velocityY), false, runOnFinish, runOnCancel);
    }

    @Override
    public void scrollSmoothlyTo(int x, int y, int duration, Runnable runOnFinish, Runnable runOnCancel) {
        startSmooth(clampX(x, false), clampY(y, false), duration, runOnFinish, runOnCancel);
    }

    @Override
    public void scrollSmoothlyBy(int dx, int dy, int duration, Runnable runOnFinish, Runnable runOnCancel) {
        int baseX = mAnimator != null ? mAnimator.finalX() : mScrollX;
        int baseY = mAnimator != null ? mAnimator.finalY() : mScrollY;
        scrollSmoothlyTo(baseX + dx, baseY + dy, duration, runOnFinish, runOnCancel);
    }

    @Override
    public void forceScrollSmoothlyTo(int x, int y, int duration, Runnable runOnFinish, Runnable runOnCancel) {
        startSmooth(x, y, duration, runOnFinish, runOnCancel);
    }

    /**
     * Ends a fling or smooth scroll at once at its end position.
     */
    @Override
    public void finishScroll() {
        Animator animator = mAnimator;
        if (animator != null) {
            animator.finish();
        }
    }

    @Override
    public void springBack() {
        cancelAnimator();
        scrollToInternal(clampX(mScrollX, false), clampY(mScrollY, false), false);
        if (mScrollState != ScrollState.DRAG) {
            setScrollState(ScrollState.IDLE);
        }
    }

    @Override
    public void springBackSmoothly() {
        int x = clampX(mScrollX, false);
        int y = clampY(mScrollY, false);
        if (x == mScrollX && y == mScrollY) {
            if (mAnimator == null && mScrollState != ScrollState.DRAG) {
                setScrollState(ScrollState.IDLE);
            }
            return;
        }
        startSmooth(x, y, UiUtils.getScaledDuration(1), null, null);
    }

    @Override
    public void bringContentInto(Rect localCoverage, Rect padding) {
        Point target = scrollForCoverage(localCoverage, padding);
        cancelAnimator();
        scrollToInternal(target.x, target.y, false);
    }

    @Override
    public void bringContentSmoothlyInto(Rect localCoverage, Rect padding, int duration, Runnable runOnFinish, Runnable runOnCancel) {
        Point target = scrollForCoverage(localCoverage, padding);
        startSmooth(target.x, target.y, duration, runOnFinish, runOnCancel);
    }

    /**
     * The scroll position that brings the content rectangle into the given region of the view
     * (view coordinates, e.g. the page within its margins); an empty region is the whole view.
     */
    private Point scrollForCoverage(Rect coverage, Rect region) {
        Rect want = new Rect(coverage);
        Rect into = region == null || region.isEmpty() ? new Rect(0, 0, viewWidth(), viewHeight()) : region;
        int x = mScrollX;
        int y = mScrollY;
        if (want.width() > into.width() || want.left < x + into.left) {
            x = want.left - into.left;
        } else if (want.right > x + into.right) {
            x = want.right - into.right;
        }
        if (want.height() > into.height() || want.top < y + into.top) {
            y = want.top - into.top;
        } else if (want.bottom > y + into.bottom) {
            y = want.bottom - into.bottom;
        }
        return new Point(clampX(x, false), clampY(y, false));
    }

    @Override
    public Point content2view(Point p) {
        p.offset(-mScrollX, -mScrollY);
        return p;
    }

    @Override
    public Rect content2view(Rect r) {
        r.offset(-mScrollX, -mScrollY);
        return r;
    }

    @Override
    public Point view2content(Point p) {
        p.offset(mScrollX, mScrollY);
        return p;
    }

    @Override
    public Rect view2content(Rect r) {
        r.offset(mScrollX, mScrollY);
        return r;
    }

    @Override
    public boolean canScrollHorizontally() {
        return maxScrollX() > minScrollX();
    }

    @Override
    public boolean canScrollVertically() {
        return maxScrollY() > minScrollY();
    }

    @Override
    public boolean canOverScrollHorizontally() {
        return mHorzOverScrollMode == OverScrollMode.ALWAYS
                || (mHorzOverScrollMode == OverScrollMode.STRETCH && canScrollHorizontally());
    }

    @Override
    public boolean canOverScrollVertically() {
        return mVertOverScrollMode == OverScrollMode.ALWAYS
                || (mVertOverScrollMode == OverScrollMode.STRETCH && canScrollVertically());
    }

    @Override
    public boolean reachesContentLeft() {
        return mScrollX <= minScrollX();
    }

    @Override
    public boolean reachesContentRight() {
        return mScrollX >= maxScrollX();
    }

    @Override
    public boolean reachesContentTop() {
        return mScrollY <= minScrollY();
    }

    @Override
    public boolean reachesContentBottom() {
        return mScrollY >= maxScrollY();
    }

    @Override
    public boolean isChildViewable(int limit) {
        Rect visible = new Rect(getContentBounds());
        if (!visible.intersect(getViewportBounds())) {
            return false;
        }
        return visible.width() >= limit && visible.height() >= limit;
    }

    @Override
    public int getScrollFinalX() {
        return mAnimator != null ? mAnimator.finalX() : mScrollX;
    }

    @Override
    public int getScrollFinalY() {
        return mAnimator != null ? mAnimator.finalY() : mScrollY;
    }

    // ---- state ----

    @Override
    public ScrollState getScrollState() {
        return mScrollState;
    }

    @Override
    public int getIdleTime() {
        if (mScrollState != ScrollState.IDLE) {
            return 0;
        }
        return (int) Math.min(Integer.MAX_VALUE, SystemClock.uptimeMillis() - mStateTime);
    }

    @Override
    public int getScrollTime() {
        if (mScrollState == ScrollState.IDLE) {
            return 0;
        }
        return (int) Math.min(Integer.MAX_VALUE, SystemClock.uptimeMillis() - mStateTime);
    }

    protected void setScrollState(ScrollState state) {
        if (state == mScrollState) {
            return;
        }
        ScrollState old = mScrollState;
        // A new movement counts from its start; an idle spell counts from the stop.
        if (state == ScrollState.IDLE || old == ScrollState.IDLE) {
            mStateTime = SystemClock.uptimeMillis();
        }
        mScrollState = state;
        onScrollStateChanged(old, state);
    }

    protected void onScrollStateChanged(ScrollState oldState, ScrollState newState) {
        if (newState == ScrollState.IDLE) {
            mTarget.postDelayed(mHideThumbs, THUMB_FADE_DELAY);
        }
        if (mOnScrollListener != null) {
            mOnScrollListener.onScrollStateChanged(scrollable(), oldState, newState);
        }
        for (ViewParent parent = mTarget.getParent(); parent != null; parent = parent.getParent()) {
            if (parent instanceof Scrollable.ScrollObserver) {
                ((Scrollable.ScrollObserver) parent).onScrollStateChanged(scrollable(), oldState, newState);
            }
        }
    }

    @Override
    public void setOnScrollListener(OnScrollListener listener) {
        mOnScrollListener = listener;
    }

    @Override
    public void setOnContentBoundsChangedListener(OnContentBoundsChangedListener listener) {
        mOnContentBoundsChangedListener = listener;
    }

    @Override
    public void setScrollInterpolator(Interpolator interpolator) {
        mInterpolator = interpolator == null ? new DecelerateInterpolator() : interpolator;
    }

    @Override
    public void setScrollSensitive(View target, boolean sensitive) {
        if (sensitive) {
            mSensitiveMap.put(target, Boolean.TRUE);
        } else {
            mSensitiveMap.remove(target);
        }
    }

    @Override
    public ViewGestureDetector getScrollDetector() {
        return mScrollDetector;
    }

    // ---- settings ----

    @Override
    public OverScrollMode getHorizontalOverScrollMode() {
        return mHorzOverScrollMode;
    }

    @Override
    public void setHorizontalOverScrollMode(OverScrollMode mode) {
        mHorzOverScrollMode = mode == null ? OverScrollMode.NEVER : mode;
    }

    @Override
    public OverScrollMode getVerticalOverScrollMode() {
        return mVertOverScrollMode;
    }

    @Override
    public void setVerticalOverScrollMode(OverScrollMode mode) {
        mVertOverScrollMode = mode == null ? OverScrollMode.NEVER : mode;
    }

    @Override
    public int getMaxOverScrollWidth() {
        return mMaxOverScrollWidth;
    }

    @Override
    public void setMaxOverScrollWidth(int width) {
        mMaxOverScrollWidth = Math.max(0, width);
    }

    @Override
    public int getMaxOverScrollHeight() {
        return mMaxOverScrollHeight;
    }

    @Override
    public void setMaxOverScrollHeight(int height) {
        mMaxOverScrollHeight = Math.max(0, height);
    }

    @Override
    public boolean canDragFling() {
        return mCanDragFling;
    }

    @Override
    public void canDragFling(boolean dragFling) {
        mCanDragFling = dragFling;
    }

    @Override
    public boolean canVertDrag() {
        return mCanVertDrag;
    }

    @Override
    public void canVertDrag(boolean vertDrag) {
        mCanVertDrag = vertDrag;
    }

    @Override
    public boolean canHorzDrag() {
        return mCanHorzDrag;
    }

    @Override
    public void canHorzDrag(boolean horzDrag) {
        mCanHorzDrag = horzDrag;
    }

    @Override
    public boolean getThumbEnabled() {
        return mThumbEnabled;
    }

    @Override
    public void setThumbEnabled(boolean thumbEnabled) {
        mThumbEnabled = thumbEnabled;
        mTarget.invalidate();
    }

    @Override
    public void setThumbPinned(boolean thumbPinned) {
        mThumbPinned = thumbPinned;
        mTarget.invalidate();
    }

    @Override
    public boolean getSeekEnabled() {
        return mSeekEnabled;
    }

    @Override
    public void setSeekEnabled(boolean seekEnabled) {
        mSeekEnabled = seekEnabled;
    }

    @Override
    public int getHorizontalThumbMarginLeft() {
        return mHorzThumbMargin.left;
    }

    @Override
    public int getHorizontalThumbMarginTop() {
        return mHorzThumbMargin.top;
    }

    @Override
    public int getHorizontalThumbMarginRight() {
        return mHorzThumbMargin.right;
    }

    @Override
    public int getHorizontalThumbMarginBottom() {
        return mHorzThumbMargin.bottom;
    }

    @Override
    public void setHorizontalThumbMargin(int left, int top, int right, int bottom) {
        mHorzThumbMargin.set(left, top, right, bottom);
    }

    @Override
    public int getVerticalThumbMarginLeft() {
        return mVertThumbMargin.left;
    }

    @Override
    public int getVerticalThumbMarginTop() {
        return mVertThumbMargin.top;
    }

    @Override
    public int getVerticalThumbMarginRight() {
        return mVertThumbMargin.right;
    }

    @Override
    public int getVerticalThumbMarginBottom() {
        return mVertThumbMargin.bottom;
    }

    @Override
    public void setVerticalThumbMargin(int left, int top, int right, int bottom) {
        mVertThumbMargin.set(left, top, right, bottom);
    }

    @Override
    public Drawable getHorizontalThumbDrawable() {
        return mHorzThumbDrawable;
    }

    @Override
    public void setHorizontalThumbDrawable(Drawable thumb) {
        mHorzThumbDrawable = thumb;
    }

    @Override
    public Drawable getVerticalThumbDrawable() {
        return mVertThumbDrawable;
    }

    @Override
    public void setVerticalThumbDrawable(Drawable thumb) {
        mVertThumbDrawable = thumb;
    }

    @Override
    public Drawable getHorizontalSeekDrawable() {
        return mHorzSeekDrawable;
    }

    @Override
    public void setHorizontalSeekDrawable(Drawable seek) {
        mHorzSeekDrawable = seek;
    }

    @Override
    public Drawable getVerticalSeekDrawable() {
        return mVertSeekDrawable;
    }

    @Override
    public void setVerticalSeekDrawable(Drawable seek) {
        mVertSeekDrawable = seek;
    }

    // ---- the target's calls ----

    public boolean onTargetInterceptTouchEvent(MotionEvent event) {
        return mScrollDetector.onIntercept(mTarget, event);
    }

    public boolean onTargetTouchEvent(MotionEvent event) {
        mScrollDetector.onTouch(mTarget, event);
        // The target keeps the stream so that a drag started on it can go on.
        return true;
    }

    public void afterTargetRequestDisallowInterceptTouchEvent(boolean disallow) {
        if (disallow && mScrollState != ScrollState.DRAG) {
            // A child wants the stream: the scroll gestures give it up.
            mScrollDetector.reset(mTarget);
        }
    }

    public void afterTargetLayout(boolean changed, int l, int t, int r, int b) {
        if (mScrollState == ScrollState.IDLE) {
            int x = clampX(mScrollX, false);
            int y = clampY(mScrollY, false);
            if (x != mScrollX || y != mScrollY) {
                scrollToInternal(x, y, false);
            }
        }
        // The content's share of the viewport changes when the viewport takes a new size (bounds
        // are set at measure, before the size): reported as a change of the content bounds.
        if (mContentBoundsSet && (mReportedViewSize.x != viewWidth() || mReportedViewSize.y != viewHeight())) {
            onContentBoundsChanged(new Rect(mContentBounds), new Rect(mContentBounds));
        }
    }

    public void afterTargetAttachedToWindow() {
    }

    public void afterTargetDetachedFromWindow() {
        finishScroll();
        mTarget.removeCallbacks(mHideThumbs);
    }

    /**
     * Draws the target; content pulled past its edge in STRETCH mode is drawn stretched.
     */
    public void overrideTargetDraw(Canvas canvas) {
        int sx = mHorzOverScrollMode == OverScrollMode.STRETCH ? stretchX() : 0;
        int sy = mVertOverScrollMode == OverScrollMode.STRETCH ? stretchY() : 0;
        if ((sx == 0 && sy == 0) || viewWidth() <= 0 || viewHeight() <= 0) {
            superTargetDraw(canvas);
            return;
        }
        int save = canvas.save();
        float scaleX = 1f + (float) sx / viewWidth();
        float scaleY = 1f + (float) sy / viewHeight();
        float px = mScrollX < minScrollX() ? mScrollX + sx : mScrollX + viewWidth() - sx;
        float py = mScrollY < minScrollY() ? mScrollY + sy : mScrollY + viewHeight() - sy;
        canvas.scale(scaleX, scaleY, px, py);
        superTargetDraw(canvas);
        canvas.restoreToCount(save);
    }

    /**
     * Draws the thumbs over the target.
     */
    public void afterTargetDraw(Canvas canvas) {
        if (!mThumbEnabled) {
            return;
        }
        boolean visible = mThumbPinned || mScrollState != ScrollState.IDLE
                || SystemClock.uptimeMillis() - mThumbShownTime < THUMB_FADE_DELAY;
        if (!visible) {
            return;
        }
        int w = viewWidth();
        int h = viewHeight();
        Rect content = getContentBounds();
        if (mVertThumbDrawable != null && content.height() > h && h > 0) {
            int trackTop = mScrollY + mVertThumbMargin.top;
            int trackHeight = h - mVertThumbMargin.top - mVertThumbMargin.bottom;
            int thumbHeight = Math.max(mVertThumbDrawable.getIntrinsicHeight() * 4, trackHeight * h / content.height());
            int range = Math.max(1, maxScrollY() - minScrollY());
            int offset = (trackHeight - thumbHeight) * Math.max(0, Math.min(range, mScrollY - minScrollY())) / range;
            int thumbWidth = Math.max(1, mVertThumbDrawable.getIntrinsicWidth());
            int right = mScrollX + w - mVertThumbMargin.right;
            mVertThumbDrawable.setBounds(right - thumbWidth, trackTop + offset, right, trackTop + offset + thumbHeight);
            mVertThumbDrawable.draw(canvas);
        }
        if (mHorzThumbDrawable != null && content.width() > w && w > 0) {
            int trackLeft = mScrollX + mHorzThumbMargin.left;
            int trackWidth = w - mHorzThumbMargin.left - mHorzThumbMargin.right;
            int thumbWidth = Math.max(mHorzThumbDrawable.getIntrinsicWidth() * 4, trackWidth * w / content.width());
            int range = Math.max(1, maxScrollX() - minScrollX());
            int offset = (trackWidth - thumbWidth) * Math.max(0, Math.min(range, mScrollX - minScrollX())) / range;
            int thumbHeight = Math.max(1, mHorzThumbDrawable.getIntrinsicHeight());
            int bottom = mScrollY + h - mHorzThumbMargin.bottom;
            mHorzThumbDrawable.setBounds(trackLeft + offset, bottom - thumbHeight, trackLeft + offset + thumbWidth, bottom);
            mHorzThumbDrawable.draw(canvas);
        }
    }

    public boolean shouldDelayChildPressedState() {
        return canScrollHorizontally() || canScrollVertically();
    }

    public boolean isHorizontalFadingEdgeEnabled() {
        return false;
    }

    public boolean isVerticalFadingEdgeEnabled() {
        return false;
    }

    public boolean isHorizontalScrollBarEnabled() {
        return false;
    }

    public boolean isVerticalScrollBarEnabled() {
        return false;
    }

    public int computeHorizontalScrollExtent() {
        return viewWidth();
    }

    public int computeHorizontalScrollOffset() {
        return mScrollX - getContentBounds().left;
    }

    public int computeHorizontalScrollRange() {
        return getContentWidth();
    }

    public int computeVerticalScrollExtent() {
        return viewHeight();
    }

    public int computeVerticalScrollOffset() {
        return mScrollY - getContentBounds().top;
    }

    public int computeVerticalScrollRange() {
        return getContentHeight();
    }

    /**
     * A drag is about to move the content by the displacement (the finger's move); it may be
     * changed here.
     */
    protected void onAdjustDrag(PointF displacement) {
    }

    /**
     * The rank of this scroller among nested ones: each step up makes it wait one touch slop more
     * before it takes a drag, so the scrollers it holds get the drag first.
     */
    protected int getScrollOrder() {
        return 0;
    }

    /**
     * The factor a horizontal drag by pan pixels moves the content by.
     */
    protected float scaleOfScrollX(float pan) {
        return 1f;
    }

    // ---- thumbs ----

    private final Runnable mHideThumbs = new Runnable() {
        @Override
        public void run() {
            mTarget.invalidate();
        }
    };

    private void showThumbs() {
        if (!mThumbEnabled) {
            return;
        }
        mThumbShownTime = SystemClock.uptimeMillis();
        mTarget.removeCallbacks(mHideThumbs);
        mTarget.postDelayed(mHideThumbs, THUMB_FADE_DELAY);
    }

    // ---- animation ----

    private Scrollable scrollable() {
        return mTarget instanceof Scrollable ? (Scrollable) mTarget : this;
    }

    private void cancelAnimator() {
        Animator animator = mAnimator;
        if (animator != null) {
            mAnimator = null;
            animator.cancel();
        }
    }

    private void startSmooth(int x, int y, int duration, Runnable runOnFinish, Runnable runOnCancel) {
        cancelAnimator();
        if (duration <= 0 || (x == mScrollX && y == mScrollY)) {
            scrollToInternal(x, y, false);
            if (mScrollState != ScrollState.DRAG) {
                setScrollState(ScrollState.IDLE);
            }
            if (runOnFinish != null) {
                com.evlerio.core.sys.MainThread.runLater(runOnFinish);
            }
            return;
        }
        mAnimator = new SmoothAnimator(mScrollX, mScrollY, x, y, duration, runOnFinish, runOnCancel);
        setScrollState(ScrollState.SMOOTH);
        mAnimator.start();
    }

    private void startFling(int velocityX, int velocityY, boolean byUser, Runnable runOnFinish, Runnable runOnCancel) {
        cancelAnimator();
        mAnimator = new FlingAnimator(velocityX, velocityY, byUser, runOnFinish, runOnCancel);
        setScrollState(ScrollState.FLING);
        mAnimator.start();
    }

    private abstract class Animator implements Runnable {
        private final Runnable mRunOnFinish;
        private final Runnable mRunOnCancel;
        private boolean mDone = false;

        Animator(Runnable runOnFinish, Runnable runOnCancel) {
            mRunOnFinish = runOnFinish;
            mRunOnCancel = runOnCancel;
        }

        abstract int finalX();

        abstract int finalY();

        /**
         * Moves one step; false once the end is reached.
         */
        abstract boolean step();

        void start() {
            mTarget.postOnAnimation(this);
        }

        @Override
        public void run() {
            if (mDone || mAnimator != this) {
                return;
            }
            if (step()) {
                mTarget.postOnAnimation(this);
            } else {
                end(true);
            }
        }

        void finish() {
            if (mDone) {
                return;
            }
            scrollToInternal(finalX(), finalY(), false);
            end(true);
        }

        void cancel() {
            if (mDone) {
                return;
            }
            mDone = true;
            mTarget.removeCallbacks(this);
            if (mAnimator == this) {
                mAnimator = null;
            }
            if (mRunOnCancel != null) {
                mRunOnCancel.run();
            }
        }

        private void end(boolean finished) {
            mDone = true;
            mTarget.removeCallbacks(this);
            if (mAnimator == this) {
                mAnimator = null;
            }
            afterEnd();
            if (finished && mRunOnFinish != null) {
                mRunOnFinish.run();
            }
        }

        void afterEnd() {
            if (mAnimator == null && mScrollState != ScrollState.DRAG) {
                setScrollState(ScrollState.IDLE);
            }
        }
    }

    private final class SmoothAnimator extends Animator {
        private final int mFromX;
        private final int mFromY;
        private final int mToX;
        private final int mToY;
        private final int mDuration;
        private long mStartTime = -1;

        SmoothAnimator(int fromX, int fromY, int toX, int toY, int duration, Runnable runOnFinish, Runnable runOnCancel) {
            super(runOnFinish, runOnCancel);
            mFromX = fromX;
            mFromY = fromY;
            mToX = toX;
            mToY = toY;
            mDuration = duration;
        }

        @Override
        int finalX() {
            return mToX;
        }

        @Override
        int finalY() {
            return mToY;
        }

        @Override
        boolean step() {
            long now = SystemClock.uptimeMillis();
            if (mStartTime < 0) {
                mStartTime = now;
            }
            float t = Math.min(1f, (now - mStartTime) / (float) mDuration);
            float f = mInterpolator.getInterpolation(t);
            scrollToInternal(Math.round(mFromX + (mToX - mFromX) * f), Math.round(mFromY + (mToY - mFromY) * f), false);
            return t < 1f;
        }
    }

    private final class FlingAnimator extends Animator {
        private final OverScroller mScroller;
        private final boolean mByUser;

        FlingAnimator(int velocityX, int velocityY, boolean byUser, Runnable runOnFinish, Runnable runOnCancel) {
            super(runOnFinish, runOnCancel);
            mByUser = byUser;
            mScroller = new OverScroller(mTarget.getContext());
            int overX = mHorzOverScrollMode == OverScrollMode.NEVER ? 0 : mMaxOverScrollWidth / 2;
            int overY = mVertOverScrollMode == OverScrollMode.NEVER ? 0 : mMaxOverScrollHeight / 2;
            mScroller.fling(mScrollX, mScrollY, mCanHorzDrag ? -velocityX : 0, mCanVertDrag ? -velocityY : 0,
                    minScrollX(), maxScrollX(), minScrollY(), maxScrollY(), overX, overY);
        }

        @Override
        int finalX() {
            return clampX(mScroller.getFinalX(), false);
        }

        @Override
        int finalY() {
            return clampY(mScroller.getFinalY(), false);
        }

        @Override
        boolean step() {
            if (!mScroller.computeScrollOffset()) {
                scrollToInternal(finalX(), finalY(), mByUser);
                return false;
            }
            scrollToInternal(mScroller.getCurrX(), mScroller.getCurrY(), mByUser);
            return !mScroller.isFinished();
        }

        @Override
        void cancel() {
            mScroller.forceFinished(true);
            super.cancel();
        }
    }

    // ---- touch ----

    /**
     * Drags the content with one finger, flings it when let go fast enough and springs it back
     * into range otherwise; with seeking on, a drag along the thumb track seeks.
     */
    private final class ScrollGesture extends ViewGesture {
        private final PointF mDownPoint = new PointF();
        private final PointF mLastPoint = new PointF();
        private android.view.VelocityTracker mTracker = null;
        private boolean mDragging = false;
        private boolean mSeeking = false;
        private boolean mSensitive = false;

        @Override
        protected void doRestart(View view, boolean forceStop) {
            mDragging = false;
            mSeeking = false;
            mSensitive = false;
            if (mTracker != null) {
                mTracker.clear();
            }
        }

        @Override
        protected void doIntercept(View view, MotionEvent event, boolean handled, GestureListener listener) {
            doDetect(view, event, handled, listener);
        }

        @Override
        protected void doDetect(View view, MotionEvent event, boolean handled, GestureListener listener) {
            if (mTracker == null) {
                mTracker = android.view.VelocityTracker.obtain();
            }
            int action = event.getActionMasked();
            if (action == MotionEvent.ACTION_DOWN) {
                mTracker.clear();
            }
            mTracker.addMovement(event);
            PointF point = new PointF(event.getX(), event.getY());
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    mDownPoint.set(point);
                    mLastPoint.set(point);
                    mSensitive = hitsSensitiveView(view, event);
                    if (mScrollState == ScrollState.FLING || mScrollState == ScrollState.SMOOTH) {
                        // A touch stops the content where it is and takes the stream.
                        cancelAnimator();
                        setScrollState(ScrollState.IDLE);
                        mDragging = true;
                        holdDetecting(true);
                        setScrollState(ScrollState.DRAG);
                    } else if (mSeekEnabled && inVerticalSeekTrack(point)) {
                        mSeeking = true;
                        holdDetecting(true);
                        setScrollState(ScrollState.DRAG);
                        seekTo(point.y);
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (mSeeking) {
                        seekTo(point.y);
                        break;
                    }
                    if (!mDragging) {
                        if (mSensitive || event.getPointerCount() > 1) {
                            break;
                        }
                        float dx = point.x - mDownPoint.x;
                        float dy = point.y - mDownPoint.y;
                        int slop = getScaledTouchSlop(view) * (1 + Math.max(0, getScrollOrder()));
                        boolean horz = mCanHorzDrag && Math.abs(dx) > slop && Math.abs(dx) > Math.abs(dy)
                                && (canScrollHorizontally() || canOverScrollHorizontally());
                        boolean vert = mCanVertDrag && Math.abs(dy) > slop && Math.abs(dy) >= Math.abs(dx)
                                && (canScrollVertically() || canOverScrollVertically());
                        if (!horz && !vert) {
                            if (Math.hypot(dx, dy) > slop * 3) {
                                // Moved in a way this content does not scroll: leave it to others.
                                keepDetecting(false);
                            }
                            break;
                        }
                        mDragging = true;
                        holdDetecting(true);
                        ViewParent parent = view.getParent();
                        if (parent != null) {
                            parent.requestDisallowInterceptTouchEvent(true);
                        }
                        mLastPoint.set(point);
                        setScrollState(ScrollState.DRAG);
                        break;
                    }
                    int dx = mCanHorzDrag ? Math.round(mLastPoint.x - point.x) : 0;
                    int dy = mCanVertDrag ? Math.round(mLastPoint.y - point.y) : 0;
                    mLastPoint.set(point);
                    dragBy(dx, dy);
                    break;
                case MotionEvent.ACTION_UP:
                    if (mSeeking) {
                        mSeeking = false;
                        setScrollState(ScrollState.IDLE);
                        break;
                    }
                    if (mDragging) {
                        mDragging = false;
                        mTracker.computeCurrentVelocity(1000);
                        float vx = mTracker.getXVelocity();
                        float vy = mTracker.getYVelocity();
                        if (mCanDragFling && Math.hypot(vx, vy) >= getScaledMinFlingVelocity(view)
                                && stretchX() == 0 && stretchY() == 0) {
                            startFling(Math.round(vx), Math.round(vy), true, null, null);
                        } else {
                            setScrollState(ScrollState.IDLE);
                            springBackSmoothly();
                        }
                    }
                    break;
                case MotionEvent.ACTION_CANCEL:
                    if (mDragging || mSeeking) {
                        mDragging = false;
                        mSeeking = false;
                        setScrollState(ScrollState.IDLE);
                        springBackSmoothly();
                    }
                    break;
                default:
                    break;
            }
        }

        private void dragBy(int dx, int dy) {
            PointF displacement = new PointF(-dx, -dy);
            onAdjustDrag(displacement);
            dx = Math.round(-displacement.x * scaleOfScrollX(-displacement.x));
            dy = Math.round(-displacement.y);
            int x = mScrollX + dx;
            int y = mScrollY + dy;
            // Beyond the range the content follows the finger at half speed.
            if ((x < minScrollX() && dx < 0) || (x > maxScrollX() && dx > 0)) {
                x = mScrollX + dx / 2;
            }
            if ((y < minScrollY() && dy < 0) || (y > maxScrollY() && dy > 0)) {
                y = mScrollY + dy / 2;
            }
            scrollToInternal(clampX(x, true), clampY(y, true), true);
        }

        private boolean inVerticalSeekTrack(PointF point) {
            if (!canScrollVertically()) {
                return false;
            }
            int width = UiUtils.dip2px(mTarget.getContext(), 24);
            return point.x >= viewWidth() - mVertThumbMargin.right - width;
        }

        private void seekTo(float y) {
            int trackTop = mVertThumbMargin.top;
            int trackHeight = Math.max(1, viewHeight() - mVertThumbMargin.top - mVertThumbMargin.bottom);
            float ratio = Math.max(0f, Math.min(1f, (y - trackTop) / trackHeight));
            int target = minScrollY() + Math.round((maxScrollY() - minScrollY()) * ratio);
            scrollToInternal(mScrollX, target, true);
        }

        private boolean hitsSensitiveView(View view, MotionEvent event) {
            if (mSensitiveMap.isEmpty()) {
                return false;
            }
            for (View sensitive : new ArrayList<View>(mSensitiveMap.keySet())) {
                if (sensitive == null || !sensitive.isShown()) {
                    continue;
                }
                Rect bounds = new Rect();
                UiUtils.getViewBounds(bounds, sensitive, view);
                if (bounds.contains(Math.round(event.getX() + view.getScrollX()), Math.round(event.getY() + view.getScrollY()))) {
                    return true;
                }
            }
            return false;
        }
    }

    // ---- view members of Scrollable, answered for the target ----

    @Override
    public int getWidth() {
        return viewWidth();
    }

    @Override
    public int getHeight() {
        return viewHeight();
    }

    @Override
    public <T extends View> T findViewById(int id) {
        return mTarget.findViewById(id);
    }

    @Override
    public void setVisibility(int visibility) {
        mTarget.setVisibility(visibility);
    }

    @Override
    public void setBackgroundDrawable(Drawable background) {
        mTarget.setBackgroundDrawable(background);
    }
}
