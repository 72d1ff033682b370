/*
 * Hosts a scrollable, zoomable strip of pages on a cells view that the subclass supplies, and
 * feeds it pages through a proxy adapter that wraps a page adapter set by the caller. Scrolling,
 * thumbs, seeking and coordinate conversion are forwarded to that cells view. Its scroll listener
 * is wrapped so that this view's own hook, an external listener and one pending page-turn step run
 * on each scroll-state change. Page turns, navigation and refresh are left to subclasses through
 * the abstract do-methods. This class keeps the zoom factor, pinch and double-tap zooming, fling
 * speed limits, the current page, and a queue of actions held until every page view reports ready.
 */
package com.evlerio.reader.ui.general;

import android.content.Context;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.view.animation.Transformation;
import android.widget.FrameLayout;

import com.evlerio.core.sys.MainThread;
import com.evlerio.core.ui.ClickGesture;
import com.evlerio.core.ui.ItemsAdapterBase;
import com.evlerio.core.ui.ItemsObserver;
import com.evlerio.core.ui.ItemsView;
import com.evlerio.core.ui.ScaleGesture;
import com.evlerio.core.ui.Scrollable;
import com.evlerio.core.ui.UiUtils;
import com.evlerio.core.ui.ViewGesture;
import com.evlerio.core.ui.ViewGestureDetector;
import com.evlerio.reader.ui.reading.DocPageView;
import com.evlerio.readercore.R;

import java.util.LinkedList;

/**
 * 分页视图基类。
 */
public abstract class PagesView extends FrameLayout implements Scrollable {

    /**
     * One displayed page: its view, its indicator, the bounds that can be seen, and conversions
     * between page and view coordinates in both directions for points and rectangles.
     */
    public interface PagePresenter {
        public View getPageView();

        public PageIndicator getPageIndicator();

        public Rect getViewableBounds();

        public Rect page2view(Rect rect);

        public Rect view2page(Rect rect);

        public Point page2view(Point pt);

        public Point view2page(Point pt);

        public void requestToTop(Rect pageBounds);

        public void requestToFront();

        public boolean isReady();

        public boolean isDiscarded();
    }

    /**
     * Direction the pages follow; only TOP_TO_BOTTOM counts as vertical, and only RIGHT_TO_LEFT
     * flips the horizontal sign in prevPageComing and nextPageComing.
     */
    public static enum PageLayout {
        LEFT_TO_RIGHT, RIGHT_TO_LEFT, TOP_TO_BOTTOM
    }

    public static interface OnCurrentPageChangeListener {
        public void onCurrentPageChange(PagesView pagesView, PagePresenter oldPage, PagePresenter newPage);
    }

    public static interface OnPageBroadcastListener {
        public void onReachFirstPage(PagesView pagesView);

        public void onReachLastPage(PagesView pagesView);

        public void onPageInit(PagesView pagesView, PagePresenter page);

        public void onPageReady(PagesView pagesView, PagePresenter page);
    }

    /**
     * Asked by nextPageReachable and previousPageReachable, with the current page; with no
     * callback set, both answer true.
     */
    public static interface PageCallback {
        public boolean previousPageReachable(PagesView pagesView, PagePresenter page);

        public boolean nextPageReachable(PagesView pagesView, PagePresenter page);
    }

    /**
     * Opaque position of a page; move returns an indicator shifted by the given offset, and
     * implementations decide what the offset means.
     */
    public abstract static interface PageIndicator {
        public PageIndicator move(int offset);
    }

    /**
     * Cells view that the subclass creates in newCellsView; the final super-prefixed wrappers
     * reach ItemsView's own behaviour even where a subclass overrides those methods.
     */
    public abstract class PageCellsView extends ItemsView {
        public PageCellsView(Context context) {
            super(context, null);
        }

        protected final void superInvalidateArrange() {
            super.invalidateArrange();
        }

        protected final void superInvalidateStruct() {
            super.invalidateStruct();
        }

        protected final void superVisualize() {
            super.visualize();
        }

        /**
         * Returns 0 instead of delegating when checkCell rejects the index; the top, right and
         * bottom wrappers below follow the same rule.
         */
        protected final int superGetCellLeft(int index) {
            if (!checkCell(index)) {
                return 0;
            }
            return super.getCellLeft(index);
        }

        protected final int superGetCellTop(int index) {
            if (!checkCell(index)) {
                return 0;
            }
            return super.getCellTop(index);
        }

        protected final int superGetCellRight(int index) {
            if (!checkCell(index)) {
                return 0;
            }
            return super.getCellRight(index);
        }

        protected final int superGetCellBottom(int index) {
            if (!checkCell(index)) {
                return 0;
            }
            return super.getCellBottom(index);
        }
    }

    /**
     * Adapter bound to the cells view. It is an inner class so that setPageAdapter can call the
     * enclosing view, and it registers itself as an observer of the current page adapter.
     */
    public abstract class ProxyAdapter extends ItemsAdapterBase implements ItemsObserver {
        protected PageAdapter mPageAdapter = null;

        protected ProxyAdapter() {
        }

        public PageAdapter getPageAdapter() {
            return mPageAdapter;
        }

