/*
 * Hosts a single child view and draws it scaled and rotated about its center through a matrix,
 * while a ViewScroller subclass handles scrolling, overscroll, thumbs and the content bounds that
 * the zoomed child covers. Every zoom path ends in doForceZoomChildTo, which rebuilds the drawing
 * matrix, computes new content bounds and a scroll offset through calcZoom, pushes both into the
 * scroller and notifies the listener. Non-forced calls first go through validateZoom, which clamps
 * the factor and moves the target so the scroll stays inside the content. Smooth calls give the
 * result to a SmoothZoomer that replays frames on the main thread. Touches are hit-tested through
 * the same transform, and a ZoomGesture in the scroller's detector turns pinch and rotate input
 * into zoom steps.
 */
package com.evlerio.core.ui;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.view.animation.Transformation;

import com.evlerio.core.sys.CurrentThread;
import com.evlerio.core.sys.MainThread;

/**
 * A view group which supports zooming and rotating its child view.
 */
public class ZoomView extends ViewGroup implements ViewTransformer, Scrollable {
    /**
     * Matrix applied in drawChild, rebuilt by doForceZoomChildTo in child-local coordinates as a
     * scale and rotation about the child's center, with no layout offset because drawChild wraps
     * it in the child's left and top.
     */
    private final Matrix mChildDrawingM = new Matrix();
    /**
     * Measured child size from the last onMeasure, reset to 0 when there is no child; onLayout
     * uses it to center the child and size the content area.
     */
    private int mChildWidth = 0;
    private int mChildHeight = 0;

    /**
     * Changed only through zoomState, so the listener hears of every real transition and of no
     * repeated one.
     */
    private ZoomState mZoomState = ZoomState.IDLE;
    /**
     * Factor and angle currently in the matrix, written by doForceZoomChildTo; pinch steps and
     * animation frames store intermediate values here, and a pinch can leave them outside the
     * min/max range until a spring back.
     */
    private float mZoomFactor = 1.0f;
    /**
     * Limits enforced by validateZoom; a pinch may go half a limit beyond them, which with the
     * defaults is 0.5 to 15, before springing back on release.
     */
    private float mMinZoomFactor = 1.0f;
    private float mMaxZoomFactor = 10.0f;

    /**
     * Degrees; the matrix rotates by the negative of this value.
     */
    private float mZoomAngle = 0;
    /**
     * Copied into the rotate detector when ZoomGesture restarts, so a change applies to the next
     * gesture, not to one in progress.
     */
    private boolean mRotateEnabled = true;

    /**
     * Created in the constructor through newScroller; the Scrollable methods of this view forward
     * to it, and the zoom code feeds it content bounds and scroll offsets.
     */
    private final Scroller mScroller;

    /**
     * Running animation, or null; cleared by the zoomer's own finish or cancel callback, and
     * cancelled before any other zoom step is applied.
     */
    private SmoothZoomer mSmoothZoomer = null;
    /**
     * Child that consumed the last down event; later events of that touch stream go to it until an
     * up, a cancel, an interception or the next down clears it.
     */
    private View mTouchingChild = null;
    /**
     * Own copy of the disallow-intercept request, needed because dispatchTouchEvent here does not
     * call the ViewGroup implementation that usually tracks it; cleared on each down event.
     */
    private boolean mDisallowInterceptTouchEvent = false;
    /**
     * Modes chosen by the caller; the scroller's own modes are set to NEVER while a pinch runs and
     * restored from these fields when a drag begins, so the getters report these values rather
     * than the scroller's current mode.
     */
    private Scrollable.OverScrollMode mHorzOverScrollMode;
    private Scrollable.OverScrollMode mVertOverScrollMode;

    private OnZoomListener mOnZoomListener = null;

    public ZoomView(Context context) {
        this(context, null);
    }

    public ZoomView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // ViewGroup skips its own draw pass by default; without this the draw override, and
        // everything the scroller paints through it, would not run.
        setWillNotDraw(false);

        // newScroller is overridable and is called from this constructor, so a subclass override
        // runs before that subclass's field initializers.
        mScroller = newScroller();
        // Adding the zoom gesture to the scroller's detector lets pinch and rotate input be seen
        // by the same detector that handles scrolling.
        mScroller.getScrollDetector().pushGesture(new ZoomGesture());

