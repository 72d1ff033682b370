/*
 * Drives a 3D page-curl turn over the reading view. It renders the flow pages into bitmaps and
 * hands them to a CurlPageView. A turn starts from handlePageUp/handlePageDown or from the inner
 * gesture and goes through preFlip, which captures the current anchor, fills the bitmap cache and
 * shows the curl view. The animation or drag itself waits for the curl surface callback. The curl
 * view reads anchors and bitmaps back through the PageProvider installed in initCurlView, commits
 * the page change through flipPage, and ends in afterFlip, which resets state via clearUp. The
 * mFlipping flag and the two pending runnables are the shared state that orders these steps.
 */
package com.evlerio.reader.ui.reading;

import android.content.ComponentCallbacks2;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;

import com.evlerio.core.app.Controller;
import com.evlerio.core.app.ManagedContextBase;
import com.evlerio.core.sys.MainThread;
import com.evlerio.core.sys.ThreadSafe;
import com.evlerio.core.ui.FlingGesture;
import com.evlerio.core.ui.TranslateGesture;
import com.evlerio.core.ui.ViewGesture;
import com.evlerio.core.ui.ViewMotion;
import com.evlerio.reader.common.bitmap.BitmapUtils;
import com.evlerio.reader.domain.document.Anchor;
import com.evlerio.reader.domain.document.CouplePageDrawable;
import com.evlerio.reader.domain.document.PageAnchor;
import com.evlerio.reader.domain.document.PageDrawable;
import com.evlerio.reader.ui.general.PagesView;
import com.evlerio.reader.ui.general.ReaderUi;

import fi.harism.curl.CurlAnchor;
import fi.harism.curl.CurlDirection;
import fi.harism.curl.CurlPageView;
import fi.harism.curl.CurlViewMode;
import fi.harism.curl.PageProvider;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.Callable;

/**
 * onReadingSizeChanged, handlePageUp, handlePageDown and setBackgroundBitmap do nothing unless
 * working() holds.
 */
public class SimulationTurnPageController extends Controller {
    final private ReadingFeature mReadingFeature;
    final private ReadingView mReadingView;
    final private DocFlowPagesView mFlowPagesView;
    final private CurlPageView mCurlView;
    /**
     * Holds the captured page bitmaps and the background copy that the curl view draws from. It is
     * reached both from controller code and from PageProvider callbacks, which is why it locks
     * internally.
     */
    final private BitmapCache mBitmapCache = new BitmapCache();
    /**
     * Starts as NONE; only THREE_DIMEN lets working() return true.
     */
    private PageAnimationMode mAnimMode = PageAnimationMode.NONE;
    private PagesView.OnPageBroadcastListener mPageBroadcastListener = null;
    private PagesView.PageCallback mPageCallback = null;
    /**
     * Deferred start of a smooth turn or a curl drag, run once the curl surface reports a change.
     * While it is non-null a turn has been requested but not started. During that time drag moves
     * are withheld, and a release or fling ends the turn with clearUp.
     */
    private Runnable mAfterSurfaceChangedRunnable = null;
    /**
     * One-shot work run after the next curl frame is drawn. It is set when the curl view is shown,
     * so the flow pages stop drawing their children only after a curl frame exists.
     */
    private Runnable mAfterDrawFrameRunnable = null;
    /**
     * True from preFlip until clearUp; while set, new smooth turns return early and the gesture
     * refuses to start a drag.
     */
    private boolean mFlipping = false;