        /**
         * Detaches from the old adapter before attaching to the new one, so at most one page
         * adapter holds this proxy as an observer. Null clears the adapter. Passing the same
         * adapter again removes it, re-adds it and reports it again through onPageAdapterChange.
         */
        public void setPageAdapter(PageAdapter adapter) {
            if (mPageAdapter != null) {
                mPageAdapter.removeObserver(this);
            }

            mPageAdapter = adapter;

            if (mPageAdapter != null) {
                mPageAdapter.addObserver(this);
            }

            PagesView.this.onPageAdapterChange(adapter);
        }
    }

    /**
     * Source of pages: getPage builds a presenter from an indicator, a view and a container, and
     * isFirstPage and isLastPage mark the two ends.
     */
    public abstract static class PageAdapter extends ItemsAdapterBase {
        protected abstract PagePresenter getPage(PageIndicator pageIndicator, View pageView, ViewGroup container);

        protected abstract boolean isFirstPage(PagePresenter page);

        protected abstract boolean isLastPage(PagePresenter page);

        /**
         * Final and fixed (a null item and a count of -1), so subclasses cannot serve pages by
         * position through these methods; pages come from getPage.
         */
        @Override
        public final Object getItem(int position) {
            return null;
        }

        @Override
        public final int getItemCount() {
            return -1;
        }
    }

    /**
     * Normal zoom range. A pinch may overshoot it by the over-zoom resource fraction, and the
     * factor is eased back into range when the finger lifts.
     */
    protected static final float MIN_ZOOM_FACTOR = 1;
    protected static final float MAX_ZOOM_FACTOR = 3;

    /**
     * Fling speed bounds per axis, recomputed in onLayout from the view size; both stay zero until
     * the first layout.
     */
    private final Point mMinVelocity = new Point();
    private final Point mMaxVelocity = new Point();

    private final ZoomGesture mZoomGesture = new ZoomGesture();

    private float mZoomFactor = MIN_ZOOM_FACTOR;

    /**
     * Actions waiting for every page view to be ready; onPageReady runs them first in, first out.
     */
    private final LinkedList<Runnable> mAllPagesReadyRunList = new LinkedList<Runnable>();

    private PageLayout mPageLayout = PageLayout.LEFT_TO_RIGHT;
    private PagePresenter mCurrPage = null;
    private PageIndicator mCurrPageIndicator = null;
    private OnScrollListener mOnScrollListener = null;
    private OnCurrentPageChangeListener mOnCurrPageChangeListener = null;
    private OnPageBroadcastListener mOnPageBroadcastListener = null;
    private PageCallback mPageCallback = null;
    /**
     * Frame runnable of the running smooth zoom. A frame that no longer matches this field stops,
     * which is how zoomTo and a newer zoomSmoothlyTo cancel it.
     */
    private Runnable mSmoothZoom = null;
    /**
     * One-shot step that runs on the next scroll-state change and is then cleared; a later smooth
     * page call replaces it before it runs.
     */
    private Runnable mPageStateChangeRunnable = null;

    private final ProxyAdapter mProxyAdapter;

    private final PageCellsView mPageCellsView;

    public PagesView(Context context) {
        this(context, null);
    }

