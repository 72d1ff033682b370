package com.evlerio.core.ui;

import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.animation.Interpolator;

/**
 * A view whose content is larger than itself and scrolls: by drags and flings of the user
 * (through its scroll detector) and by calls. Content and viewport are given in content
 * coordinates.
 */
public interface Scrollable {

    enum ScrollState {
        IDLE,
        DRAG,
        FLING,
        SMOOTH
    }

    enum OverScrollMode {
        NEVER,
        ALWAYS,
        STRETCH
    }

    interface OnScrollListener {
        void onScrollStateChanged(Scrollable view, ScrollState oldState, ScrollState newState);

        /**
         * The viewport moved; byUser tells whether the user moved it (drag, fling, seek).
         */
        void onScroll(Scrollable view, boolean byUser);
    }

    /**
     * Something that follows a scrollable's scrolling.
     */
    interface ScrollObserver extends OnScrollListener {
    }

    interface OnContentBoundsChangedListener {
        void onContentBoundsChangedListener(Scrollable view, Rect prevBounds, Rect currentBounds);
    }

    int getContentWidth();

    int getContentHeight();

    boolean getThumbEnabled();

    void setThumbEnabled(boolean thumbEnabled);

    void setThumbPinned(boolean thumbPinned);

    boolean getSeekEnabled();

    void setSeekEnabled(boolean seekEnabled);

    boolean canDragFling();

    void canDragFling(boolean dragFling);

    boolean canVertDrag();

    void canVertDrag(boolean vertDrag);

    boolean canHorzDrag();

    void canHorzDrag(boolean horzDrag);

    int getHorizontalThumbMarginLeft();

    int getHorizontalThumbMarginTop();

    int getHorizontalThumbMarginRight();

    int getHorizontalThumbMarginBottom();

    void setHorizontalThumbMargin(int left, int top, int right, int bottom);

    int getVerticalThumbMarginLeft();

    int getVerticalThumbMarginTop();

    int getVerticalThumbMarginRight();

    int getVerticalThumbMarginBottom();

    void setVerticalThumbMargin(int left, int top, int right, int bottom);

    Drawable getHorizontalThumbDrawable();

    void setHorizontalThumbDrawable(Drawable thumb);

    Drawable getVerticalThumbDrawable();

    void setVerticalThumbDrawable(Drawable thumb);

    Drawable getHorizontalSeekDrawable();

    void setHorizontalSeekDrawable(Drawable seek);

    Drawable getVerticalSeekDrawable();

    void setVerticalSeekDrawable(Drawable seek);

    ViewGestureDetector getScrollDetector();

    ScrollState getScrollState();

    /**
     * Milliseconds since scrolling stopped (0 while scrolling).
     */
    int getIdleTime();

    /**
     * Milliseconds since scrolling started (0 while idle).
     */
    int getScrollTime();

    int getScrollFinalX();

    int getScrollFinalY();

    void setScrollInterpolator(Interpolator interpolator);

    /**
     * Marks a view inside whose touches are not taken for scrolling.
     */
    void setScrollSensitive(View target, boolean sensitive);

    OverScrollMode getHorizontalOverScrollMode();

    void setHorizontalOverScrollMode(OverScrollMode mode);

    OverScrollMode getVerticalOverScrollMode();

    void setVerticalOverScrollMode(OverScrollMode mode);

    int getMaxOverScrollWidth();

    void setMaxOverScrollWidth(int maxOverScrollWidth);

    int getMaxOverScrollHeight();

    void setMaxOverScrollHeight(int maxOverScrollHeight);

    /**
     * The viewport in content coordinates (a live object; see {@link #copyViewportBounds()}).
     */
    Rect getViewportBounds();

    Rect copyViewportBounds();

    void setOnContentBoundsChangedListener(OnContentBoundsChangedListener listener);

    void setOnScrollListener(OnScrollListener listener);

    boolean canScrollHorizontally();

    boolean canScrollVertically();

    boolean canOverScrollHorizontally();

    boolean canOverScrollVertically();

    boolean reachesContentLeft();

    boolean reachesContentRight();

    boolean reachesContentTop();

    boolean reachesContentBottom();

    /**
     * Whether at least the given number of pixels of content is in the viewport each way.
     */
    boolean isChildViewable(int limit);

    /**
     * Scrolls on as a fling of the given velocity (pixels per second) would.
     */
    void scrollSmoothly(float velocityX, float velocityY, Runnable runOnFinish, Runnable runOnCancel);

    void scrollSmoothlyTo(int x, int y, int duration, Runnable runOnFinish, Runnable runOnCancel);

    void scrollSmoothlyBy(int dx, int dy, int duration, Runnable runOnFinish, Runnable runOnCancel);

    void forceScrollSmoothlyTo(int x, int y, int duration, Runnable runOnFinish, Runnable runOnCancel);

    void finishScroll();

    void forceScrollTo(int x, int y);

    void springBack();

    void springBackSmoothly();

    void bringContentInto(Rect localCoverage, Rect padding);

    void bringContentSmoothlyInto(Rect localCoverage, Rect padding, int duration, Runnable runOnFinish, Runnable runOnCancel);

    Point content2view(Point p);

    Rect content2view(Rect r);

    Point view2content(Point p);

    Rect view2content(Rect r);

    // View members reached through this type.
    void scrollTo(int x, int y);

    void scrollBy(int x, int y);

    int getScrollX();

    int getScrollY();

    int getWidth();

    int getHeight();

    <T extends View> T findViewById(int id);

    void setVisibility(int visibility);

    void setBackgroundDrawable(Drawable background);
}