        setThumbEnabled(true);
        setHorizontalOverScrollMode(OverScrollMode.STRETCH);
        setVerticalOverScrollMode(OverScrollMode.STRETCH);
        setMaxOverScrollWidth(UiUtils.getScaledOverScrollLength(context));
        setMaxOverScrollHeight(UiUtils.getScaledOverScrollLength(context));
    }

    public final ZoomState getZoomState() {
        return mZoomState;
    }

    /**
     * Get the zoom factor
     *
     * @return Current zoom factor
     */
    public final float getZoomFactor() {
        return mZoomFactor;
    }

    public final float getMinZoomFactor() {
        return mMinZoomFactor;
    }

    /**
     * No check against the maximum; springBack applies the limits at once, and if the minimum
     * exceeds the maximum the clamp in validateZoom ends at the maximum, e.g. min 5 and max 2 give
     * 2.
     */
    public final void setMinZoomFactor(float minZoomFactor) {
        mMinZoomFactor = minZoomFactor;
        springBack();
    }

    public final float getMaxZoomFactor() {
        return mMaxZoomFactor;
    }

    /**
     * springBack clamps the current factor to the new limit immediately and without animation,
     * e.g. lowering the maximum from 10 to 4 while at 6 redraws at 4.
     */
    public final void setMaxZoomFactor(float maxZoomFactor) {
        mMaxZoomFactor = maxZoomFactor;
        springBack();
    }

    /**
     * Get the rotate angle
     *
     * @return Current rotate angle
     */
    public final float getZoomAngle() {
        return mZoomAngle;
    }

    public final boolean getRotateEnabled() {
        return mRotateEnabled;
    }

    public final void setRotateEnabled(boolean enabled) {
        mRotateEnabled = enabled;
    }

    public OnZoomListener getOnZoomListener() {
        return mOnZoomListener;
    }

    public void setOnZoomListener(OnZoomListener listener) {
        mOnZoomListener = listener;
    }

    /**
     * Forced variants skip validateZoom, so factor and scroll are applied unclamped; this overload
     * keeps the current angle.
     */
    public final void forceZoomAndCenterChildSmoothlyTo(
            float x, float y, float factor, Runnable runOnFinish, Runnable runOnCancel) {
        forceZoomAndCenterChildSmoothlyTo(x, y, factor, getZoomAngle(), runOnFinish, runOnCancel);
    }

    /**
     * x and y are a point in the child's own coordinates, animated to the center of this view,
     * e.g. (200, 150) for a 400x300 view.
     */
    public final void forceZoomAndCenterChildSmoothlyTo(
            float x, float y, float factor, float angle, Runnable runOnFinish, Runnable runOnCancel) {
        if (child() == null) {
            return;
        }
        final float toX = (getWidth()) / 2.0f;
        final float toY = (getHeight()) / 2.0f;
        internalForceZoomChildSmoothlyTo(x, y, toX, toY, factor, angle, runOnFinish, runOnCancel);
    }

    /**
     * No child check here; internalForceZoomChildTo returns early when there is no child.
     */
    public final void forceZoomAndCenterChildTo(float x, float y, float factor) {
        forceZoomAndCenterChildTo(x, y, factor, getZoomAngle());
    }

    public final void forceZoomAndCenterChildTo(float x, float y, float factor, float angle) {
        final float toX = (getWidth()) / 2.0f;
        final float toY = (getHeight()) / 2.0f;
        internalForceZoomChildTo(x, y, toX, toY, factor, angle);
    }

    public final void zoomAndCenterChildTo(float x, float y, float factor) {
        zoomAndCenterChildTo(x, y, factor, getZoomAngle());
    }

    /**
     * Validated path: the factor is clamped and the target moved so the scroll stays inside the
     * content, which can leave the point off-center near an edge; validateZoom also returns angle
     * 0, so the angle argument does not reach the matrix here.
     */
    public final void zoomAndCenterChildTo(float x, float y, float factor, float angle) {
        if (child() == null) {
            return;
        }
        final float toX = (getWidth()) / 2.0f;
        final float toY = (getHeight()) / 2.0f;
        internalZoomChildTo(x, y, toX, toY, factor, angle);
    }

    public final void zoomAndCenterChildSmoothlyTo(
            float x, float y, float factor, Runnable runOnFinish, Runnable runOnCancel) {
        zoomAndCenterChildSmoothlyTo(x, y, factor, getZoomAngle(), runOnFinish, runOnCancel);
    }

    public final void zoomAndCenterChildSmoothlyTo(
            float x, float y, float factor, float angle, Runnable runOnFinish, Runnable runOnCancel) {
        if (child() == null) {
            return;
        }
        final float toX = (getWidth()) / 2.0f;
        final float toY = (getHeight()) / 2.0f;
        internalZoomChildSmoothlyTo(x, y, toX, toY, factor, angle, runOnFinish, runOnCancel);
    }

    public final void zoomChildSmoothlyTo(
            float x, float y, float factor, Runnable runOnFinish, Runnable runOnCancel) {
        zoomChildSmoothlyTo(x, y, factor, getZoomAngle(), runOnFinish, runOnCancel);
    }

    /**
     * Zooms about a child point while keeping it where it currently appears: the point is mapped
     * from child to view coordinates and the scroll removed, giving the on-screen target for the
     * animation.
     */
    public final void zoomChildSmoothlyTo(
            float x, float y, float factor, float angle, Runnable runOnFinish, Runnable runOnCancel) {
        final View child = child();
        if (child == null) {
            return;
        }
        // Temporary objects from the UiUtils pools are released before the method returns and must
        // not be kept after release.
        PointF toP = UiUtils.tempPointFs.acquire();
        toP.set(x, y);
        UiUtils.transformPoint(toP, child, this);
        toP.offset(-getScrollX(), -getScrollY());
        internalZoomChildSmoothlyTo(x, y, toP.x, toP.y, factor, angle, runOnFinish, runOnCancel);
        UiUtils.tempPointFs.release(toP);
    }

    /**
     * Returns the field itself and ignores the argument; edits made by a caller show in the next
     * draw and are overwritten by the next zoom step.
     */
    public Matrix getChildTransformMatrix(View child) {
        return mChildDrawingM;
    }

    /**
     * From here down to the spring-back methods, the Scrollable members forward to the scroller,
     * which holds the scroll state; only the overscroll modes are also stored in this view.
     */
    @Override
    public final int getContentWidth() {
        return mScroller.getContentWidth();
    }

    @Override
    public final int getContentHeight() {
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
    public final ScrollState getScrollState() {
        return mScroller.getScrollState();
    }

    @Override
    public final int getIdleTime() {
        return mScroller.getIdleTime();
    }

    @Override
    public final int getScrollTime() {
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
    public final void setScrollInterpolator(Interpolator interpolator) {
        mScroller.setScrollInterpolator(interpolator);
    }

    @Override
    public void setScrollSensitive(View target, boolean sensitive) {
        mScroller.setScrollSensitive(target, sensitive);
    }

    /**
     * Returns the stored mode, which can differ from the scroller's while a pinch has it set to
     * NEVER.
     */
    @Override
    public Scrollable.OverScrollMode getHorizontalOverScrollMode() {
        return mHorzOverScrollMode;
    }

    @Override
    public void setHorizontalOverScrollMode(Scrollable.OverScrollMode mode) {
        // Stored as well as forwarded so the scroller can be put back to this mode when a drag
        // follows a pinch.
        mHorzOverScrollMode = mode;
        mScroller.setHorizontalOverScrollMode(mode);
    }

    @Override
    public Scrollable.OverScrollMode getVerticalOverScrollMode() {
        return mVertOverScrollMode;
    }

    @Override
    public void setVerticalOverScrollMode(Scrollable.OverScrollMode mode) {
        // Same pairing as the horizontal mode: the field is what a drag restores after a pinch.
        mVertOverScrollMode = mode;
        mScroller.setVerticalOverScrollMode(mode);
    }

    @Override
    public final int getMaxOverScrollWidth() {
        return mScroller.getMaxOverScrollWidth();
    }

    @Override
    public final void setMaxOverScrollWidth(int maxOverScrollWidth) {
        mScroller.setMaxOverScrollWidth(maxOverScrollWidth);
    }

    @Override
    public final int getMaxOverScrollHeight() {
        return mScroller.getMaxOverScrollHeight();
    }

    @Override
    public final void setMaxOverScrollHeight(int maxOverScrollHeight) {
        mScroller.setMaxOverScrollHeight(maxOverScrollHeight);
    }

    @Override
    public final Rect getViewportBounds() {
        return mScroller.getViewportBounds();
    }

    @Override
    public final Rect copyViewportBounds() {
        return mScroller.copyViewportBounds();
    }

    @Override
    public void setOnContentBoundsChangedListener(
            Scrollable.OnContentBoundsChangedListener listener) {
        mScroller.setOnContentBoundsChangedListener(listener);
    }

    @Override
    public final void setOnScrollListener(Scrollable.OnScrollListener listener) {
        mScroller.setOnScrollListener(listener);
    }

    @Override
    public final boolean canScrollHorizontally() {
        return mScroller.canScrollHorizontally();
    }

    @Override
    public final boolean canScrollVertically() {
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
    public final boolean reachesContentLeft() {
        return mScroller.reachesContentLeft();
    }

    @Override
    public final boolean reachesContentRight() {
        return mScroller.reachesContentRight();
    }

    @Override
    public final boolean reachesContentTop() {
        return mScroller.reachesContentTop();
    }

    @Override
    public final boolean reachesContentBottom() {
        return mScroller.reachesContentBottom();
    }

    @Override
    public final boolean isChildViewable(int limit) {
        return mScroller.isChildViewable(limit);
    }

    @Override
    public void scrollSmoothly(
            float x, float y, Runnable runOnFinish, Runnable runOnCancel) {
        mScroller.scrollSmoothly(x, y, runOnFinish, runOnCancel);
    }

    @Override
    public final void scrollSmoothlyTo(
            int x, int y, int duration, Runnable runOnFinish, Runnable runOnCancel) {
        mScroller.scrollSmoothlyTo(x, y, duration, runOnFinish, runOnCancel);
    }

    @Override
    public final void scrollSmoothlyBy(
            int x, int y, int duration, Runnable runOnFinish, Runnable runOnCancel) {
        mScroller.scrollSmoothlyBy(x, y, duration, runOnFinish, runOnCancel);
    }

    @Override
    public final void forceScrollSmoothlyTo(
            int x, int y, int duration, Runnable runOnFinish, Runnable runOnCancel) {
        mScroller.forceScrollSmoothlyTo(x, y, duration, runOnFinish, runOnCancel);
    }

    @Override
    public void finishScroll() {
        mScroller.finishScroll();
    }

    /**
     * Scrolls the content to the exact position specified in the parameters.
     *
     * @param scrollX A X offset of the content.
     * @param scrollY A Y offset of the content.
     */
    @Override
    public void forceScrollTo(int scrollX, int scrollY) {
        mScroller.forceScrollTo(scrollX, scrollY);
    }

    /**
     * Springs back the child view.
     */
    @Override
    public void springBack() {
        final View child = child();
        if (child == null) {
            return;
        }

        // Point of the child that lies under the viewport center, in the child's coordinates.
        final PointF centX = UiUtils.tempPointFs.acquire();
        centX.set(getScrollX() + (getWidth()) / 2.0f, getScrollY() + (getHeight()) / 2.0f);
        UiUtils.transformPoint(centX, this, child);

        // That child point mapped back into view coordinates with the scroll removed, giving its
        // on-screen position, about half the width and height, e.g. near (200, 150) for a 400x300
        // view.
        final PointF centY = UiUtils.tempPointFs.acquire();
        centY.set(centX);
        UiUtils.transformPoint(centY, child, this);
        centY.offset(-getScrollX(), -getScrollY());

        // validateZoom clamps the current factor and scroll, so the same child point stays under
        // the center unless a limit or an edge forces it to move; the angle comes back as 0.
        float[] values = validateZoom(centX.x, centX.y, centY.x, centY.y, getZoomFactor(), getZoomAngle());
        // Applied at once: any animation is cancelled and the state becomes IDLE.
        internalForceZoomChildTo(values[0], values[1], values[2], values[3], values[4], values[5]);

        UiUtils.tempPointFs.release(centX);
        UiUtils.tempPointFs.release(centY);
    }

    /**
     * Springs back the child view smoothly.
     */
    @Override
    public void springBackSmoothly() {
        final View child = child();
        if (child == null) {
            return;
        }

        final PointF centX = UiUtils.tempPointFs.acquire();
        centX.set(getScrollX() + (getWidth()) / 2.0f, getScrollY() + (getHeight()) / 2.0f);
        UiUtils.transformPoint(centX, this, child);

        final PointF centY = UiUtils.tempPointFs.acquire();
        centY.set(centX);
        UiUtils.transformPoint(centY, child, this);
        centY.offset(-getScrollX(), -getScrollY());

        // Same computation as springBack, but the clamped values are animated; ZoomGesture calls
        // this on release to pull a pinch from its widened range back inside the limits.
        float[] values = validateZoom(centX.x, centX.y, centY.x, centY.y, getZoomFactor(), getZoomAngle());
        internalForceZoomChildSmoothlyTo(values[0], values[1], values[2], values[3], values[4], values[5], null, null);

        UiUtils.tempPointFs.release(centX);
        UiUtils.tempPointFs.release(centY);
    }

    /**
     * Scrolls to the position where the child view visible.
     *
     * @param localCoverage A rectangle in local coordinate system which represents
     *                      the portion of the child view that should be in the viewport.
     * @param padding       A rectangle which represents the padding area enclosing the located view.
     */
    @Override
    public void bringContentInto(Rect localCoverage, Rect padding) {
        mScroller.bringContentInto(localCoverage, padding);
    }

    /**
     * Scrolls smoothly to the position where the child view visible.
     *
     * @param localCoverage A rectangle in local coordinate system which represents
     *                      the portion of the child view that should be in the viewport.
     * @param padding       A rectangle which represents the padding area enclosing the located view.
     * @param duration      The duration for the scrolling in millisecond.
     */
    @Override
    public void bringContentSmoothlyInto(
            Rect localCoverage, Rect padding, int duration, Runnable runOnFinish, Runnable runOnCancel) {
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

    @Override
    public boolean onInterceptTouchEvent(MotionEvent evt) {
        // Called from dispatchTouchEvent rather than by the ViewGroup machinery; a true result
        // makes the child holding the stream receive a cancel.
        return mScroller.onTargetInterceptTouchEvent(evt);
    }

    @Override
    public boolean onTouchEvent(MotionEvent evt) {
        return mScroller.onTargetTouchEvent(evt);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int lpx = getPaddingLeft() + getPaddingRight();
        final int lpy = getPaddingTop() + getPaddingBottom();

        final View child = child();
        if (child != null) {
            ViewGroup.LayoutParams lp = child.getLayoutParams();
            // A spec of 0 is MeasureSpec UNSPECIFIED with size 0; the parent's spec is passed on
            // only for MATCH_PARENT, so a fixed or wrap-content child is measured without the
            // parent's bound and may come out larger than this view, which gives room to scroll.
            int msx = 0;
            int msy = 0;
            if (lp.width == ViewGroup.LayoutParams.MATCH_PARENT) {
                msx = widthMeasureSpec;
            }
            if (lp.height == ViewGroup.LayoutParams.MATCH_PARENT) {
                msy = heightMeasureSpec;
            }
            msx = getChildMeasureSpec(msx, lpx, lp.width);
            msy = getChildMeasureSpec(msy, lpy, lp.height);
            child.measure(msx, msy);
            mChildWidth = child.getMeasuredWidth();
            mChildHeight = child.getMeasuredHeight();
        } else {
            mChildWidth = 0;
            mChildHeight = 0;
        }

        // Asks for child plus padding, narrowed by the parent's specs through resolveSize.
        setMeasuredDimension(
                resolveSize(lpx + mChildWidth, widthMeasureSpec),
                resolveSize(lpy + mChildHeight, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        final int lpx = getPaddingLeft() + getPaddingRight();
        final int lpy = getPaddingTop() + getPaddingBottom();

        // The content area is at least this view's own size, so a smaller child is centered, e.g.
        // view 500 wide, no padding, child 300: contentWidth 500 and childLeft (500 - 0 - 300) / 2
        // = 100.
        final int contentWidth = Math.max(r - l, lpx + mChildWidth);
        final int contentHeight = Math.max(b - t, lpy + mChildHeight);

        View child = child();
        if (child != null) {
            // Integer division rounds an odd spare width down, e.g. 101 spare pixels place the
            // child at 50.
            final int childLeft = getPaddingLeft() + (contentWidth - lpx - mChildWidth) / 2;
            final int childTop = getPaddingTop() + (contentHeight - lpy - mChildHeight) / 2;
            child.layout(childLeft, childTop,
                    childLeft + child.getMeasuredWidth(),
                    childTop + child.getMeasuredHeight());
        }

        // Only the bounds are used here; with all zoom points at 0 the offset is discarded. This
        // must follow child.layout because calcZoom reads the child's new position.
        Rect contentBounds = UiUtils.tempRects.acquire();
        Point contentOffset = UiUtils.tempPoints.acquire();
        calcZoom(contentBounds, contentOffset, 0, 0, 0, 0, mZoomFactor, mZoomAngle);
        mScroller.setContentBounds(contentBounds);
        UiUtils.tempRects.release(contentBounds);
        UiUtils.tempPoints.release(contentOffset);

        // springBack then reapplies the current factor to the new size with clamping, so a resize
        // cannot leave the scroll outside the content.
        mScroller.afterTargetLayout(changed, l, t, r, b);
        springBack();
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

    /**
     * Scrolling goes through the scroller so it can apply bounds and overscroll; the View
     * implementation is reached only through superTargetScrollTo.
     */
    public void scrollBy(int x, int y) {
        mScroller.scrollBy(x, y);
    }

    public void scrollTo(int x, int y) {
        mScroller.scrollTo(x, y);
    }

    @SuppressLint("MissingSuperCall")
    @Override
    public void draw(Canvas canvas) {
        // The scroller draws the view through superTargetDraw, which calls the View
        // implementation, then adds its own drawing after it, so draw does not call super itself.
        mScroller.overrideTargetDraw(canvas);
        mScroller.afterTargetDraw(canvas);
    }

    @Override
    public boolean shouldDelayChildPressedState() {
        return mScroller.shouldDelayChildPressedState();
    }

    @Override
    public void requestDisallowInterceptTouchEvent(boolean disallowIntercept) {
        // Stored before passing the request up so the custom dispatch sees it; the scroller is
        // told last.
        mDisallowInterceptTouchEvent = disallowIntercept;
        super.requestDisallowInterceptTouchEvent(disallowIntercept);
        mScroller.afterTargetRequestDisallowInterceptTouchEvent(disallowIntercept);
    }

    @Override
    public boolean isHorizontalFadingEdgeEnabled() {
        return mScroller.isHorizontalFadingEdgeEnabled();
    }

    @Override
    public boolean isHorizontalScrollBarEnabled() {
        return mScroller.isHorizontalScrollBarEnabled();
    }

    @Override
    public boolean isVerticalFadingEdgeEnabled() {
        return mScroller.isVerticalFadingEdgeEnabled();
    }

    @Override
    public boolean isVerticalScrollBarEnabled() {
        return mScroller.isVerticalScrollBarEnabled();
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

    @Override
    protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
        // mChildDrawingM works in child-local coordinates, so it is wrapped in a move to the
        // child's top-left and back; super.drawChild then applies the usual left/top offset inside
        // this transform. save and restore keep the transform from reaching later children or the
        // scroller's drawing.
        canvas.save();
        canvas.translate(child.getLeft(), child.getTop());
        canvas.concat(mChildDrawingM);
        canvas.translate(-child.getLeft(), -child.getTop());
        boolean needsInvalidate = super.drawChild(canvas, child, drawingTime);
        canvas.restore();
        return needsInvalidate;
    }

    @TargetApi(12)
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Like ViewGroup, a new touch stream drops any disallow request left from the previous
        // one.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            mDisallowInterceptTouchEvent = false;
        }

        // The scroller is offered the event on a down and while a child holds the stream; when it
        // intercepts, the held child gets a synthetic cancel and is released, so later events go
        // to onTouchEvent.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN || mTouchingChild != null) {
            if (!mDisallowInterceptTouchEvent && onInterceptTouchEvent(event)) {
                if (mTouchingChild != null) {
                    long time = SystemClock.uptimeMillis();
                    // Built with position (0, 0) and meta state 0; setSource exists only from API
                    // 12, hence the version check.
                    MotionEvent e = MotionEvent.obtain(time, time, MotionEvent.ACTION_CANCEL, 0, 0, 0);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
                        e.setSource(InputDevice.SOURCE_TOUCHSCREEN);
                    }
                    mTouchingChild.dispatchTouchEvent(e);
                    mTouchingChild = null;
                }
            }
        }
        // Hit testing runs from the last-added child downwards and maps the touch through the zoom
        // transform, so a zoomed or rotated child is hit where it is drawn rather than where it
        // was laid out.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            PointF pt = UiUtils.tempPointFs.acquire();
            RectF rect = UiUtils.tempRectFs.acquire();
            mTouchingChild = null;
            for (int i = getChildCount() - 1; i >= 0; --i) {
                View child = getChildAt(i);
                // Reset inside the loop because transformPoint overwrote it for the previous
                // child.
                pt.set(getScrollX() + event.getX(), getScrollY() + event.getY());
                // Bounds in the child's scrolled coordinates, the same space the transformed point
                // is in.
                rect.set(child.getScrollX(), child.getScrollY(),
                        child.getScrollX() + child.getWidth(),
                        child.getScrollY() + child.getHeight());
                UiUtils.transformPoint(pt, this, child);
                // A child takes the stream only if the point lies inside it and it consumes the
                // down; otherwise the search goes on to children drawn below it.
                if (rect.contains(pt.x, pt.y) && dispatchChildTouchEvent(child, event)) {
                    mTouchingChild = child;
                    break;
                }
            }
            UiUtils.tempPointFs.release(pt);
            UiUtils.tempRectFs.release(rect);
            // A consumed down returns here, so onTouchEvent does not see it; the scroller then
            // sees the stream's later events through onInterceptTouchEvent.
            if (mTouchingChild != null) {
                return true;
            }
        }
        boolean result;
        // Events go to the held child, or to this view's own touch handling when no child holds
        // the stream.
        if (mTouchingChild != null) {
            result = dispatchChildTouchEvent(mTouchingChild, event);
        } else {
            result = onTouchEvent(event);
        }
        // Up and cancel end the stream; the child is released after dispatch so it still receives
        // them.
        if (event.getActionMasked() == MotionEvent.ACTION_UP
                || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
            mTouchingChild = null;
        }
        return result;
    }

    private boolean dispatchChildTouchEvent(View child, MotionEvent event) {
        // UiUtils.obtainMotionEvent returns a copy mapped into the child's coordinates; it is
        // owned here and recycled as soon as the child returns.
        MotionEvent newEvent = UiUtils.obtainMotionEvent(event, this, child);
        boolean result = child.dispatchTouchEvent(newEvent);
        newEvent.recycle();
        return result;
    }

    private void internalZoomChildTo(float x, float y, float toX, float toY, float factor, float angle) {
        // Validating variant: values are clamped, then applied at once through the forced path.
        float[] values = validateZoom(x, y, toX, toY, factor, angle);
        x = values[0];
        y = values[1];
        toX = values[2];
        toY = values[3];
        factor = values[4];
        angle = values[5];
        internalForceZoomChildTo(x, y, toX, toY, factor, angle);
    }

    private void internalZoomChildSmoothlyTo(
            float x, float y, float toX, float toY, float factor, float angle, Runnable runOnFinish, Runnable runOnCancel) {
        // Validating variant: values are clamped, then animated through the forced smooth path.
        float[] values = validateZoom(x, y, toX, toY, factor, angle);
        x = values[0];
        y = values[1];
        toX = values[2];
        toY = values[3];
        factor = values[4];
        angle = values[5];
        internalForceZoomChildSmoothlyTo(x, y, toX, toY, factor, angle, runOnFinish, runOnCancel);
    }

    private void internalForceZoomChildTo(float x, float y, float toX, float toY, float factor, float angle) {
        final View child = child();
        if (child == null) {
            return;
        }

        // Any running animation is cancelled first, which runs its cancel callback; the state
        // becomes IDLE before the step, so the listener hears the state change before onZoom.
        if (mSmoothZoomer != null) {
            mSmoothZoomer.cancel();
        }
        zoomState(ZoomState.IDLE);
        doForceZoomChildTo(child, x, y, toX, toY, factor, angle);
    }

    private void internalForceZoomChildSmoothlyTo(
            float x, float y, float toX, float toY, float factor, float angle, final Runnable runOnFinish, final Runnable runOnCancel) {
        if (child() == null) {
            return;
        }

        // The old zoomer is cancelled before the new one is stored, because its cancel callback
        // sets mSmoothZoomer to null and would otherwise clear the new one.
        if (mSmoothZoomer != null) {
            mSmoothZoomer.cancel();
        }

        // Start a smooth zoomer.
        zoomState(ZoomState.SMOOTH);
        // The finish callback clears the field, returns the state to IDLE and posts runOnFinish;
        // the cancel callback leaves the state alone because each caller of cancel sets a new
        // state right afterwards.
        mSmoothZoomer = new SmoothZoomer(x, y, toX, toY, factor, angle, new Runnable() {
            @Override
            public void run() {
                mSmoothZoomer = null;
                zoomState(ZoomState.IDLE);
                MainThread.runLater(runOnFinish);
            }
        }, new Runnable() {
            @Override
            public void run() {
                mSmoothZoomer = null;
                MainThread.runLater(runOnCancel);
            }
        });
        mSmoothZoomer.start();
    }

    /**
     * Pinch steps skip validateZoom: the factor is bounded only by ZoomGesture's widened range and
     * the scroll is not clamped, until springBackSmoothly runs on release.
     */
    private void pinchZoomChildTo(float x, float y, float toX, float toY, float factor, float angle) {
        final View child = child();
        if (child == null) {
            return;
        }

        if (mSmoothZoomer != null) {
            mSmoothZoomer.cancel();
        }
        zoomState(ZoomState.PINCH);
        doForceZoomChildTo(child, x, y, toX, toY, factor, angle);
    }

    private void doForceZoomChildTo(View child, float x, float y, float toX, float toY, float factor, float angle) {
        mZoomFactor = factor;
        mZoomAngle = angle;

        mChildDrawingM.reset();
        // Pre-operations apply in reverse order to a point: move the center to the origin, rotate
        // by -angle, scale, move back, so the pivot is the child's center. E.g. 200x100 child at
        // factor 2: (150, 50) becomes (50, 0), then (100, 0), then (200, 50).
        mChildDrawingM.preTranslate(child.getWidth() / 2, child.getHeight() / 2);
        mChildDrawingM.preScale(mZoomFactor, mZoomFactor);
        mChildDrawingM.preRotate(-mZoomAngle);
        mChildDrawingM.preTranslate(-child.getWidth() / 2, -child.getHeight() / 2);

        Rect contentBound = UiUtils.tempRects.acquire();
        Point contentOffset = UiUtils.tempPoints.acquire();
        // The same transform plus the child's layout position gives the new content bounds and the
        // scroll that puts child point (x, y) at view point (toX, toY).
        calcZoom(contentBound, contentOffset, x, y, toX, toY, factor, angle);
        mScroller.setContentBounds(contentBound);
        // Exact-position scroll keeps the computed offset even where it lies outside the bounds,
        // which is how a pinch can overscroll.
        mScroller.forceScrollTo(contentOffset.x, contentOffset.y);
        UiUtils.tempRects.release(contentBound);
        UiUtils.tempPoints.release(contentOffset);

        // Only the matrix changed, not the layout, so a redraw is enough.
        invalidate();

        // The listener hears of every applied step, including each pinch move and each animation
        // frame.
        notifyZoom();
    }

    /**
     * Returns {x, y, toX, toY, factor, angle} with the factor clamped to [min, max], toX and toY
     * moved so the resulting scroll stays inside the content, and angle 0; with no child the input
     * comes back unchanged. E.g. min 1, max 10, factor 12 gives 10.
     */
    private float[] validateZoom(float x, float y, float toX, float toY, float factor, float angle) {
        final View child = child();
        if (child == null) {
            return new float[]{x, y, toX, toY, factor, angle};
        }

        // Validate the zoom factor
        factor = Math.min(Math.max(getMinZoomFactor(), factor), getMaxZoomFactor());

        // Calculate the content size and offset under the new factor
        float zoomCenterFitFactor = factor;

        Rect contentBound = UiUtils.tempRects.acquire();
        Point contentOffset = UiUtils.tempPoints.acquire();
        // Bounds and offset are computed at angle 0, the same angle this method returns.
        calcZoom(contentBound, contentOffset, x, y, toX, toY, zoomCenterFitFactor, 0.0f);

        Point centered = UiUtils.tempPoints.acquire();
        // The scroll is clamped to [left, right - width] on each axis, e.g. an offset of -20 with
        // bounds starting at 0 becomes 0; when calcZoom widened narrow content to the view size,
        // the range is a single position.
        centered.x = Math.min(Math.max(contentBound.left, contentOffset.x), contentBound.right - getWidth());
        centered.y = Math.min(Math.max(contentBound.top, contentOffset.y), contentBound.bottom - getHeight());

        // Moving the target by the clamped amount makes calcZoom reproduce the clamped scroll:
        // offset = mapped x - toX, so with -20 clamped to 0, toX drops by 20 and the new offset is
        // 0. x and y pass through unchanged.
        float[] values = new float[]{x, y, toX - (centered.x - contentOffset.x), toY - (centered.y - contentOffset.y), factor, 0.0f};

        UiUtils.tempPoints.release(centered);
        UiUtils.tempPoints.release(contentOffset);
        UiUtils.tempRects.release(contentBound);
        return values;
    }

    /**
     * Calculate the content size under specified parameters.
     *
     * @param contentBounds A parameter for return the content size.
     * @param contentOffset A parameter for return the offset of the position
     *                      in specified parameters.
     */
    private void calcZoom(Rect contentBounds, Point contentOffset, float x, float y, float toX, float toY, float factor, float angle) {
        final View child = child();
        if (child == null) {
            contentBounds.set(0, 0, getWidth(), getHeight());
            contentOffset.set(0, 0);
            return;
        }

        Matrix matrix = UiUtils.tempMatrices.acquire();
        // Maps the child's scrolled content coordinates into this view's coordinates under the
        // given factor and angle.
        calcChildMatrix(matrix, factor, angle);

        // The child's visible rectangle in its own scrolled coordinates, transformed by the matrix
        // into its zoomed extent in this view.
        contentBounds.set(child.getScrollX(), child.getScrollY(),
                child.getScrollX() + child.getWidth(),
                child.getScrollY() + child.getHeight());
        UiUtils.premultiplyRect(matrix, contentBounds);
        // Padding is added around the zoomed child so the scroll limits include it.
        contentBounds.left -= getPaddingLeft();
        contentBounds.top -= getPaddingTop();
        contentBounds.right += getPaddingRight();
        contentBounds.bottom += getPaddingBottom();

        int width = getWidth();
        int height = getHeight();
        // Content narrower than the view is widened to the view's width, centered on the child's
        // layout center, e.g. child left 0, right 200, view 500: left (0 + 200 - 500) / 2 = -150,
        // right 350.
        if (contentBounds.width() < width) {
            contentBounds.left = (child.getLeft() + child.getRight() - width) / 2;
            contentBounds.right = (child.getLeft() + child.getRight() + width) / 2;
        }
        if (contentBounds.height() < height) {
            contentBounds.top = (child.getTop() + child.getBottom() - height) / 2;
            contentBounds.bottom = (child.getTop() + child.getBottom() + height) / 2;
        }

        // The offset is where child point (x, y) lands in this view minus where it should appear,
        // which is the scroll needed, e.g. mapped (300, 120) with target (200, 150) gives (100,
        // -30), rounded to whole pixels.
        PointF tt = UiUtils.tempPointFs.acquire();
        tt.set(x, y);
        UiUtils.premultiplyPoint(matrix, tt);
        tt.offset(-toX, -toY);
        contentOffset.x = Math.round(tt.x);
        contentOffset.y = Math.round(tt.y);

        UiUtils.tempMatrices.release(matrix);
        UiUtils.tempPointFs.release(tt);
    }

    /**
     * Calculate the transform matrix of the child view under specified parameters.
     *
     * @param matrix A parameter for return the transform matrix.
     */
    @TargetApi(11)
    private void calcChildMatrix(Matrix matrix, float factor, float angle) {
        final View child = child();
        if (child == null) {
            return;
        }

        matrix.reset();
        // Same steps as the drawing matrix, but it also places the child at its layout position,
        // adds the child's own View matrix where getMatrix exists (API 11 and later) and undoes
        // the child's scroll; with no child the matrix is left untouched.
        matrix.preTranslate(child.getLeft(), child.getTop());
        matrix.preTranslate(child.getWidth() / 2, child.getHeight() / 2);
        matrix.preScale(factor, factor);
        matrix.preRotate(-angle);
        matrix.preTranslate(-child.getWidth() / 2, -child.getHeight() / 2);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            matrix.preConcat(child.getMatrix());
        }
        matrix.preTranslate(-child.getScrollX(), -child.getScrollY());
    }

    private void zoomState(ZoomState newState) {
        ZoomState oldState = mZoomState;
        // Repeated calls with the same state stay silent; only a real change reaches the listener.
        if (oldState != newState) {
            mZoomState = newState;
            notifyZoomStateChanged(oldState, mZoomState);
        }
    }

    private void notifyZoomStateChanged(ZoomState oldState, ZoomState newState) {
        if (mOnZoomListener != null) {
            mOnZoomListener.onZoomStateChanged(this, oldState, newState);
        }
    }

    private void notifyZoom() {
        if (mOnZoomListener != null) {
            mOnZoomListener.onZoom(this);
        }
    }

    /**
     * Measure, layout and zoom math use only the child at index 0; null when there are no
     * children.
     */
    private View child() {
        return getChildCount() < 1 ? null : getChildAt(0);
    }

    /**
     * Subclass hook, called once during construction.
     */
    protected Scroller newScroller() {
        return new Scroller();
    }

    /**
     * IDLE after forced zooms and finished animations, PINCH while a gesture applies steps, SMOOTH
     * while a SmoothZoomer runs.
     */
    public enum ZoomState {
        IDLE,
        PINCH,
        SMOOTH,
    }

    /**
     * Called on the thread applying the zoom; onZoom follows every applied step and
     * onZoomStateChanged each real transition.
     */
    public interface OnZoomListener {
        void onZoomStateChanged(ZoomView view, ZoomState oldState, ZoomState newState);

        void onZoom(ZoomView view);
    }

    /**
     * Combines scale, rotate and click detection. The first scale or rotate callback of a gesture
     * fixes the child point under the pivot; later moves keep that point under the current pivot
     * while factor and angle change, and release hands off to springBackSmoothly.
     */
    private class ZoomGesture extends ViewGesture {
        private final ScaleGesture mScaleGesture = new ScaleGesture();
        private final RotateGesture mRotateGesture = new RotateGesture();
        private final ClickGesture mClickGesture = new ClickGesture(2);

        /**
         * Start point is in child coordinates; mZoomingPos is the latest pivot in view
         * coordinates.
         */
        private final PointF mStartPoint = new PointF();
        private boolean mZooming = false;
        private final PointF mZoomingPos = new PointF();
        private float mZoomingFactor = 0.0f;
        private float mZoomingAngle = 0.0f;

        @Override
        protected void doRestart(View target, boolean forceStop) {
            // A sub-gesture is restarted fully when a stop is forced or when it has stopped
            // detecting, so one still tracking keeps its state.
            mScaleGesture.restart(target, forceStop || !mScaleGesture.keepDetecting());
            mRotateGesture.setIsEnabled(mRotateEnabled);
            mRotateGesture.restart(target, forceStop || !mRotateGesture.keepDetecting());
            mClickGesture.restart(target, forceStop || !mClickGesture.keepDetecting());

            // Step and slop are set again on every restart.
            mScaleGesture.setMinStep(0.01f);
            mScaleGesture.setScaleSlop(UiUtils.getScaledPagingTouchSlop(target.getContext()));
            // Zeroed per gesture; the 0 factor is never applied because whichever of onScale or
            // onRotate runs first sets both factor and angle.
            mStartPoint.set(0.0f, 0.0f);
            mZoomingPos.set(0.0f, 0.0f);
            mZooming = false;
            mZoomingFactor = 0.0f;
            mZoomingAngle = 0.0f;
        }

        @Override
        protected void doDetect(View target, MotionEvent event, boolean forwarded, final GestureListener listener) {
            final View child = child();
            if (child == null) {
                keepDetecting(false);
                return;
            }

            mScaleGesture.detect(target, event, forwarded, new ScaleGesture.GestureListener() {
                @Override
                public void onTouchDown(View target, PointF pt) {
                }

                @Override
                public void onTouchCancel(View target, PointF pt) {
                }

                @Override
                public void onTouchUp(View target, PointF pt) {
                }

                @Override
                public void onScale(ViewGesture gesture, View target, PointF pivot, float factor) {
                    // First callback of a gesture: overscroll is turned off for the pinch (the
                    // Scroller restores it when a drag starts), the pivot is stored in child
                    // coordinates and holdDetecting(true) is set.
                    if (!mZooming) {
                        mScroller.setHorizontalOverScrollMode(OverScrollMode.NEVER);
                        mScroller.setVerticalOverScrollMode(OverScrollMode.NEVER);
                        mStartPoint.set(pivot.x + getScrollX(), pivot.y + getScrollY());
                        UiUtils.transformPoint(mStartPoint, ZoomView.this, child);
                        mZooming = true;

                        // Seeded from the current angle so a scale-only pinch keeps the rotation;
                        // onRotate seeds the factor the same way.
                        mZoomingAngle = getZoomAngle();
                        holdDetecting(true);
                    }
                    // The callback's factor times the current zoom, bounded to the widened range,
                    // e.g. defaults give 0.5 to 15, so at zoom 8 a factor of 2 gives 16, cut to
                    // 15.
                    mZoomingFactor = getZoomFactor() * factor;
                    mZoomingFactor = Math.max(getMinZoomFactor() - getMinZoomFactor() * 0.5f,
                            Math.min(mZoomingFactor, getMaxZoomFactor() + getMaxZoomFactor() * 0.5f));
                    mZoomingPos.set(pivot);
                }
            });

            mRotateGesture.detect(target, event, forwarded, new RotateGesture.GestureListener() {
                @Override
                public void onTouchDown(View target, PointF pt) {
                }

                @Override
                public void onTouchCancel(View target, PointF pt) {
                }

                @Override
                public void onTouchUp(View target, PointF pt) {
                }

                @Override
                public void onRotate(View target, PointF pivot, float degree) {
                    // Same first-callback setup as onScale, seeding the factor from the current
                    // zoom so a rotate-only gesture keeps the scale.
                    if (!mZooming) {
                        mScroller.setHorizontalOverScrollMode(OverScrollMode.NEVER);
                        mScroller.setVerticalOverScrollMode(OverScrollMode.NEVER);
                        mStartPoint.set(pivot.x + getScrollX(), pivot.y + getScrollY());
                        UiUtils.transformPoint(mStartPoint, ZoomView.this, child);
                        mZooming = true;
                        mZoomingFactor = getZoomFactor();
                        holdDetecting(true);
                    }
                    // Current angle plus the callback's degrees, with no limit; the spring back on
                    // release ends at angle 0.
                    mZoomingAngle = getZoomAngle() + degree;
                    mZoomingPos.set(pivot);
                }
            });

            // While zooming, up or cancel hands off to springBackSmoothly, which clamps to the
            // real limits; any other event applies the latest factor and angle so the start point
            // follows the pivot.
            if (mZooming) {
                if (event.getActionMasked() == MotionEvent.ACTION_UP
                        || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                    springBackSmoothly();
                } else {
                    zoomState(ZoomState.PINCH);
                    pinchZoomChildTo(mStartPoint.x, mStartPoint.y, mZoomingPos.x, mZoomingPos.y, mZoomingFactor, mZoomingAngle);
                }
            }

            // Touch-up delay follows what the click detector asks for.
            delayTouchUp(mClickGesture.delayTouchUp());

            // Detection goes on while any of the three sub-gestures still detects.
            keepDetecting(mScaleGesture.keepDetecting()
                    || mRotateGesture.keepDetecting()
                    || mClickGesture.keepDetecting());
        }
    }

    /**
     * Connects ViewScroller to this view: restores the overscroll modes after a pinch and gives
     * the scroller the View implementations of draw and scrollTo, which ZoomView overrides to call
     * the scroller.
     */
    protected class Scroller extends ViewScroller {
        public Scroller() {
            super(ZoomView.this);
        }

        @Override
        protected void onScrollStateChanged(ScrollState oldState, ScrollState newState) {
            super.onScrollStateChanged(oldState, newState);
            // When a drag starts, the caller's overscroll modes replace the NEVER set by a pinch.
            if (newState == ScrollState.DRAG) {
                mScroller.setHorizontalOverScrollMode(mHorzOverScrollMode);
                mScroller.setVerticalOverScrollMode(mVertOverScrollMode);
            }
        }

        @Override
        protected void superTargetDraw(Canvas canvas) {
            // ZoomView.super skips ZoomView.draw, which would call back into the scroller.
            ZoomView.super.draw(canvas);
        }

        @Override
        protected void superTargetScrollTo(int x, int y) {
            // ZoomView.super skips ZoomView.scrollTo, which would route back into the scroller.
            ZoomView.super.scrollTo(x, y);
        }
    }

    /**
     * Zooms the child view to a target state smoothly
     */
    protected class SmoothZoomer implements Runnable {
        /**
         * Fixed point in child coordinates; only its on-screen position, factor and angle are
         * interpolated.
         */
        private final PointF mZoomPoint = new PointF();

        private final PointF mFromZoomPos = new PointF();
        private final float mFromZoomFactor;
        private final float mFromZoomAngle;

        private final PointF mToZoomPos = new PointF();
        private final float mToZoomFactor;
        private final float mToZoomAngle;

        private final AlphaAnimation mAnim = new AlphaAnimation(0.0f, 1.0f);
        private final Transformation mTransform = new Transformation();

        private final Runnable mOnFinish;
        private final Runnable mOnCancel;
        private boolean mCancel = false;

        /**
         * Constructs a smooth zoomer
         *
         * @param x            X coordinate of the position where child view will be zoomed at according to child view coordinate
         * @param y            Y coordinate of the position where child view will be zoomed at according to child view coordinate
         * @param toX          X coordinate of the position where x will be moved to according to this view coordinate
         * @param toY          Y coordinate of the position where y will be moved to according to this view coordinate
         * @param toZoomFactor The factor that the child view will be zoomed to
         * @param toAngle      The angle that the child view will be rotate to
         * @param onFinish     A runnable to run when the zoomer finishes
         * @param onCancel     A runnable to run when the zoomer cancels
         */
        public SmoothZoomer(float x, float y, float toX, float toY, float toZoomFactor, float toAngle, Runnable onFinish, Runnable onCancel) {
            final View child = child();

            mZoomPoint.set(x, y);

            // Start position is where the child point appears now, in view coordinates with the
            // scroll removed.
            mFromZoomPos.set(x, y);
            UiUtils.transformPoint(mFromZoomPos, child, ZoomView.this);
            mFromZoomPos.offset(-getScrollX(), -getScrollY());
            mFromZoomFactor = getZoomFactor();
            // The start angle goes through normalizeDegree with a window from toAngle - 180 to
            // toAngle + 180, a 360-degree span centered on the target.
            mFromZoomAngle = UiUtils.normalizeDegree(getZoomAngle(), toAngle - 180, 180 + toAngle);

            mToZoomPos.set(toX, toY);
            mToZoomFactor = toZoomFactor;
            mToZoomAngle = toAngle;

            mOnFinish = onFinish;
            mOnCancel = onCancel;

            // An Animation must be initialized before getTransformation; the sizes do not affect
            // an alpha animation.
            mAnim.initialize(0, 0, 0, 0);
        }

        /**
         * Starts the zooming
         */
        public void start() {
            // No effect after a cancel or on a second call.
            if (mCancel) {
                return;
            }
            if (!mAnim.hasStarted()) {
                // The interpolator eases the progress; the duration comes from UiUtils.
                mAnim.setInterpolator(new AccelerateDecelerateInterpolator());
                mAnim.setDuration(UiUtils.getScaledDuration(1));
                mAnim.start();
                // The first frame is posted, not run now.
                MainThread.runLater(this);
            }
        }

        /**
         * Cancels the zooming
         */
        public void cancel() {
            // Second and later calls do nothing, so onCancel runs at most once.
            if (mCancel) {
                return;
            }
            // Cancel has an effect until the animation ends, including before its first frame.
            // A zoomer that has already ended ignores it and does not run onCancel.
            if (!mAnim.hasEnded()) {
                mCancel = true;
                CurrentThread.run(mOnCancel);
            }
        }

        @Override
        public void run() {
            // Frames posted before a cancel end here without drawing.
            if (mCancel) {
                return;
            }
            final View child = child();
            if (child != null) {
                // Alpha is eased progress from 0 to 1 applied linearly to each value, e.g. factor
                // 1 to 3 at alpha 0.25 gives 1.5.
                mAnim.getTransformation(AnimationUtils.currentAnimationTimeMillis(), mTransform);
                float toZoomFactor = mFromZoomFactor + (mToZoomFactor - mFromZoomFactor) * mTransform.getAlpha();
                float toZoomAngle = mFromZoomAngle + (mToZoomAngle - mFromZoomAngle) * mTransform.getAlpha();
                float toX = mFromZoomPos.x + (mToZoomPos.x - mFromZoomPos.x) * mTransform.getAlpha();
                float toY = mFromZoomPos.y + (mToZoomPos.y - mFromZoomPos.y) * mTransform.getAlpha();
                doForceZoomChildTo(child, mZoomPoint.x, mZoomPoint.y, toX, toY, toZoomFactor, toZoomAngle);
                // The frame that ends the animation applies alpha 1, the exact targets, and then
                // runs the finish callback instead of posting again.
                if (!mAnim.hasEnded()) {
                    MainThread.runLater(this);
                } else {
                    CurrentThread.run(mOnFinish);
                }
            } else {
                // With no child left the zoomer finishes without applying a step.
                CurrentThread.run(mOnFinish);
            }
        }
    }
}