    /**
     * newProxyAdapter and newCellsView are abstract and are called here, before any subclass field
     * initializers run, so their implementations must not depend on subclass fields. The adapter
     * is created first because the cells view is bound to it straight away.
     */
    public PagesView(Context context, AttributeSet attrs) {
        super(context, attrs);

        mProxyAdapter = newProxyAdapter();

        mPageCellsView = newCellsView();
        mPageCellsView.setAdapter(mProxyAdapter);
        // The overridable hook runs first, then the listener set through setOnScrollListener, then
        // any pending page-turn step.
        mPageCellsView.setOnScrollListener(new OnScrollListener() {
            public void onScrollStateChanged(Scrollable view, ScrollState oldState, ScrollState newState) {
                onScrollStateChange(oldState, newState);
                if (mOnScrollListener != null) {
                    mOnScrollListener.onScrollStateChanged(view, oldState, newState);
                }

                // Cleared after running, so a deferred page turn fires at most once for each
                // request.
                if (mPageStateChangeRunnable != null) {
                    PagesView.this.mPageStateChangeRunnable.run();
                    PagesView.this.mPageStateChangeRunnable = null;
                }
            }

            public void onScroll(Scrollable view, boolean userAction) {
                PagesView.this.onScroll(userAction);
                if (mOnScrollListener != null) {
                    mOnScrollListener.onScroll(view, userAction);
                }
            }
        });
        addView(mPageCellsView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        setDrawingCacheEnabled(false);
        setAnimationCacheEnabled(false);
        setWillNotDraw(false);
        setWillNotCacheDrawing(false);

        // Zooming starts disabled until setZoomEnabled is called. The gesture is pushed onto the
        // cells view's own scroll detector, so it sees the same touches as scrolling.
        mZoomGesture.setIsEnabled(false);
        getCellsView().getScrollDetector().pushGesture(mZoomGesture);
    }

    public final PageAdapter getAdapter() {
        return mProxyAdapter.getPageAdapter();
    }

    public final void setAdapter(PageAdapter adapter) {
        mProxyAdapter.setPageAdapter(adapter);
    }

    public final PagePresenter getCurrentPagePresenter() {
        return mCurrPage;
    }

    public final float getZoomFactor() {
        return mZoomFactor;
    }

    public final void setOnCurrentPageChangeListener(OnCurrentPageChangeListener listener) {
        mOnCurrPageChangeListener = listener;
    }

    public final void setOnPageBroadcastListener(OnPageBroadcastListener listener) {
        mOnPageBroadcastListener = listener;
    }

    public final void setPageCallback(PageCallback pageCallback) {
        mPageCallback = pageCallback;
    }

    public PageLayout getPageLayout() {
        return mPageLayout;
    }

    /**
     * Rebuilds the cell structure for the new direction, then returns to the current indicator so
     * the same page stays shown; nothing happens when the layout is unchanged.
     */
    public void setPageLayout(PageLayout pageLayout) {
        if (mPageLayout != pageLayout) {
            mPageLayout = pageLayout;
            mPageCellsView.superInvalidateStruct();
            if (mCurrPageIndicator != null) {
                gotoPage(mCurrPageIndicator);
            }
        }
    }

    public final View[] getPageViews() {
        return mPageCellsView.getItemViews();
    }

    public final View[] getOrderedPageViews() {
        return mPageCellsView.getOrderedItemViews();
    }

    public final View[] getVisiblePageViews() {
        return mPageCellsView.getVisibleItemViews();
    }

    /**
     * The coordinates go straight to the cells view's hit test; a negative index means no page
     * lies under the point, and the method returns null.
     */
    public final View hitTestPageView(int x, int y) {
        int index = mPageCellsView.hitTestItemCell(x, y);
        if (index < 0) {
            return null;
        }
        return mPageCellsView.getItemView(index);
    }

    /**
     * The returned array follows the order of the hit-tested indices, one view for each index.
     */
    public final View[] hitTestPageViews(int left, int top, int right, int bottom) {
        int[] indices = mPageCellsView.hitTestItemCells(new Rect(left, top, right, bottom));
        View[] views = new View[indices.length];
        for (int i = 0; i < views.length; i++) {
            views[i] = mPageCellsView.getItemView(indices[i]);
        }
        return views;
    }

    /**
     * Hides each page view but not this view, so layout and scrolling go on; show undoes it the
     * same way.
     */
    public final void hide() {
        for (int i = 0, size = mPageCellsView.getChildCount(); i < size; i++) {
            mPageCellsView.getChildAt(i).setVisibility(View.INVISIBLE);
        }
    }

    public final void show() {
        for (int i = 0, size = mPageCellsView.getChildCount(); i < size; i++) {
            mPageCellsView.getChildAt(i).setVisibility(View.VISIBLE);
        }
    }

    public final void gotoPage(PageIndicator indicator) {
        doGotoPage(indicator);
    }

    public final void gotoPreviousPage() {
    }

    public final void gotoNextPage() {
    }

    /**
     * Ignored while a scroll is running, unlike pageUpSmoothly, which finishes the scroll and
     * defers the turn.
     */
    public final void pageUp() {
        if (mPageCellsView.getScrollState() != ScrollState.IDLE) {
            return;
        }
        doPageUp(false, null, null);
    }

    public final void pageUpSmoothly(final Runnable onFinish, final Runnable onCancel) {
        pageUpSmoothly(null, onFinish, onCancel);
    }

    /**
     * While a scroll is running, it is finished and the turn waits for the next scroll-state
     * change. At that point it runs only if the state is IDLE. Otherwise it is dropped, and this
     * code calls neither callback.
     */
    public final void pageUpSmoothly(PointF tapPoint, final Runnable onFinish, final Runnable onCancel) {
        if (mPageCellsView.getScrollState() != ScrollState.IDLE) {
            mPageCellsView.finishScroll();
            mPageStateChangeRunnable = new Runnable() {
                @Override
                public void run() {
                    if (mPageCellsView.getScrollState() == ScrollState.IDLE) {
                        doPageUp(true, onFinish, onCancel);
                    }
                }
            };
        } else {
            doPageUp(true, onFinish, onCancel);
        }
    }

    public final void pageDown() {
        if (mPageCellsView.getScrollState() != ScrollState.IDLE) {
            return;
        }
        doPageDown(false, null, null);
    }

    public final void pageDownSmoothly(final Runnable onFinish, final Runnable onCancel) {
        pageDownSmoothly(null, onFinish, onCancel);
    }

    /**
     * Same deferral as pageUpSmoothly, turning forward through doPageDown.
     */
    public final void pageDownSmoothly(PointF tapPoint, final Runnable onFinish, final Runnable onCancel) {
        if (mPageCellsView.getScrollState() != ScrollState.IDLE) {
            mPageCellsView.finishScroll();
            mPageStateChangeRunnable = new Runnable() {
                @Override
                public void run() {
                    if (mPageCellsView.getScrollState() == ScrollState.IDLE) {
                        doPageDown(true, onFinish, onCancel);
                    }
                }
            };
        } else {
            doPageDown(true, onFinish, onCancel);
        }
    }

    /**
     * Clearing mSmoothZoom makes any running smooth zoom stop at its next frame, so a direct zoom,
     * such as a pinch step, takes over.
     */
    public final void zoomTo(int px, int py, float factor) {
        doZoomTo(px, py, factor);
        mSmoothZoom = null;
    }

    /**
     * AlphaAnimation serves only as an eased clock from 0 to 1. initialize must be called before
     * getTransformation, and the animation starts on the first frame rather than at this call.
     * Each frame sets the factor to the start plus alpha times the span; for example, from 1 to 2
     * at alpha 0.5 gives 1.5. The frame reposts itself until the animation ends.
     */
    public final void zoomSmoothlyTo(final int px, final int py, final float factor) {
        final float startFactor = getZoomFactor();
        final AlphaAnimation animation = new AlphaAnimation(0, 1);
        final Transformation transformation = new Transformation();
        animation.initialize(0, 0, 0, 0);

        mSmoothZoom = new Runnable() {
            public void run() {
                // A newer zoom replaced or cleared the field, so this stale frame stops.
                if (mSmoothZoom != this) {
                    return;
                }
                // Stops at once when the factor already equals the target.
                if (Float.compare(getZoomFactor(), factor) == 0) {
                    mSmoothZoom = null;
                    return;
                }
                if (!animation.hasStarted()) {
                    animation.setInterpolator(new AccelerateDecelerateInterpolator());
                    animation.setDuration(UiUtils.getScaledDuration(1));
                    animation.start();
                }
                animation.getTransformation(AnimationUtils.currentAnimationTimeMillis(), transformation);

                float scaleFactor = startFactor + transformation.getAlpha() * (factor - startFactor);
                // doZoomTo is called rather than zoomTo, so the frame does not clear mSmoothZoom
                // and cancel itself.
                doZoomTo(px, py, scaleFactor);

                if (!animation.hasEnded()) {
                    post(this);
                } else {
                    mSmoothZoom = null;
                }
            }
        };
        post(mSmoothZoom);
    }

    public void refreshPages(boolean abortRendering) {
        doRefreshPages(abortRendering);
    }

    public void reloadPages() {
        doReloadPages();
    }

    /**
     * The check runs on a later main-thread pass rather than at once. If the pages are not all
     * ready by then, the action waits in mAllPagesReadyRunList until onPageReady drains it. A null
     * action is ignored.
     */
    public void runOnAllPagesReady(final Runnable run) {
        if (run == null) {
            return;
        }

        MainThread.runLater(new Runnable() {
            @Override
            public void run() {
                if (allPagesReady()) {
                    run.run();
                } else {
                    mAllPagesReadyRunList.add(run);
                }
            }
        });
    }

    public void setZoomEnabled(boolean isEnabled) {
        mZoomGesture.setIsEnabled(isEnabled);
    }

    /**
     * doDetect reads this on each event, so a change applies from the next touch event.
     */
    public void setDoubleTapZoomEnabled(boolean isEnabled) {
        mZoomGesture.mDoubleTapZoomEnabled = isEnabled;
    }

    /**
     * dV is the scroll delta along the paging axis. In left-to-right and vertical layouts a
     * negative delta brings the previous page, so dV -30 gives true. Right-to-left flips the sign,
     * so there dV 30 gives true.
     */
    protected boolean prevPageComing(int dV) {
        if (inHorizontalLayout()) {
            return !inRtlLayout() ? dV < 0 : dV > 0;
        } else {
            return dV < 0;
        }
    }

    /**
     * Mirror of prevPageComing: a positive delta brings the next page except in a right-to-left
     * layout. A delta of zero matches neither direction.
     */
    protected boolean nextPageComing(int dV) {
        if (inHorizontalLayout()) {
            return !inRtlLayout() ? dV > 0 : dV < 0;
        } else {
            return dV > 0;
        }
    }

    // ------------------- Scrollable -------------------

    public int getContentWidth() {
        return mPageCellsView.getContentWidth();
    }

    public int getContentHeight() {
        return mPageCellsView.getContentHeight();
    }

    public boolean getThumbEnabled() {
        return mPageCellsView.getThumbEnabled();
    }

    public void setThumbEnabled(boolean enabled) {
        mPageCellsView.setThumbEnabled(enabled);
    }

    public void setThumbPinned(boolean pinned) {
        mPageCellsView.setThumbPinned(pinned);
    }

    public boolean getSeekEnabled() {
        return mPageCellsView.getSeekEnabled();
    }

    public void setSeekEnabled(boolean enabled) {
        mPageCellsView.setSeekEnabled(enabled);
    }

    public boolean canDragFling() {
        return mPageCellsView.canDragFling();
    }

    public void canDragFling(boolean enabled) {
        mPageCellsView.canDragFling(enabled);
    }

    public boolean canVertDrag() {
        return mPageCellsView.canVertDrag();
    }

    public void canVertDrag(boolean enabled) {
        mPageCellsView.canVertDrag(enabled);
    }

    public boolean canHorzDrag() {
        return mPageCellsView.canHorzDrag();
    }

    public void canHorzDrag(boolean enabled) {
        mPageCellsView.canHorzDrag(enabled);
    }

    public int getHorizontalThumbMarginLeft() {
        return mPageCellsView.getHorizontalThumbMarginLeft();
    }

    public int getHorizontalThumbMarginTop() {
        return mPageCellsView.getHorizontalThumbMarginTop();
    }

    public int getHorizontalThumbMarginRight() {
        return mPageCellsView.getHorizontalThumbMarginRight();
    }

    public int getHorizontalThumbMarginBottom() {
        return mPageCellsView.getHorizontalThumbMarginBottom();
    }

    public void setHorizontalThumbMargin(int left, int top, int right, int bottom) {
        mPageCellsView.setHorizontalThumbMargin(left, top, right, bottom);
    }

    public int getVerticalThumbMarginLeft() {
        return mPageCellsView.getVerticalThumbMarginLeft();
    }

    public int getVerticalThumbMarginTop() {
        return mPageCellsView.getVerticalThumbMarginTop();
    }

    public int getVerticalThumbMarginRight() {
        return mPageCellsView.getVerticalThumbMarginRight();
    }

    public int getVerticalThumbMarginBottom() {
        return mPageCellsView.getVerticalThumbMarginBottom();
    }

    public void setVerticalThumbMargin(int left, int top, int right, int bottom) {
        mPageCellsView.setVerticalThumbMargin(left, top, right, bottom);
    }

    public Drawable getHorizontalThumbDrawable() {
        return mPageCellsView.getHorizontalThumbDrawable();
    }

    public void setHorizontalThumbDrawable(Drawable drawable) {
        mPageCellsView.setHorizontalThumbDrawable(drawable);
    }

    public Drawable getVerticalThumbDrawable() {
        return mPageCellsView.getVerticalThumbDrawable();
    }

    public void setVerticalThumbDrawable(Drawable drawable) {
        mPageCellsView.setVerticalThumbDrawable(drawable);
    }

    public Drawable getHorizontalSeekDrawable() {
        return mPageCellsView.getHorizontalSeekDrawable();
    }

    public void setHorizontalSeekDrawable(Drawable drawable) {
        mPageCellsView.setHorizontalSeekDrawable(drawable);
    }

    public Drawable getVerticalSeekDrawable() {
        return mPageCellsView.getVerticalSeekDrawable();
    }

    public void setVerticalSeekDrawable(Drawable drawable) {
        mPageCellsView.setVerticalSeekDrawable(drawable);
    }

    public ViewGestureDetector getScrollDetector() {
        return mPageCellsView.getScrollDetector();
    }

    public final ScrollState getScrollState() {
        return mPageCellsView.getScrollState();
    }

    public final int getIdleTime() {
        return mPageCellsView.getIdleTime();
    }

    public final int getScrollTime() {
        return mPageCellsView.getScrollTime();
    }

    public int getScrollFinalX() {
        return mPageCellsView.getScrollFinalX();
    }

    public int getScrollFinalY() {
        return mPageCellsView.getScrollFinalY();
    }

    public final void setScrollInterpolator(Interpolator interpolator) {
        mPageCellsView.setScrollInterpolator(interpolator);
    }

    public void setScrollSensitive(View sensitive, boolean isSensitive) {
        mPageCellsView.setScrollSensitive(sensitive, isSensitive);
    }

    public OverScrollMode getHorizontalOverScrollMode() {
        return mPageCellsView.getHorizontalOverScrollMode();
    }

    public void setHorizontalOverScrollMode(OverScrollMode mode) {
        mPageCellsView.setHorizontalOverScrollMode(mode);
    }

    public OverScrollMode getVerticalOverScrollMode() {
        return mPageCellsView.getVerticalOverScrollMode();
    }

    public void setVerticalOverScrollMode(OverScrollMode mode) {
        mPageCellsView.setVerticalOverScrollMode(mode);
    }

    public final int getMaxOverScrollWidth() {
        return mPageCellsView.getMaxOverScrollWidth();
    }

    public final void setMaxOverScrollWidth(int width) {
        mPageCellsView.setMaxOverScrollWidth(width);
    }

    public final int getMaxOverScrollHeight() {
        return mPageCellsView.getMaxOverScrollHeight();
    }

    public final void setMaxOverScrollHeight(int height) {
        mPageCellsView.setMaxOverScrollHeight(height);
    }

    public final Rect getViewportBounds() {
        return mPageCellsView.getViewportBounds();
    }

    public final Rect copyViewportBounds() {
        return mPageCellsView.copyViewportBounds();
    }

    public void setOnContentBoundsChangedListener(
            OnContentBoundsChangedListener listener) {
        mPageCellsView.setOnContentBoundsChangedListener(listener);
    }

    public final void setOnScrollListener(OnScrollListener listener) {
        mOnScrollListener = listener;
    }

    public final boolean canScrollHorizontally() {
        return mPageCellsView.canScrollHorizontally();
    }

    public final boolean canScrollVertically() {
        return mPageCellsView.canScrollVertically();
    }

    public boolean canOverScrollHorizontally() {
        return mPageCellsView.canOverScrollHorizontally();
    }

    public boolean canOverScrollVertically() {
        return mPageCellsView.canOverScrollVertically();
    }

    public final boolean reachesContentLeft() {
        return mPageCellsView.reachesContentLeft();
    }

    public final boolean reachesContentRight() {
        return mPageCellsView.reachesContentRight();
    }

    public final boolean reachesContentTop() {
        return mPageCellsView.reachesContentTop();
    }

    public final boolean reachesContentBottom() {
        return mPageCellsView.reachesContentBottom();
    }

    public final boolean isChildViewable(int index) {
        return mPageCellsView.isChildViewable(index);
    }

    public void scrollSmoothly(float dx, float dy, Runnable onFinish, Runnable onCancel) {
        mPageCellsView.scrollSmoothly(dx, dy, onFinish, onCancel);
    }

    public final void scrollSmoothlyTo(int x, int y, int duration, Runnable onFinish, Runnable onCancel) {
        mPageCellsView.scrollSmoothlyTo(x, y, duration, onFinish, onCancel);
    }

    public final void scrollSmoothlyBy(int dx, int dy, int duration, Runnable onFinish, Runnable onCancel) {
        mPageCellsView.scrollSmoothlyBy(dx, dy, duration, onFinish, onCancel);
    }

    public void forceScrollTo(int x, int y) {
        mPageCellsView.forceScrollTo(x, y);
    }

    public void forceScrollSmoothlyTo(int x, int y, int duration, Runnable onFinish, Runnable onCancel) {
        mPageCellsView.forceScrollSmoothlyTo(x, y, duration, onFinish, onCancel);
    }

    public void finishScroll() {
        mPageCellsView.finishScroll();
    }

    public void springBack() {
        mPageCellsView.springBack();
    }

    public void springBackSmoothly() {
        mPageCellsView.springBackSmoothly();
    }

    public void bringContentInto(Rect content, Rect viewport) {
        mPageCellsView.bringContentInto(content, viewport);
    }

    public void bringContentSmoothlyInto(Rect content, Rect viewport, int duration, Runnable onFinish, Runnable onCancel) {
        mPageCellsView.bringContentSmoothlyInto(content, viewport, duration, onFinish, onCancel);
    }

    public Point content2view(Point pt) {
        return mPageCellsView.content2view(pt);
    }

    public Rect content2view(Rect rt) {
        return mPageCellsView.content2view(rt);
    }

    public Point view2content(Point pt) {
        return mPageCellsView.view2content(pt);
    }

    public Rect view2content(Rect rt) {
        return mPageCellsView.view2content(rt);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        mPageCellsView.setEnabled(enabled);
    }

    public void scrollBy(int dx, int dy) {
        mPageCellsView.scrollBy(dx, dy);
    }

    // ------------------- View -------------------

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // The minimum speed uses the duration returned for 1 and the maximum uses the one for 0,
        // each as size over duration times 1000; for example, a width of 1080 and a duration of
        // 300 give 3600. A zero duration sets that bound to zero instead of dividing by it.
        if (UiUtils.getScaledDuration(1) != 0) {
            mMinVelocity.x = (int) ((float) getWidth() / UiUtils.getScaledDuration(1) * 1000F);
            mMinVelocity.y = (int) ((float) getHeight() / UiUtils.getScaledDuration(1) * 1000F);
        } else {
            mMinVelocity.x = mMinVelocity.y = 0;
        }
        if (UiUtils.getScaledDuration(0) != 0) {
            mMaxVelocity.x = (int) ((float) getWidth() / UiUtils.getScaledDuration(0) * 1000F);
            mMaxVelocity.y = (int) ((float) getHeight() / UiUtils.getScaledDuration(0) * 1000F);
        } else {
            mMaxVelocity.x = mMaxVelocity.y = 0;
        }

        // The cells view fills this view, sized from the given edges and placed at this view's
        // origin.
        mPageCellsView.layout(0, 0, r - l, b - t);
    }