    /**
     * Wires the curl view's page provider, applies the current one- or two-page and eyes-saving
     * settings, and installs the drag gesture on the reading view.
     */
    public SimulationTurnPageController(ManagedContextBase context,
                                        ReadingFeature readingFeature, ReadingView readingView) {
        super(context);
        mReadingFeature = readingFeature;
        mReadingView = readingView;
        mFlowPagesView = mReadingView.getFlowPagesView();
        mCurlView = mReadingView.getCurlView();

        initCurlView();

        setViewMode(mReadingFeature.inCouplePageMode());
        setEyesSavingMode(mReadingFeature.inEyesSavingMode());

        mReadingView.pushReadingGesture(new SimulationTurnPageGesture());

        mReadingFeature.addReadingListener(new ReadingListener() {
            @Override
            public void onReadingModeChanged(ReadingFeature reading, int oldDocMode, int newDocMode) {
                // Hides the curl view when the reading feature reports mode flag 4 and the view is
                // not already invisible.
                if (mReadingFeature.checkReadingModeFlags(4) && mCurlView.getVisibility() != View.INVISIBLE) {
                    mCurlView.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void onCurrentPageChanged(ReadingFeature reading, PageAnchor old, PageAnchor current) {
            }
        });
    }

    /**
     * Rebuilds curl state for the new size. The curl view and every cached bitmap are destroyed,
     * the background copy is reloaded, and the quality is recomputed from the display metrics. The
     * view mode is reapplied and the curl view hidden until the next preFlip shows it.
     */
    public void onReadingSizeChanged() {
        if (working()) {
            mCurlView.destroy();
            mBitmapCache.destroy();
            setBackgroundBitmap();
            setAnimationQuality();
            setViewMode(mReadingFeature.inCouplePageMode());
            setCurlViewVisibility(View.INVISIBLE);
        }
    }

    public void inRtlMode(boolean rtlMode) {
        // Passed straight to the curl view; the gesture reads right-to-left from the reading
        // feature instead.
        mCurlView.setRtlMode(rtlMode);
    }

    public void setEyesSavingMode(boolean on) {
        // Passes the three entries of the reader context's eyes-saving density array to the curl
        // view as its color scale.
        float[] density = mReadingFeature.getReaderContext().getEyesSavingModeDensity();
        mCurlView.setColorScale(density[0], density[1], density[2]);
    }

    /**
     * Returns true whenever this controller is working, even when the turn is then skipped because
     * a flip is running, cancelled by the page callback, or replaced by a reached-first-page
     * broadcast. False tells the caller to turn the page by other means.
     */
    public boolean handlePageUp(final PointF pos,
                                final Runnable completedRunnable, final Runnable cancelledRunnable) {
        if (working()) {
            pageUpSmoothly(pos, completedRunnable, cancelledRunnable);
            return true;
        }

        return false;
    }

    public boolean handlePageDown(final PointF pos,
                                  final Runnable completedRunnable, final Runnable cancelledRunnable) {
        if (working()) {
            pageDownSmoothly(pos, completedRunnable, cancelledRunnable);
            return true;
        }

        return false;
    }

    public void setPageCallback(PagesView.PageCallback callback) {
        mPageCallback = callback;
    }

    public void setOnPageBroadcastListener(PagesView.OnPageBroadcastListener listener) {
        mPageBroadcastListener = listener;
    }

    /**
     * THREE_DIMEN turns off horizontal dragging on the flow view so horizontal swipes reach the
     * curl gesture, and loads the background before showing the curl view. Any other mode restores
     * dragging, frees every cached bitmap and hides the curl view. The view mode is reapplied in
     * both cases.
     */
    public void setPageAnimationMode(PageAnimationMode mode) {
        // An unchanged mode returns early, so the background is not reloaded and the cache is not
        // destroyed.
        if (mAnimMode == mode) {
            return;
        }

        mAnimMode = mode;
        if (mAnimMode == PageAnimationMode.THREE_DIMEN) {
            getFlowPagesView().canHorzDrag(false);
            setBackgroundBitmap();
            mCurlView.setVisibility(View.VISIBLE);
        } else {
            getFlowPagesView().canHorzDrag(true);
            mBitmapCache.destroy();
            mCurlView.setVisibility(View.INVISIBLE);
        }
        setViewMode(mReadingFeature.inCouplePageMode());
    }

    /**
     * The cache later recycles the bitmap it holds, so it stores the object returned by
     * BitmapUtils.copyBitmap rather than the argument.
     */
    public void setBackgroundBitmap(Bitmap bitmap) {
        if (working()) {
            Bitmap copyBitmap = BitmapUtils.copyBitmap(bitmap);
            mBitmapCache.updateBackupBitmap(copyBitmap);
        }
    }

    @Override
    protected void onTrimMemory(int level) {
        // TRIM_MEMORY_BACKGROUND and higher levels free the page bitmaps; ones still in use are
        // recycled later. The background copy is kept, so getBitmap and getBackgroundBitmap can
        // still return it.
        if (level >= ComponentCallbacks2.TRIM_MEMORY_BACKGROUND) {
            mBitmapCache.release();
        }
        super.onTrimMemory(level);
    }

    @Override
    protected void onAttachToStub() {
        super.onAttachToStub();
    }

    @Override
    protected void onDetachFromStub() {
        // Detaching frees the background copy as well as the page bitmaps.
        mBitmapCache.destroy();
        super.onDetachFromStub();
    }

    /**
     * Provider queries that read reading-feature state go through MainThread.callUninterruptibly
     * and return its result. Page commits, cleanup and the pending runnables go through
     * MainThread.run, or runLater for the surface callback.
     */
    private void initCurlView() {
        mCurlView.setPageProvider(new PageProvider() {
            @Override
            public boolean isFirstPage(final CurlAnchor anchor) {
                return MainThread.callUninterruptibly(new Callable<Boolean>() {
                    @Override
                    public Boolean call() throws Exception {
                        return mReadingFeature.isFirstPage(anchor.mPageDrawable.getPageAnchor());
                    }
                });
            }

            @Override
            public boolean isLastPage(final CurlAnchor anchor) {
                return MainThread.callUninterruptibly(new Callable<Boolean>() {
                    @Override
                    public Boolean call() throws Exception {
                        return mReadingFeature.isLastPage(anchor.mPageDrawable.getPageAnchor());
                    }
                });
            }

            @Override
            public CurlAnchor nextPageAnchor(final CurlAnchor anchor) {
                return MainThread.callUninterruptibly(new Callable<CurlAnchor>() {
                    @Override
                    public CurlAnchor call() throws Exception {
                        CurlAnchor nextAnchor = new CurlAnchor();

                        PageDrawable drawable = mReadingFeature.getPage(1).getPageDrawable();
                        if (drawable instanceof CouplePageDrawable) {
                            nextAnchor.mPageDrawable = ((CouplePageDrawable) drawable).getFirstPageDrawable();
                        } else {
                            nextAnchor.mPageDrawable = drawable;
                        }

                        if (nextAnchor.mPageDrawable == anchor.mPageDrawable) {
                            nextAnchor.mPageDrawable = null;
                        }

                        return nextAnchor;
                    }
                });
            }

            @Override
            public CurlAnchor prevPageAnchor(final CurlAnchor anchor) {
                return MainThread.callUninterruptibly(new Callable<CurlAnchor>() {
                    @Override
                    public CurlAnchor call() throws Exception {
                        CurlAnchor prevAnchor = new CurlAnchor();

                        PageDrawable drawable = mReadingFeature.getPage(-1).getPageDrawable();
                        if (drawable instanceof CouplePageDrawable) {
                            prevAnchor.mPageDrawable = ((CouplePageDrawable) drawable).getFirstPageDrawable();
                        } else {
                            prevAnchor.mPageDrawable = drawable;
                        }

                        return prevAnchor;
                    }
                });
            }

            @Override
            public Bitmap getPageBitmap(CurlAnchor anchor) {
                return mBitmapCache.getBitmap(anchor.mPageDrawable);
            }

            @Override
            public Bitmap getBackgroundBitmap() {
                return mBitmapCache.getBackupBitmap().mBitmap;
            }

            @Override
            public void flipPage(final CurlDirection direction) {
                MainThread.run(new Runnable() {
                    @Override
                    public void run() {
                        if (direction == CurlDirection.PAGE_DOWN) {
                            mReadingFeature.pageDown();
                        } else {
                            mReadingFeature.pageUp();
                        }
                    }
                });
            }

            @Override
            public void afterFlip(boolean mayCommit) {
                MainThread.run(new Runnable() {
                    @Override
                    public void run() {
                        clearUp();
                    }
                });
            }

            @Override
            public void afterDrawFrame() {
                MainThread.run(new Runnable() {
                    @Override
                    public void run() {
                        if (mAfterDrawFrameRunnable != null) {
                            mAfterDrawFrameRunnable.run();
                            mAfterDrawFrameRunnable = null;
                        }
                    }
                });
            }

            @Override
            public void afterSurfaceChanged() {
                MainThread.runLater(new Runnable() {
                    @Override
                    public void run() {
                        if (mAfterSurfaceChangedRunnable != null) {
                            mAfterSurfaceChangedRunnable.run();
                            mAfterSurfaceChangedRunnable = null;
                        }
                    }
                });
            }

            @Override
            public void onPageSizeChanged(int width, int height) {
            }
        });
        setAnimationQuality();
    }

    private void setViewMode(boolean couplePageMode) {
        // Two-page mode maps to SHOW_TOW_PAGE and anything else to SHOW_ONE_PAGE.
        mCurlView.setViewMode(couplePageMode ? CurlViewMode.SHOW_TOW_PAGE : CurlViewMode.SHOW_ONE_PAGE);
    }

    private void setBackgroundBitmap() {
        // The page background must be a ReadingController.PageBackgroundDrawable, or the cast
        // throws.
        Bitmap bg = ((ReadingController.PageBackgroundDrawable) mReadingFeature.getPageBackground()).getBitmap();
        setBackgroundBitmap(bg);
    }

    /**
     * Points the curl view at the current page, using the first half's drawable for a spread to
     * match how the neighbour anchors are built. With no current drawable the curl anchor is left
     * as it was.
     */
    private void setAnchor() {
        PageDrawable backupDrawable = mReadingFeature.getCurrentPageDrawable();
        if (backupDrawable == null) {
            return;
        }
        CurlAnchor backupAnchor = new CurlAnchor();
        if (backupDrawable instanceof CouplePageDrawable) {
            backupAnchor.mPageDrawable = ((CouplePageDrawable) backupDrawable).getFirstPageDrawable();
        } else {
            backupAnchor.mPageDrawable = backupDrawable;
        }
        mCurlView.setCurrentPageAnchor(backupAnchor);
    }

    /**
     * Derives a curl animation quality from the screen size and heap figures. mbBmpSize is the
     * megabyte size of rate full-screen RGB_565 bitmaps, with rate 4 in two-page mode and 2
     * otherwise. Integer division truncates, so under one megabyte counts as 0. The final value is
     * 8 plus 12 times exp, rounded.
     */
    private void setAnimationQuality() {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        int bmpSize = BitmapUtils.sizeOfBitmap(dm.widthPixels, dm.heightPixels, Bitmap.Config.RGB_565);
        final int rate = mReadingFeature.inCouplePageMode() ? 4 : 2;
        int mbBmpSize = bmpSize * rate / 1024 / 1024;
        float maxMemory = Runtime.getRuntime().maxMemory() / 1024 / 1024;
        float totalMemory = (int) (Runtime.getRuntime().totalMemory() / 1024 / 1024);
        int freeMemory = (int) (Runtime.getRuntime().freeMemory() / 1024 / 1024);
        float factor = (float) mbBmpSize / maxMemory;
        factor *= (float) freeMemory / totalMemory;
        factor *= (1.0f - (totalMemory / maxMemory));
        float exp = (float) Math.pow(factor, 0.0);
        int animationQuality = 8 + Math.round(12 * exp);
        mCurlView.setAnimationQuality(animationQuality);
    }

    /**
     * Captures bitmaps only when a current page anchor exists; direction is -1 for a backward turn
     * and 1 for a forward one.
     */
    private void initBitmapCache(int direction) {
        if (mReadingFeature.getCurrentPageAnchor() != null) {
            mBitmapCache.updateBitmaps(direction);
        }
    }

    private DocFlowPagesView getFlowPagesView() {
        return mFlowPagesView;
    }

    /**
     * Showing the curl view arms the frame work, so flow page children stop drawing only after a
     * curl frame. If the curl view is already visible, the pending start runs here rather than
     * waiting for afterSurfaceChanged. Hiding makes the flow page children draw again at once.
     */
    private void setCurlViewVisibility(int visibility) {
        if (visibility == View.VISIBLE) {
            mAfterDrawFrameRunnable = new Runnable() {
                @Override
                public void run() {
                    getFlowPagesView().drawChild(false);
                    mAfterDrawFrameRunnable = null;
                }
            };

            if (mCurlView.getVisibility() == View.VISIBLE) {
                mAfterSurfaceChangedRunnable.run();
                mAfterSurfaceChangedRunnable = null;
            }
        } else {
            getFlowPagesView().drawChild(true);
        }
    }

    private boolean working() {
        // Curl turns apply only in THREE_DIMEN mode while the flow pages view is the one on show.
        return mAnimMode == PageAnimationMode.THREE_DIMEN && mReadingView.getShowingPagesView() == getFlowPagesView();
    }

    /**
     * Returns silently while a flip runs. Off the first page, it asks the page callback whether
     * the previous page is reachable and runs onCancelled if not. Otherwise it queues the curl
     * animation for surface readiness and prepares it with preFlip(-1). On the first page it only
     * broadcasts onReachFirstPage, and neither callback runs.
     */
    private void pageUpSmoothly(final PointF pos, final Runnable onFinished, final Runnable onCancelled) {
        if (mFlipping) {
            return;
        }

        if (!mReadingFeature.reachFirstPage()) {
            if (!previousPageReachable()) {
                if (onCancelled != null) {
                    onCancelled.run();
                }
                return;
            }

            mAfterSurfaceChangedRunnable = new Runnable() {
                @Override
                public void run() {
                    mCurlView.pageUpSmoothly(pos, onFinished, onCancelled);
                    mAfterSurfaceChangedRunnable = null;
                }
            };

            preFlip(-1);
        } else {
            notifyReachFirstPage();
        }
    }

    /**
     * Forward counterpart of pageUpSmoothly. It uses reachLastPage and nextPageReachable,
     * broadcasts onReachLastPage at the end, and prepares with preFlip(1).
     */
    private void pageDownSmoothly(final PointF pos, final Runnable onFinished, final Runnable onCancelled) {
        if (mFlipping) {
            return;
        }

        if (!mReadingFeature.reachLastPage()) {
            if (!nextPageReachable()) {
                if (onCancelled != null) {
                    onCancelled.run();
                }
                return;
            }

            mAfterSurfaceChangedRunnable = new Runnable() {
                @Override
                public void run() {
                    mCurlView.pageDownSmoothly(pos, onFinished, onCancelled);
                    mAfterSurfaceChangedRunnable = null;
                }
            };

            preFlip(1);
        } else {
            notifyReachLastPage();
        }
    }

    private boolean nextPageReachable() {
        // With no page callback set, every page counts as reachable.
        if (mPageCallback != null) {
            return mPageCallback.nextPageReachable(getFlowPagesView(), getFlowPagesView().getCurrentPagePresenter());
        }
        return true;
    }

    private boolean previousPageReachable() {
        if (mPageCallback != null) {
            return mPageCallback.previousPageReachable(getFlowPagesView(), getFlowPagesView().getCurrentPagePresenter());
        }
        return true;
    }

    private void notifyReachFirstPage() {
        // Without a listener, reaching the first page is silent.
        if (mPageBroadcastListener != null) {
            mPageBroadcastListener.onReachFirstPage(getFlowPagesView());
        }
    }

    private void notifyReachLastPage() {
        if (mPageBroadcastListener != null) {
            mPageBroadcastListener.onReachLastPage(getFlowPagesView());
        }
    }

    private void ensureStrong(final Anchor anchor) {
        if (anchor.getIsStrong()) {
            return;
        }

        MainThread.run(new Runnable() {
            @Override
            public void run() {
                mReadingFeature.getDocument().makeAnchorStrong(anchor);
            }
        });
        anchor.waitForStrong();
    }

    /**
     * Resets a turn. Pending runnables are dropped so a late surface or frame callback does
     * nothing. Flow page children draw again, every cached bitmap is marked unused so the next
     * updateBitmaps can reuse it, and mFlipping is cleared last.
     */
    private void clearUp() {
        mAfterSurfaceChangedRunnable = null;
        mAfterDrawFrameRunnable = null;
        setCurlViewVisibility(View.INVISIBLE);
        mBitmapCache.clearUp();

        mFlipping = false;
    }

    /**
     * The flag is set first so further turn requests are refused. The curl anchor is then set and
     * the reading mode changed before bitmaps are captured from the flow page views, and the curl
     * view is shown last.
     */
    private void preFlip(int direction) {
        mFlipping = true;
        setAnchor();
        mReadingFeature.changeReadingMode(1, 0);
        initBitmapCache(direction);
        setCurlViewVisibility(View.VISIBLE);
    }

    /**
     * Turns horizontal drags into curl drags. Until a drag is recognised it watches translate
     * events to pick a direction and start a turn. Afterwards it feeds moves to the curl view and
     * ends the drag on a fling or on release.
     */
    private final class SimulationTurnPageGesture extends ViewGesture {
        private static final int MIN_DRAG_STEP = 0;
        /**
         * Used as the symmetric minimum and maximum angle bounds given to the translate gesture.
         */
        private static final int MAX_DRAG_ANGLE = 50;
        /**
         * In dp, converted with dip2px to the fling gesture's minimum velocity.
         */
        private static final int MIN_FLING_VELOCITY = 20;
        private static final int MIN_EFFECTIVE_DRAG = 10;
        private final TranslateGesture mTranslateGesture = new TranslateGesture();
        private final FlingGesture mFlingGesture = new FlingGesture();
        /**
         * Where the drag was recognised; handed to onDragStart once the curl surface is ready.
         */
        private PointF mDragStart = new PointF(0, 0);
        /**
         * Horizontal distance gathered after the drag was recognised; on release it decides
         * whether the turn completes.
         */
        private PointF mDragOffset = new PointF(0, 0);
        /**
         * Horizontal distance gathered before the drag was recognised; used on release when
         * mDragOffset.x is exactly 0.
         */
        private float mTransOffsetBeforeDragging = 0.0f;
        private boolean mIsDragging = false;

        public SimulationTurnPageGesture() {
        }

        /**
         * Each restart reconfigures both sub-gestures and zeroes the per-touch offsets and start
         * point; mIsDragging is not reset here.
         */
        @Override
        protected void doRestart(View target, boolean inertialScrolling) {
            mTranslateGesture.restart(target, inertialScrolling);
            mTranslateGesture.setTranslateSlop(ReaderUi.getScaledTouchSlop(target.getContext()));
            mTranslateGesture.setMinStep(MIN_DRAG_STEP);
            mTranslateGesture.setMinAngle(-MAX_DRAG_ANGLE);
            mTranslateGesture.setMaxAngle(MAX_DRAG_ANGLE);
            mTranslateGesture.setDetectOrder(2);

            mFlingGesture.restart(target, inertialScrolling);
            mFlingGesture.setMinVelocity(dip2px(target, MIN_FLING_VELOCITY));

            mDragOffset = new PointF(0, 0);
            mDragStart = new PointF(0, 0);
            mTransOffsetBeforeDragging = 0;
        }

        @Override
        protected void doIntercept(View target, MotionEvent ev,
                                   boolean inertialScrolling, GestureListener listener) {
            doDetect(target, ev, inertialScrolling, listener);
        }

        @Override
        protected void doDetect(final View target, final MotionEvent ev,
                                boolean inertialScrolling, GestureListener listener) {
            // When not working, detection stops at once so other reading gestures get the events.
            if (!working()) {
                keepDetecting(false);
                return;
            }
            if (mIsDragging) {
                holdDetecting(true);
                mFlingGesture.detect(target, ev, inertialScrolling, new FlingGesture.GestureListener() {
                    @Override
                    public void onFling(ViewGesture gesture, View target, PointF pos, PointF velocity) {
                        // A pending start means the curl drag never began, so the turn is
                        // abandoned instead of being passed to the curl view.
                        if (mAfterSurfaceChangedRunnable != null) {
                            clearUp();
                        } else {
                            mCurlView.onDragEnd(pos, velocity);
                        }
                        mIsDragging = false;
                        breakDetecting(true);
                    }

                    @Override
                    public void onTouchDown(View target, PointF pos) {
                    }

                    @Override
                    public void onTouchUp(View target, PointF pos) {
                    }

                    @Override
                    public void onTouchCancel(View target, PointF pos) {
                    }
                });
                if (breakDetecting()) {
                    return;
                }
                // On release without a fling, a synthetic horizontal velocity of the scaled
                // minimum fling speed goes to the curl view. Its sign follows the turn's drag
                // direction when the drag went further than 10 dp that way, and is opposite
                // otherwise. Example: a left-to-right page-up drag of 30 px with a 20 px threshold
                // sends +minFling, while 15 px sends -minFling.
                if (ev.getActionMasked() == MotionEvent.ACTION_UP) {
                    final int MIN_EFFECTIVE_DRAG_DP = 10;
                    int minEffectiveDrag = dip2px(target, MIN_EFFECTIVE_DRAG_DP);
                    // When nothing was added after the drag began, the distance gathered before it
                    // is used instead.
                    mDragOffset.x = Float.compare(mDragOffset.x, 0.0f) == 0 ? mTransOffsetBeforeDragging : mDragOffset.x;
                    if (mAfterSurfaceChangedRunnable != null) {
                        clearUp();
                    } else if (mCurlView.getDirection() == CurlDirection.PAGE_UP) {
                        if (!mReadingFeature.inRtlMode()) {
                            if (mDragOffset.x > minEffectiveDrag) {
                                mCurlView.onDragEnd(new ViewMotion(target, ev).copyScreenCoords(0, new PointF()),
                                        new PointF(ReaderUi.getScaledMinFlingVelocity(target.getContext()), 0.0f));
                            } else {
                                mCurlView.onDragEnd(new ViewMotion(target, ev).copyScreenCoords(0, new PointF()),
                                        new PointF(-ReaderUi.getScaledMinFlingVelocity(target.getContext()), 0.0f));
                            }
                        } else {
                            if (-mDragOffset.x > minEffectiveDrag) {
                                mCurlView.onDragEnd(new ViewMotion(target, ev).copyScreenCoords(0, new PointF()),
                                        new PointF(-ReaderUi.getScaledMinFlingVelocity(target.getContext()), 0.0f));
                            } else {
                                mCurlView.onDragEnd(new ViewMotion(target, ev).copyScreenCoords(0, new PointF()),
                                        new PointF(ReaderUi.getScaledMinFlingVelocity(target.getContext()), 0.0f));
                            }
                        }
                    } else if (mCurlView.getDirection() == CurlDirection.PAGE_DOWN) {
                        if (!mReadingFeature.inRtlMode()) {
                            if (-mDragOffset.x > minEffectiveDrag) {
                                mCurlView.onDragEnd(new ViewMotion(target, ev).copyScreenCoords(0, new PointF()),
                                        new PointF(-ReaderUi.getScaledMinFlingVelocity(target.getContext()), 0.0f));
                            } else {
                                mCurlView.onDragEnd(new ViewMotion(target, ev).copyScreenCoords(0, new PointF()),
                                        new PointF(ReaderUi.getScaledMinFlingVelocity(target.getContext()), 0.0f));
                            }
                        } else {
                            if (mDragOffset.x > minEffectiveDrag) {
                                mCurlView.onDragEnd(new ViewMotion(target, ev).copyScreenCoords(0, new PointF()),
                                        new PointF(ReaderUi.getScaledMinFlingVelocity(target.getContext()), 0.0f));
                            } else {
                                mCurlView.onDragEnd(new ViewMotion(target, ev).copyScreenCoords(0, new PointF()),
                                        new PointF(-ReaderUi.getScaledMinFlingVelocity(target.getContext()), 0.0f));
                            }
                        }
                    }
                    mIsDragging = false;
                } else {
                    mTranslateGesture.detect(target, ev, inertialScrolling, new TranslateGesture.GestureListener() {
                        @Override
                        public void onTouchDown(View target, PointF pos) {
                        }

                        @Override
                        public void onTouchUp(View target, PointF pos) {
                        }

                        @Override
                        public void onTouchCancel(View target, PointF pos) {
                        }

                        @Override
                        public void onTranslate(ViewGesture gesture, View target, PointF pos, PointF offset) {
                            mIsDragging = true;
                            mDragOffset.x += offset.x;
                            pos.offset(offset.x, offset.y);

                            // Moves are withheld until the queued onDragStart has run on surface
                            // readiness.
                            if (mAfterSurfaceChangedRunnable == null) {
                                mCurlView.onDragMove(pos);
                            }
                        }
                    });
                }
            } else {
                // A multi-finger touch never starts a page turn.
                if (ev.getPointerCount() > 1) {
                    keepDetecting(false);
                    return;
                }
                // While the curl view animates or a flip is pending, this touch is given up
                // entirely.
                if (mCurlView.isAnimating() || mFlipping) {
                    keepDetecting(false);
                    breakDetecting(true);
                    return;
                }
                mTranslateGesture.detect(target, ev, inertialScrolling, new TranslateGesture.GestureListener() {
                    @Override
                    public void onTouchDown(View target, PointF pos) {
                    }

                    @Override
                    public void onTouchUp(View target, PointF pos) {
                    }

                    @Override
                    public void onTouchCancel(View target, PointF pos) {
                    }

                    @Override
                    public void onTranslate(ViewGesture gesture, View target, PointF pos, final PointF offset) {
                        mTransOffsetBeforeDragging += offset.x;
                        // In left-to-right reading a rightward move turns back and a leftward one
                        // turns forward; right-to-left swaps them. A zero offset matches neither
                        // branch.
                        if ((mReadingFeature.inRtlMode() && offset.x < 0.0f) ||
                                (!mReadingFeature.inRtlMode() && offset.x > 0.0f)) {
                            // On the first page, or when reachFirstPage holds, nothing starts and
                            // detection continues.
                            if (!mReadingFeature.isFirstPage(mReadingFeature.getCurrentPageAnchor())) {
                                if (!mReadingFeature.reachFirstPage()) {
                                    if (!previousPageReachable()) {
                                        keepDetecting(false);
                                        breakDetecting(true);
                                        return;
                                    }
                                    // Starts the drag: detection is held by this gesture,
                                    // onDragStart is queued for surface readiness, and preFlip
                                    // prepares the backward turn.
                                    mIsDragging = true;
                                    mDragStart = pos;
                                    holdDetecting(true);
                                    mAfterSurfaceChangedRunnable = new Runnable() {
                                        @Override
                                        public void run() {
                                            mCurlView.onDragStart(mDragStart, CurlDirection.PAGE_UP);
                                            mAfterSurfaceChangedRunnable = null;
                                        }
                                    };
                                    preFlip(-1);
                                }
                            }
                        } else if ((mReadingFeature.inRtlMode() && offset.x > 0.0f) ||
                                (!mReadingFeature.inRtlMode() && offset.x < 0.0f)) {
                            if (!mReadingFeature.reachLastPage()) {
                                if (!nextPageReachable()) {
                                    keepDetecting(false);
                                    breakDetecting(true);
                                    return;
                                }
                                mIsDragging = true;
                                mDragStart = pos;
                                holdDetecting(true);
                                mAfterSurfaceChangedRunnable = new Runnable() {
                                    @Override
                                    public void run() {
                                        mCurlView.onDragStart(mDragStart, CurlDirection.PAGE_DOWN);
                                        mAfterSurfaceChangedRunnable = null;
                                    }
                                };
                                preFlip(1);
                            }
                        }
                    }
                });
                // Once a drag starts, the same event is run again through the dragging branch.
                if (mIsDragging) {
                    doDetect(target, ev, inertialScrolling, listener);
                }
            }
        }
    }

    /**
     * Deferred work queued by BitmapCache, currently only retried recycling.
     */
    private abstract class Request implements Runnable {
    }

    /**
     * mBitmaps maps each captured page drawable to its item. Unused items move to mDirtyBitmaps
     * and are redrawn later, reusing their bitmap object. The lock on mBitmaps covers the map and
     * the dirty queue, and mBackupLock covers the background item. Items marked used are not
     * recycled directly; their recycling is queued as a Request and retried on later runRequest
     * calls.
     */
    private final class BitmapCache implements ThreadSafe {
        final private Queue<Request> mRequests = new LinkedList<Request>();
        final private Map<PageDrawable, BitmapItem> mBitmaps = new HashMap<PageDrawable, BitmapItem>();
        final private Queue<BitmapItem> mDirtyBitmaps = new LinkedList<BitmapItem>();
        final private Object mBackupLock = new Object();
        private BitmapItem mBackup = null;

        /**
         * Finds the ready flow page view showing pageDrawable and paints it into the item's
         * bitmap, creating the bitmap only when missing. It returns false, painting nothing, when
         * no such view exists. In two-page mode the bitmap is half the view width, and the canvas
         * is shifted left to capture the right half. Example: a 1080 px view gives 540 px bitmaps
         * and translate(-540, 0) for the right-hand page, which is the second page left-to-right
         * and the first right-to-left.
         */
        private boolean draw(PageDrawable pageDrawable, BitmapItem bitmapItem) {
            final View pageViews[] = getFlowPagesView().getPageViews();
            for (int i = 0; i != pageViews.length; ++i) {
                DocPageView pageView = (DocPageView) pageViews[i];
                if (pageView == null) {
                    continue;
                }
                PageDrawable drawable = pageView.getPageDrawable();
                if (!drawable.isReady()) {
                    continue;
                }
                if (mReadingFeature.inCouplePageMode()) {
                    CouplePageDrawable couplePageDrawable = (CouplePageDrawable) drawable;
                    int halfWidth = pageView.getWidth() / 2;
                    if (couplePageDrawable.getFirstPageDrawable() == pageDrawable) {
                        if (bitmapItem.mBitmap == null) {
                            bitmapItem.mBitmap = BitmapUtils.createBitmap(halfWidth, pageView.getHeight(), Bitmap.Config.RGB_565);
                        }
                        if (mReadingFeature.inRtlMode()) {
                            Canvas canvas = new Canvas(bitmapItem.mBitmap);
                            canvas.save();
                            canvas.translate(-halfWidth, 0);
                            pageView.draw(canvas);
                            canvas.restore();
                        } else {
                            pageView.draw(new Canvas(bitmapItem.mBitmap));
                        }
                    } else if (couplePageDrawable.getSecondPageDrawable() == pageDrawable) {
                        if (bitmapItem.mBitmap == null) {
                            bitmapItem.mBitmap = BitmapUtils.createBitmap(halfWidth, pageView.getHeight(), Bitmap.Config.RGB_565);
                        }
                        if (mReadingFeature.inRtlMode()) {
                            pageView.draw(new Canvas(bitmapItem.mBitmap));
                        } else {
                            Canvas canvas = new Canvas(bitmapItem.mBitmap);
                            canvas.save();
                            canvas.translate(-halfWidth, 0);
                            pageView.draw(canvas);
                            canvas.restore();
                        }
                    } else {
                        continue;
                    }
                } else {
                    if (drawable != pageDrawable) {
                        continue;
                    }
                    if (bitmapItem.mBitmap == null) {
                        bitmapItem.mBitmap = BitmapUtils.createBitmap(pageView.getWidth(), pageView.getHeight(), Bitmap.Config.RGB_565);
                    }
                    pageView.draw(new Canvas(bitmapItem.mBitmap));
                }

                return true;
            }

            return false;
        }

        private void recycleBackupBitmap() {
            synchronized (mBackupLock) {
                recycleBitmap(mBackup);
            }
        }

        private void recycleBitmap(final BitmapItem bitmapItem) {
            // Null items and missing or already recycled bitmaps are ignored.
            if (bitmapItem == null) {
                return;
            }
            if (bitmapItem.mBitmap == null || bitmapItem.mBitmap.isRecycled()) {
                return;
            }
            // An item still in use is retried later through a queued request that calls this
            // method again, and keeps re-queueing until the item is marked unused.
            if (bitmapItem.mUsed) {
                runRequest(new Request() {
                    @Override
                    public void run() {
                        recycleBitmap(bitmapItem);
                    }
                });
            } else {
                bitmapItem.mBitmap.recycle();
                bitmapItem.mBitmap = null;
            }
        }

        /**
         * Runs only the requests present on entry, because count is read first, so a request that
         * re-queues itself waits for the next call. Example: with two queued and the first
         * re-queueing itself, both run once and one is left.
         */
        private void runRequest() {
            int count = mRequests.size();
            for (int i = 0; i < count; ++i) {
                mRequests.poll().run();
            }
        }

        /**
         * Earlier requests are drained first, and the new one is queued after them, so it first
         * runs on a later call.
         */
        private void runRequest(final Request request) {
            runRequest();
            mRequests.offer(request);
        }

        /**
         * Marks the background item used so a later updateBackupBitmap defers recycling it.
         */
        public BitmapItem getBackupBitmap() {
            synchronized (mBackupLock) {
                mBackup.mUsed = true;
                return mBackup;
            }
        }

        /**
         * The previous background item is recycled now, or later if in use; the new item starts
         * unused.
         */
        public void updateBackupBitmap(Bitmap bitmap) {
            synchronized (mBackupLock) {
                recycleBitmap(mBackup);
                BitmapItem bitmapItem = new BitmapItem();
                bitmapItem.mBitmap = bitmap;
                mBackup = bitmapItem;
            }
        }

        /**
         * Computes the wanted drawables first, then under the lock moves every unused entry to the
         * dirty queue. Each wanted page is drawn into the head dirty item, or into a new item when
         * the queue is empty. An item is mapped and dequeued only when draw succeeds; otherwise
         * the same dirty item is offered to the next page. Entries still in use stay mapped.
         */
        public void updateBitmaps(int direction) {
            List<PageDrawable> pages = getPageDrawables(direction);
            synchronized (mBitmaps) {
                Iterator<Map.Entry<PageDrawable, BitmapItem>> iter = mBitmaps.entrySet().iterator();
                while (iter.hasNext()) {
                    Map.Entry<PageDrawable, BitmapItem> entry = iter.next();
                    BitmapItem item = entry.getValue();
                    if (!item.mUsed) {
                        mDirtyBitmaps.offer(item);
                        iter.remove();
                    }
                }
                for (PageDrawable page : pages) {
                    BitmapItem bitmapItem;
                    if (mDirtyBitmaps.size() > 0) {
                        bitmapItem = mDirtyBitmaps.peek();
                    } else {
                        bitmapItem = new BitmapItem();
                    }
                    if (draw(page, bitmapItem)) {
                        mBitmaps.put(page, bitmapItem);
                        if (mDirtyBitmaps.contains(bitmapItem)) {
                            mDirtyBitmaps.remove();
                        }
                    }
                }
            }
        }

        /**
         * Lists the drawables to capture. In two-page mode both halves of the current spread are
         * always listed, plus both halves of the neighbour spread in direction unless the
         * neighbour is missing or the current page is first for -1 or last for 1. In one-page mode
         * the current and neighbour drawables are listed only together, so those same cases yield
         * an empty list.
         */
        private List<PageDrawable> getPageDrawables(final int direction) {
            return MainThread.callUninterruptibly(new Callable<List<PageDrawable>>() {
                @Override
                public List<PageDrawable> call() throws Exception {
                    List<PageDrawable> deleteRefs = new LinkedList<PageDrawable>();
                    DocPagePresenter curPagePresenter = mReadingFeature.getCurrentPage();
                    DocPagePresenter anotherPagePresenter = mReadingFeature.getPage(direction);
                    if (curPagePresenter.getPageDrawable() instanceof CouplePageDrawable) {
                        CouplePageDrawable curPiecePageDrawables = (CouplePageDrawable) curPagePresenter.getPageDrawable();
                        deleteRefs.add(curPiecePageDrawables.getFirstPageDrawable());
                        deleteRefs.add(curPiecePageDrawables.getSecondPageDrawable());
                        if (anotherPagePresenter == null) {
                            return deleteRefs;
                        }
                        if (mReadingFeature.isFirstPage(curPagePresenter.getPageAnchor()) && direction == -1) {
                            return deleteRefs;
                        }
                        if (mReadingFeature.isLastPage(curPagePresenter.getPageAnchor()) && direction == 1) {
                            return deleteRefs;
                        }
                        CouplePageDrawable anotherPiecePageDrawable = (CouplePageDrawable) anotherPagePresenter.getPageDrawable();
                        deleteRefs.add(anotherPiecePageDrawable.getFirstPageDrawable());
                        deleteRefs.add(anotherPiecePageDrawable.getSecondPageDrawable());
                    } else {
                        if (anotherPagePresenter == null) {
                            return deleteRefs;
                        }
                        if (mReadingFeature.isFirstPage(curPagePresenter.getPageAnchor()) && direction == -1) {
                            return deleteRefs;
                        }
                        if (mReadingFeature.isLastPage(curPagePresenter.getPageAnchor()) && direction == 1) {
                            return deleteRefs;
                        }
                        deleteRefs.add(curPagePresenter.getPageDrawable());
                        deleteRefs.add(anotherPagePresenter.getPageDrawable());
                    }
                    return deleteRefs;
                }
            });
        }

        /**
         * Looks the drawable up by identity and marks the matching item used. On a miss the
         * background bitmap is returned and marked used instead.
         */
        public Bitmap getBitmap(PageDrawable pageDrawable) {
            synchronized (mBitmaps) {
                for (Map.Entry<PageDrawable, BitmapItem> entry : mBitmaps.entrySet()) {
                    PageDrawable key = entry.getKey();
                    BitmapItem item = entry.getValue();
                    if (key == pageDrawable) {
                        item.mUsed = true;
                        return item.mBitmap;
                    }
                }
            }
            synchronized (mBackupLock) {
                mBackup.mUsed = true;
            }
            return mBackup.mBitmap;
        }

        /**
         * Marks the background and every mapped item unused without freeing any bitmap. This
         * allows the next updateBitmaps to reuse them and lets queued recycling proceed.
         */
        public void clearUp() {
            synchronized (mBackupLock) {
                mBackup.mUsed = false;
            }
            synchronized (mBitmaps) {
                for (Map.Entry<PageDrawable, BitmapItem> entry : mBitmaps.entrySet()) {
                    BitmapItem item = entry.getValue();
                    item.mUsed = false;
                }
            }
        }

        /**
         * Recycles every mapped and dirty bitmap, deferring the ones in use, and empties both
         * collections. It then runs the queued requests, which re-queue themselves for items still
         * in use.
         */
        public void release() {
            synchronized (mBitmaps) {
                for (Map.Entry<PageDrawable, BitmapItem> entry : mBitmaps.entrySet()) {
                    recycleBitmap(entry.getValue());
                }
                mBitmaps.clear();
                for (BitmapItem bitmapItem : mDirtyBitmaps) {
                    recycleBitmap(bitmapItem);
                }
                mDirtyBitmaps.clear();
            }
            runRequest();
        }

        public void destroy() {
            // Unlike release, this also recycles the background copy.
            recycleBackupBitmap();
            release();
        }
    }

    private final class BitmapItem {
        /**
         * Set when the curl view has been handed this bitmap and cleared by clearUp; while set,
         * recycling is deferred and updateBitmaps leaves the entry mapped.
         */
        public Bitmap mBitmap = null;
        public boolean mUsed = false;
    }
}