    // ------------------- Main -------------------

    protected void onPageAdapterChange(PageAdapter pageAdapter) {
    }

    protected void onPageRenderFailed(PagePresenter page) {
    }

    protected void onScroll(boolean userAction) {
    }

    protected void onScrollStateChange(ScrollState oldState, ScrollState newState) {
    }

    /**
     * Keeps the content point under (px, py) in place while zooming. Visible items are forced
     * visual so their views survive the rebuild, and their earlier flags are restored at the end.
     */
    protected void doZoomTo(int px, int py, float factor) {
        getCellsView().superVisualize();
        final int[] indices = getCellsView().getVisibleItemIndices();
        final boolean[] forces = new boolean[indices.length];
        for (int i = 0; i < indices.length; i++) {
            forces[i] = getCellsView().forceItemVisual(indices[i], true);
        }

        // The point's offset inside the page under it, or inside the first visible page when none
        // is hit, is scaled by the new factor over the old one. The result is then added back to
        // that page's new origin. With no page at all, the offset is measured from the content
        // origin.
        final Point pos = new Point(px, py);
        view2content(pos);
        int index = getCellsView().hitTestItemCell(px, py);
        if (index < 0) {
            index = getCellsView().getFirstVisibleItemIndex();
        }
        final int dx = (index >= 0 ? (pos.x - getCellsView().getItemBounds(index).left) : pos.x);
        final int dy = (index >= 0 ? (pos.y - getCellsView().getItemBounds(index).top) : pos.y);

        final float oldFactor = getZoomFactor();
        // Order matters: the new factor is stored first, then the structure is rebuilt and
        // visualized, and only then are item bounds read for the new position.
        setZoomFactor(factor);

        getCellsView().superInvalidateStruct();
        getCellsView().superVisualize();
        final float factorFactor = factor / oldFactor;
        pos.set((int) (dx * factorFactor), (int) (dy * factorFactor));
        pos.set((index >= 0 ? (pos.x + getCellsView().getItemBounds(index).left) : pos.x), (index >= 0 ? (pos.y + getCellsView().getItemBounds(index).top) : pos.y));
        // For example, an offset of 100 going from factor 1 to 2 becomes 200; with the page at 0
        // and px at 100, the viewport's left edge moves to 100, which puts the point back under
        // the finger.
        getCellsView().scrollTo(pos.x - px, pos.y - py);

        for (int i = 0; i < indices.length; i++) {
            getCellsView().forceItemVisual(indices[i], forces[i]);
        }
    }

    protected abstract void doGotoPage(PageIndicator indicator);

    protected abstract void doPageUp(boolean isSmooth, Runnable onFinish, Runnable onCancel);

    protected abstract void doPageDown(boolean isSmooth, Runnable onFinish, Runnable onCancel);

    protected abstract void doRefreshPages(boolean abortRendering);

    protected abstract void doReloadPages();

    protected void onPageInit(PagePresenter page) {
        notifyPageInit(page);
    }

    /**
     * Drains queued actions before notifying the listener, and rechecks readiness before each one
     * in case an action changes the pages.
     */
    protected void onPageReady(PagePresenter page) {

        while (allPagesReady() && !this.mAllPagesReadyRunList.isEmpty()) {
            this.mAllPagesReadyRunList.pollFirst().run();
        }

        notifyPageReady(page);
    }

    protected void setZoomFactor(float factor) {
        mZoomFactor = factor;
    }

    /**
     * Limits the speed to the maximum and keeps the sign; for example, -5000 with a maximum of
     * 3600 gives -3600. Before the first layout the maximum is zero, so the result is zero.
     */
    protected float smoothVx(float vX) {
        float speed = Math.max(0, Math.min(Math.abs(vX), mMaxVelocity.x));
        return Float.compare(vX, 0) < 0 ? -speed : speed;
    }

    protected float smoothVy(float vY) {
        float speed = Math.max(0, Math.min(Math.abs(vY), mMaxVelocity.y));
        return Float.compare(vY, 0) < 0 ? -speed : speed;
    }

    /**
     * Clamps the speed between the minimum and the maximum and points it from the viewport's left
     * edge toward targetX, ignoring the sign of vX. For example, a viewport at 100, a target of
     * 1180, vX of -200 and a minimum of 3600 give 3600. It returns 0 when the viewport is already
     * at the target.
     */
    protected float smoothVx(float vX, int targetX) {
        int scrollX = getViewportBounds().left;
        vX = Math.max(mMinVelocity.x, Math.min(Math.abs(vX), mMaxVelocity.x));
        return scrollX > targetX ? -vX : (scrollX < targetX ? vX : 0);
    }

    protected float smoothVy(float vY, int targetY) {
        int scrollY = getViewportBounds().top;
        vY = Math.max(mMinVelocity.y, Math.min(Math.abs(vY), mMaxVelocity.y));
        return scrollY > targetY ? -vY : (scrollY < targetY ? vY : 0);
    }

    /**
     * The listener fires only on an actual change, and it receives the previous page, which may be
     * null.
     */
    protected void setCurrentPagePresenter(PagePresenter page) {
        if (mCurrPage != page) {
            PagePresenter oldPage = mCurrPage;
            mCurrPage = page;
            if (mOnCurrPageChangeListener != null) {
                mOnCurrPageChangeListener.onCurrentPageChange(this, oldPage, mCurrPage);
            }
        }
    }

    protected PageIndicator getCurrentPageIndicator() {
        return mCurrPageIndicator;
    }

    /**
     * Stored without notifying anyone; setPageLayout returns to this indicator after a layout
     * change.
     */
    protected void setCurrentPageIndicator(PageIndicator indicator) {
        mCurrPageIndicator = indicator;
    }

    protected void notifyReachFirstPage() {
        if (mOnPageBroadcastListener != null) {
            mOnPageBroadcastListener.onReachFirstPage(this);
        }
    }

    protected void notifyReachLastPage() {
        if (mOnPageBroadcastListener != null) {
            mOnPageBroadcastListener.onReachLastPage(this);
        }
    }

    protected void notifyPageInit(PagePresenter page) {
        if (mOnPageBroadcastListener != null) {
            mOnPageBroadcastListener.onPageInit(this, page);
        }
    }

    protected void notifyPageReady(PagePresenter page) {
        if (mOnPageBroadcastListener != null) {
            mOnPageBroadcastListener.onPageReady(this, page);
        }
    }

    /**
     * With no callback set, both directions count as reachable.
     */
    protected boolean nextPageReachable() {
        if (mPageCallback != null) {
            return mPageCallback.nextPageReachable(this, mCurrPage);
        }
        return true;
    }

    protected boolean previousPageReachable() {
        if (mPageCallback != null) {
            return mPageCallback.previousPageReachable(this, mCurrPage);
        }
        return true;
    }

    /**
     * Every page view must be a DocPageView, since each one is cast to read its readiness; with no
     * page views, the result is true.
     */
    protected boolean allPagesReady() {
        View[] views = getPageViews();

        for (int i = 0; i < views.length; i++) {
            if (!((DocPageView) views[i]).isReady()) {
                return false;
            }
        }

        return true;
    }

    protected abstract PageCellsView newCellsView();

    protected abstract ProxyAdapter newProxyAdapter();

    protected PageCellsView getCellsView() {
        return mPageCellsView;
    }

    protected ProxyAdapter getProxyAdapter() {
        return mProxyAdapter;
    }

    protected boolean inRtlLayout() {
        return getPageLayout() == PageLayout.RIGHT_TO_LEFT;
    }

    /**
     * Any layout other than TOP_TO_BOTTOM counts as horizontal, both left-to-right and
     * right-to-left.
     */
    protected boolean inHorizontalLayout() {
        return !inVerticalLayout();
    }

    protected boolean inVerticalLayout() {
        return getPageLayout() == PageLayout.TOP_TO_BOTTOM;
    }

    public void setPagesExtraColor(final int color) {
    }

    /**
     * Combines pinch scaling with an optional double tap into one gesture on the cells view's
     * scroll detector. After a pinch, it eases an overshoot back into range when the finger lifts.
     */
    protected class ZoomGesture extends ViewGesture {
        private final ScaleGesture mScaleGesture = new ScaleGesture();
        private final ClickGesture mClickGesture = new ClickGesture(2);

        /**
         * Center of the latest pinch step, reset on each restart; a non-null value means the
         * current touch sequence has scaled.
         */
        private PointF mLastScaleCenter = null;
        private boolean mDoubleTapZoomEnabled = true;

        public ZoomGesture() {
        }

        @Override
        protected void doRestart(View target, boolean force) {
            // Each sub-gesture is restarted with force when this restart is forced or when that
            // sub-gesture has stopped keeping detection.
            mScaleGesture.restart(target, force || !mScaleGesture.keepDetecting());
            mClickGesture.restart(target, force || !mClickGesture.keepDetecting());

            mScaleGesture.setMinStep(0.01f);
            mScaleGesture.setScaleSlop(UiUtils.getScaledPagingTouchSlop(target.getContext()));

            mLastScaleCenter = null;
        }

        @Override
        protected void doDetect(View target, MotionEvent event, boolean keep, GestureListener listener) {
            mScaleGesture.detect(target, event, keep, new ScaleGesture.GestureListener() {
                public void onTouchUp(View target, PointF position) {
                }

                public void onTouchDown(View target, PointF position) {
                }

                public void onTouchCancel(View target, PointF position) {
                }

                // The new factor is the current one times the step, clamped to the range widened
                // by the over-zoom fraction; for example, a fraction of 0.2 allows 0.8 to 3.6. The
                // resource is read on every step, and zoomTo cancels any smooth zoom that is
                // running.
                public void onScale(ViewGesture gesture, View target, PointF position, float factor) {
                    float newFactor = getZoomFactor() * factor;
                    TypedValue value = new TypedValue();
                    getResources().getValue(R.dimen.eink_pages_view__over_zoom_factor, value, true);
                    float overZoomFactor = value.getFloat();
                    newFactor = Math.max(MIN_ZOOM_FACTOR - MIN_ZOOM_FACTOR * overZoomFactor, Math.min(newFactor, MAX_ZOOM_FACTOR + MAX_ZOOM_FACTOR * overZoomFactor));

                    PagesView.this.zoomTo((int) position.x, (int) position.y, newFactor);
                    mLastScaleCenter = position;
                    ZoomGesture.this.holdDetecting(true);
                }
            });

            if (mDoubleTapZoomEnabled) {
                mClickGesture.detect(target, event, keep, new ClickGesture.GestureListener() {
                    public void onTouchUp(View target, PointF position) {
                    }

                    public void onTouchDown(View target, PointF position) {
                    }

                    public void onTouchCancel(View target, PointF position) {
                    }

                    // Toggles between 1 and 2, and goes to 1 whenever the current factor is not
                    // exactly 1; for example, 2.5 zooms out to 1. This gesture's detection is
                    // ended before the smooth zoom starts.
                    public void onClick(ViewGesture gesture, View target, PointF position, int clicks) {
                        ZoomGesture.this.keepDetecting(false);
                        ZoomGesture.this.breakDetecting(true);

                        PagesView.this.zoomSmoothlyTo((int) position.x, (int) position.y, getZoomFactor() == MIN_ZOOM_FACTOR ? 2.0f : MIN_ZOOM_FACTOR);
                    }
                });
                delayTouchUp(mClickGesture.delayTouchUp());
            }

            // After a pinch, lifting the finger eases an overshoot back to the nearest end of the
            // range, around the last pinch center; a factor already in range is left as it is.
            if (mLastScaleCenter != null && event.getActionMasked() == MotionEvent.ACTION_UP) {
                if (Float.compare(getZoomFactor(), MIN_ZOOM_FACTOR) < 0) {
                    PagesView.this.zoomSmoothlyTo((int) mLastScaleCenter.x, (int) mLastScaleCenter.y, MIN_ZOOM_FACTOR);
                } else if (Float.compare(getZoomFactor(), MAX_ZOOM_FACTOR) > 0) {
                    PagesView.this.zoomSmoothlyTo((int) mLastScaleCenter.x, (int) mLastScaleCenter.y, MAX_ZOOM_FACTOR);
                }
            }
            // The zoom gesture keeps detecting while either sub-gesture does.
            keepDetecting(mScaleGesture.keepDetecting() || mClickGesture.keepDetecting());
        }
    }
}
