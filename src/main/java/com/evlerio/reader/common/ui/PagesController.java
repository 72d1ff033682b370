/*
 * Keeps a home view plus a stack of pages in one FrameLayout, and wraps each page in a PageHolder
 * that is both a child view and a sub-controller. Pushing adds a holder on top, gives the covered
 * view the deactive visibility, and activates the new holder once its optional animation ends.
 * Popping gathers every holder above a target, may animate the topmost one out, and removes them
 * all in one finish task. A drag-back gesture, fed by the FrameLayout's intercept and touch
 * callbacks, slides the top page with translate animations; if the page settles to the right, it
 * pops through doBack with mGestureBack set. Subclasses supply animations, drag feedback and
 * push/remove callbacks through protected hooks that do nothing by default.
 */
package com.evlerio.reader.common.ui;

import android.graphics.Matrix;
import android.graphics.PointF;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;

import androidx.core.view.ViewCompat;

import com.evlerio.core.app.Controller;
import com.evlerio.core.app.ManagedContextBase;
import com.evlerio.core.sys.MainThread;
import com.evlerio.core.ui.FlingGesture;
import com.evlerio.core.ui.TranslateGesture;
import com.evlerio.core.ui.UiUtils;
import com.evlerio.core.ui.ViewGesture;
import com.evlerio.core.ui.ViewGestureDetector;

import java.util.ArrayList;

/**
 * 该 Controller 管理一个主页面和一组层叠的页面。<br />
 * <br />
 * 当有页面被添加或移除时，{@link #onPageHolderPushed(int)}和
 * {@link #onPageHolderRemoved(int)}将被调用。<br />
 * <br />
 * 新页面压入后，下层页面的显示状态被设置为 {@link #getDeactiveVisibility()}。<br />
 * <br />
 * 该 Controller 支持向右拖动顶层页面来返回。
 */
public class PagesController extends PopupsController {
    /**
     * Drag-back gesture with two phases. Before a drag starts it watches translations and switches
     * to dragging on the first rightward step. While dragging it moves the top page with the
     * finger, and on fling or release it settles the page to the page width (pop) or back to zero.
     * mIsFling blocks a new drag until the settle animation ends.
     */
    private class BackGesture extends ViewGesture {
        /**
         * MIN_EFFECTIVE_DRAG and MIN_FLING_VELOCITY are dip values converted through dip2px where
         * used. ANIM_DURATION is the milliseconds a settle across the full page width takes, and
         * flingView scales it down for shorter distances.
         */
        private static final int MIN_EFFECTIVE_DRAG = 20;
        private static final int MIN_DRAG_STEP = 2;
        private static final int MIN_FLING_VELOCITY = 30;
        private static final long ANIM_DURATION = 300;

        private final TranslateGesture mTranslateGesture = new TranslateGesture();
        private final FlingGesture mFlingGesture = new FlingGesture();
        /**
         * Horizontal drag accumulated since the drag phase began, clamped at zero; flingView reads
         * it as the start offset.
         */
        private PointF mDragOffset = new PointF(0, 0);
        /**
         * Sum of horizontal translations seen before the drag phase began; used on release when
         * the drag itself moved nothing.
         */
        private float mTransOffsetBeforeDragging = 0;
        private boolean mIsDragging = false;
        private boolean mIsFling = false;

        @Override
        protected void doIntercept(View view, MotionEvent event, boolean firstTime,
                                   final GestureListener listener) {
            // Interception runs the same detection as touch handling, so a drag can start while a
            // child view is receiving the events.
            doDetect(view, event, firstTime, listener);
        }

        @Override
        protected void doRestart(View view, boolean firstTime) {
            mTranslateGesture.restart(view, firstTime);
            // The slop is the system touch slop times the rounded doubled density. With density
            // 3.0 that is round(6.0) = 6 times the touch slop, so small finger jitter does not
            // start a translation.
            mTranslateGesture.setTranslateSlop(UiUtils.getScaledTouchSlop(PagesController.this.getContext()) *
                    Math.round(PagesController.this.getResources().getDisplayMetrics().density * 2.0f));
            mTranslateGesture.setMinStep(MIN_DRAG_STEP);
            // The 135 to 225 degree window, as TranslateGesture measures angles, limits which
            // movements are reported as translations.
            mTranslateGesture.setMinAngle(135f);
            mTranslateGesture.setMaxAngle(225f);

            mFlingGesture.restart(view, firstTime);
            mFlingGesture.setMinVelocity(dip2px(view, MIN_FLING_VELOCITY));

            // Each restart resets the drag state so a new touch sequence never sees offsets from
            // the previous one; mIsFling is left alone because it tracks an animation that may
            // still be running.
            mDragOffset = new PointF(0, 0);
            mTransOffsetBeforeDragging = 0;

            mIsDragging = false;
        }

        @Override
        protected void doDetect(final View view, MotionEvent event, boolean firstTime,
                                GestureListener listener) {
            // 页面数不超过最小页面数时，该手势不做任何事情
            if (getPageCount() <= mMinPageCount) {
                keepDetecting(false);
                return;
            }

            // Drag phase: a fling ends the gesture at once, a release settles by distance, and any
            // other event moves the page.
            if (mIsDragging) {
                mFlingGesture.detect(view, event, firstTime, new FlingGesture.GestureListener() {
                    public void onTouchUp(View view, PointF point) {
                    }

                    public void onTouchDown(View view, PointF point) {
                    }

                    public void onTouchCancel(View view, PointF point) {
                    }

                    public void onFling(ViewGesture gesture, View view, PointF point,
                                        PointF velocity) {
                        // The sign of the fling velocity picks the settle direction in flingView:
                        // positive pops the page, negative returns it.
                        flingView(mDragOffset, velocity);
                        mIsDragging = false;
                        // Breaking stops detection for this sequence, so the release and translate
                        // handling below are skipped for this event.
                        breakDetecting(true);
                    }
                });
                if (breakDetecting())
                    return;

                if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                    // Release without a fling. If the drag phase moved nothing, the pre-drag
                    // translation total stands in for it. Beyond minDrag the page settles right at
                    // the minimal fling velocity, otherwise it settles back; for example a 30 px
                    // drag against a 40 px minDrag returns the page to 0.
                    final int minDrag = dip2px(view, MIN_EFFECTIVE_DRAG);
                    mDragOffset.x = Float.compare(mDragOffset.x, 0f) == 0 ?
                            mTransOffsetBeforeDragging : mDragOffset.x;

                    if (mDragOffset.x > minDrag)
                        flingView(mDragOffset, new PointF(getScaledMinFlingVelocity(view), 0));
                    else
                        flingView(mDragOffset, new PointF(getScaledMinFlingVelocity(view) * -1, 0));
                    mIsDragging = false;
                    return;
                }

                mTranslateGesture.detect(view, event, firstTime,
                        new TranslateGesture.GestureListener() {
                            public void onTouchUp(View view, PointF point) {
                            }

                            public void onTouchDown(View view, PointF point) {
                            }

                            public void onTouchCancel(View view, PointF point) {
                            }

                            public void onTranslate(ViewGesture gesture, View view, PointF point,
                                                    PointF offset) {
                                // Clamping at zero keeps the page from moving left of its resting
                                // position. The zero-duration animation from and to the same
                                // offset pins the page there and reports the new position to
                                // onDrag through animateView.
                                mDragOffset.x = Math.max(0f, mDragOffset.x + offset.x);
                                PageHolder topPage = getTopPageHolder();
                                if (topPage != null) {
                                    animateView(topPage, Math.round(mDragOffset.x),
                                            Math.round(mDragOffset.x), 0, null);
                                }
                            }
                        }
                );

                return;
            }

            // Before a drag starts, the gesture is dropped for multi-touch, during a settle
            // animation, with no top page, or when canDragBack refuses the top holder.
            if (event.getPointerCount() > 1) {
                keepDetecting(false);
                return;
            }

            if (mIsFling) {
                keepDetecting(false);
                return;
            }

            if (!isStackView()) {
                keepDetecting(false);
                return;
            }

            if (!PagesController.this.canDragBack(PagesController.this.getTopPageHolder())) {
                keepDetecting(false);
                return;
            }

            mTranslateGesture.detect(view, event, firstTime,
                    new TranslateGesture.GestureListener() {
                        public void onTouchUp(View view, PointF point) {
                        }

                        public void onTouchDown(View view, PointF point) {
                        }

                        public void onTouchCancel(View view, PointF point) {
                        }

                        public void onTranslate(ViewGesture gesture, View view, PointF point,
                                                PointF offset) {
                            // Every translation adds to the pre-drag total, but only a rightward
                            // step enters the drag phase and holds detection, which makes the
                            // FrameLayout intercept the events that follow.
                            mTransOffsetBeforeDragging += offset.x;
                            if (offset.x > 0) {
                                mIsDragging = true;
                                holdDetecting(true);
                            }
                        }
                    }
            );

            // The event that started the drag is fed straight into the drag phase, so the page
            // starts moving without waiting for the next event.
            if (mIsDragging)
                doDetect(view, event, firstTime, listener);
        }

        /**
         * Settles the top page from its current offset to pageWidth when velocity.x is positive,
         * otherwise to 0; a zero velocity also returns it. The duration scales with the remaining
         * distance: with width 1080, start 270 and a forward settle, |1080 - 270| / 1080 * 300 =
         * 225 ms.
         */
        private void flingView(final PointF _startOffset, final PointF velocity) {
            final PageHolder page = getTopPageHolder();
            if (page == null)
                return;

            final int pageWidth = page.getContentView().getWidth();
            int startOffset = Math.round(_startOffset.x);
            int endOffset = 0;
            // forward is fixed before the animation starts, so onAnimationEnd knows whether to
            // pop.
            final boolean forward = (velocity.x > 0);

            if (velocity.x > 0) {
                endOffset = pageWidth;
            } else if (velocity.x < 0) {
                endOffset = 0;
            }

            long duration = (long) (Math.abs(endOffset - startOffset)
                    / (float) pageWidth * ANIM_DURATION);
            // mIsFling stays set until the animation ends, which stops doDetect from starting a
            // new drag in the meantime.
            mIsFling = true;
            animateView(page, startOffset, endOffset, duration, new Animation.AnimationListener() {
                public void onAnimationStart(Animation animation) {
                }

                public void onAnimationRepeat(Animation animation) {
                }

                public void onAnimationEnd(Animation animation) {
                    mIsFling = false;
                    // Only a forward settle pops the page. mGestureBack makes doBack skip its
                    // animation check and the removal skip its animations, for this pop only.
                    if (forward) {
                        mGestureBack = true;
                        doBack();
                        mGestureBack = false;
                    }
                }
            });
        }

        // 用平移动画移动页面，并在每次位移变化时回调拖动比例
        private void animateView(final PageHolder page, int startX, int endX, long duration, final Animation.AnimationListener listener) {
            // getTransformation runs for each animation frame. The X translation is read from the
            // matrix and reported to onDrag as a fraction of the page width only when it changed;
            // for example 540 px on a 1080 px page reports 0.5.
            TranslateAnimation anim = new TranslateAnimation(startX, endX, 0, 0) {
                private float mLastPoint = -1;

                @Override
                public boolean getTransformation(long currentTime, Transformation outTransformation) {
                    boolean result = super.getTransformation(currentTime, outTransformation);
                    float[] floats = new float[9];
                    outTransformation.getMatrix().getValues(floats);
                    if (Float.compare(mLastPoint, floats[Matrix.MTRANS_X]) != 0) {
                        onDrag(page, floats[Matrix.MTRANS_X] / page.getContentView().getWidth());
                        mLastPoint = floats[Matrix.MTRANS_X];
                    }
                    return result;
                }
            };

            anim.setDuration(duration);
            // Fill-after keeps the page at endX once the animation finishes, which holds the page
            // where the finger left it between drag events.
            anim.setFillAfter(true);
            anim.setFillEnabled(true);
            anim.setAnimationListener(listener);
            page.getContentView().startAnimation(anim);
        }

        /**
         * True when at least one page is stacked above the home view.
         */
        private boolean isStackView() {
            return (getTopPage() != null) && (getPageCount() > 0);
        }
    }

    /**
     * Holders in stacking order: index 0 is the lowest page above the home view, and the last
     * entry is the top page.
     */
    private final ArrayList<PageHolder> mHolderList = new ArrayList<PageHolder>();
    private View mHomeView = null;
    /**
     * Drives the single BackGesture from the FrameLayout's intercept and touch callbacks.
     */
    private final ViewGestureDetector mDetector;
    private final FrameLayout mContentView;
    /**
     * Visibility given to the view that a push covers; GONE by default, so covered pages are not
     * laid out or drawn.
     */
    private int mDeactiveVisibility = View.GONE;
    /**
     * At or below this page count, doBack, onRequestDetach and the gesture leave the stack
     * unchanged.
     */
    private int mMinPageCount = 0;
    /**
     * True only while a forward drag settle calls doBack. It lets doBack detach even though an
     * animation is attached to the top view, and onBack and bringPageHolderToTopSmoothly read it
     * while it is set.
     */
    private boolean mGestureBack = false;

    public PagesController(ManagedContextBase context) {
        super(context);

        // 拖动返回手势
        final BackGesture mGesture = new BackGesture();

        // The FrameLayout intercepts once the gesture holds detection, that is once a rightward
        // drag has begun, and from then on it receives the events in onTouchEvent.
        mDetector = new ViewGestureDetector();
        mDetector.pushGesture(mGesture);
        mContentView = new FrameLayout(getContext()) {
            @Override
            public boolean onInterceptTouchEvent(MotionEvent ev) {
                // A stack whose top page can be dragged back keeps the drag from the stacks it
                // lies in, so one drag closes only the innermost top page.
                if (ev.getActionMasked() == MotionEvent.ACTION_DOWN && getParent() != null
                        && getPageCount() > mMinPageCount && canDragBack(getTopPageHolder()))
                    getParent().requestDisallowInterceptTouchEvent(true);
                mDetector.onIntercept(this, ev);
                // Returning the hold state steals the rest of the sequence from child views only
                // after a drag has actually started.
                return mGesture.holdDetecting();
            }

            @Override
            public boolean onTouchEvent(MotionEvent event) {
                return mDetector.onTouch(this, event);
            }
        };
        setContentView(mContentView);
    }

    /**
     * 设置不能通过返回移除的最少页面数量。
     */
    public final void setMinPageCount(int count) {
        mMinPageCount = count;
    }

    /**
     * 设置是否允许手势操作。
     */
    public final void setGestureEnabled(boolean enabled) {
        mDetector.setIsEnabled(enabled);
    }

    /**
     * 返回主页面。
     */
    public final View getHomeView() {
        return mHomeView;
    }

    /**
     * 设置主页面。
     */
    public final void setHomeView(View view) {
        // The home view goes in at index 0, so pushed pages added after it are drawn above it. A
        // previous home view is removed first, and null just clears it.
        if (mHomeView != null) {
            mContentView.removeView(mHomeView);
            mHomeView = null;
        }
        if (view != null) {
            mHomeView = view;
            mContentView.addView(mHomeView, 0, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
            ));
        }
    }

    /**
     * 设置主页面。
     */
    public final void setHomeView(int resourceId) {
        // Resource id 0 clears the home view. Otherwise the layout is inflated without a parent
        // and gets MATCH_PARENT params when added.
        if (resourceId == 0) {
            setHomeView(null);
        } else {
            LayoutInflater in = LayoutInflater.from(getContext());
            setHomeView(in.inflate(resourceId, null));
        }
    }

    /**
     * 获取最顶层的页面。
     */
    public final Controller getTopPage() {
        if (getPageCount() < 1)
            return null;

        return getPage(getPageCount() - 1);
    }

    /**
     * 获取指定位置的页面。
     */
    public final Controller getPage(int index) {
        // Out-of-range indexes return null instead of throwing.
        if (index < 0 || index >= getPageCount())
            return null;
        return mHolderList.get(index).getPage();
    }

    /**
     * 获取前一个页面。
     */
    public final Controller getPrevPage(Controller page) {
        // Unknown pages (index -1) and the bottom page (index 0) both give null.
        int index = getPageIndex(page);
        if (index < 1)
            return null;
        return mHolderList.get(index - 1).getPage();
    }

    /**
     * 获取下一个页面。
     */
    public final Controller getNextPage(Controller page) {
        int index = getPageIndex(page);
        // Gives null for unknown pages and for the top page.
        if (index < 0 || index >= getPageCount() - 1)
            return null;
        return mHolderList.get(index + 1).getPage();
    }

    /**
     * 获取指定页面的位置。
     */
    public final int getPageIndex(Controller page) {
        // Matches with containsDirectly on each holder, so the page Controller rather than its
        // holder is looked up; returns -1 when none matches.
        for (int i = 0; i < mHolderList.size(); i++) {
            if (mHolderList.get(i).containsDirectly(page))
                return i;
        }
        return -1;
    }

    /**
     * 获取已显示的页面总数。
     */
    public final int getPageCount() {
        return mHolderList.size();
    }

    /**
     * 获取下层页面非激活时的显示状态。
     */
    public final int getDeactiveVisibility() {
        return mDeactiveVisibility;
    }

    /**
     * 设置下层页面非激活时的显示状态。
     */
    public final void setDeactiveVisibility(int visibility) {
        mDeactiveVisibility = visibility;
    }

    /**
     * 将指定页面放置到最前端。<br />
     * <br />
     * 若该页面已存在，则不做任何事情。
     */
    public boolean pushPage(Controller page) {
        // Returns false without changes when the page is already held. Without an animation, the
        // holder is activated in a posted task, not before this method returns.
        if (getPageHolder(page) != null)
            return false;

        PageHolder holder = new PageHolder(getContext(), page);
        pushPageHolderSmoothly(holder, null, 0, null);
        return true;
    }

    /**
     * 将指定页面放置到最前端。<br />
     * <br />
     * 该动作使用 {@link AnimationType#IN} 动画平滑过渡；若该页面已存在，则不做任何事情。
     */
    public boolean pushPageSmoothly(Controller page, Runnable finishRunnable) {
        if (getPageHolder(page) != null)
            return false;

        PageHolder holder = new PageHolder(getContext(), page);
        // newPageAnimation returns null unless overridden, and in that case this push is as
        // immediate as pushPage.
        final Animation animation = newPageAnimation(AnimationType.IN, holder);
        pushPageHolderSmoothly(holder, animation, UiUtils.getScaledDuration(1), finishRunnable);
        return true;
    }

    /**
     * 将指定页面带到最前端。<br />
     * <br />
     * 该页面必须在现有的页面堆栈中已存在。<br />
     * <br />
     * 该动作为平滑过渡，若该页面不存在或已位于最前端，则什么也不做。
     */
    public boolean bringPageToTopSmoothly(Controller page, Runnable finishRunnable) {
        // Returns false when the page is already on top or is not in the stack; otherwise every
        // page above it is removed.
        if (getTopPage() == page)
            return false;

        PageHolder holder = getPageHolder(page);
        if (holder == null)
            return false;
        bringPageHolderToTopSmoothly(holder, UiUtils.getScaledDuration(1), finishRunnable);
        return true;
    }

    /**
     * 将页面堆栈清空。<br />
     * <br />
     * 如果当前已经处在主页面，则不做任何事。<br />
     * <br />
     * 该动作不执行动画。
     */
    public boolean clearPages() {
        if (getTopPage() == null)
            return false;
        // A null target removes every holder, and a duration of 0 skips animations.
        bringPageHolderToTopSmoothly(null, 0, null);
        return true;
    }

    /**
     * 将主页面带到最前端。<br />
     * <br />
     * 如果主页面已经在最前端，则不做任何事情。<br />
     * <br />
     * 该动作不执行动画。
     */
    public boolean bringHomeToTop() {
        if (getTopPage() == null)
            return false;
        // Same operation as clearPages: a null target removes all pages and reveals the home view.
        bringPageHolderToTopSmoothly(null, 0, null);
        return true;
    }

    /**
     * 将主页面带到最前端。<br >
     * <br />
     * 该动作将平滑执行动画，并在之后执行一个操作；如果主页面已经在最前端，则直接执行该操作。
     */
    public boolean bringHomeToTopSmoothly(Runnable finishRunnable) {
        // With no pages, the finish action still runs, synchronously, so callers get their
        // continuation either way.
        if (getTopPage() == null) {
            if (finishRunnable != null)
                finishRunnable.run();
            return false;
        }
        bringPageHolderToTopSmoothly(null, UiUtils.getScaledDuration(1), finishRunnable);
        return true;
    }

    @Override
    protected boolean onBack() {
        // 如果对话框存在的话，拦截回返
        if (super.onBack())
            return true;

        // While a drag-back pops its page, a back is consumed here without calling doBack.
        if (mGestureBack) {
            return true;
        }

        // 否则看页面是否允许回返
        return doBack();
    }

    @Override
    protected boolean onRequestDetach(Controller controller) {
        // A holder asking to close itself is popped down to its predecessor. In a stack [A, B, C],
        // B detaching removes C and B and activates A. A bottom holder has no predecessor, so all
        // pages go and the home view shows. At or below the minimum count, the request goes to the
        // superclass.
        if (controller instanceof PageHolder) {
            if (getPageCount() <= mMinPageCount) {
                return super.onRequestDetach(controller);
            }

            PageHolder page = (PageHolder) controller;

            // 页面请求关闭自身时，将其前一个页面带到最前端
            bringPageHolderToTopSmoothly(getPrevPageHolder(page),
                    UiUtils.getScaledDuration(1), null);
            return true;
        }

        return super.onRequestDetach(controller);
    }

    /**
     * 拦截回返。
     */
    public void interceptBack() {
        // Runs the same back handling as onBack, without checking popups first, and ignores the
        // result.
        doBack();
    }

    private boolean doBack() {
        // Back is consumed (true) whenever a top page exists, even when its detach is skipped
        // because an animation is still running on its view. It returns false only at or below the
        // minimum count or with no pages.
        if (getPageCount() <= mMinPageCount)
            return false;

        PageHolder page = getTopPageHolder();
        if (page != null) {
            View topView = page.getContentView();

            if (mGestureBack ||
                    topView.getAnimation() == null || topView.getAnimation().hasEnded())
                page.requestDetach();
            return true;
        } else {
            return false;
        }
    }

    /**
     * 当页面被添加后被触发的回调。
     */
    protected void onPageHolderPushed(int pageCount) {
    }

    /**
     * 当页面被移除后被触发的回调。
     */
    protected void onPageHolderRemoved(int pageCount) {
    }

    /**
     * 该 Controller 是否允许被拖动。<br />
     * <br />
     * 默认行为是顶层页面存在时允许拖动。
     */
    protected boolean canDragBack(PageHolder page) {
        // instanceof is false for null, so this acts as a null check: any existing top holder can
        // be dragged back.
        return page instanceof PageHolder;
    }

    /**
     * 将页面压入页面堆栈的最顶层。<br />
     * <br />
     * 该动作可能执行动画。
     */
    protected final void pushPageHolderSmoothly(PageHolder holder, Animation inAnimation, int duration,
                                                Runnable finishRunnable) {
        final View downView;
        // The covered view is the current top holder's view, or the home view when the stack is
        // empty. It is hidden from accessibility so only the new top page is exposed.
        final PageHolder downHolder = getTopPageHolder();
        if (downHolder == null) {
            downView = mHomeView;
        } else {
            downView = downHolder.getContentView();
        }
        if (downView != null)
            ViewCompat.setImportantForAccessibility(downView, ViewCompat.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);

        final View contentView = holder.getContentView();
        // A content view without layout params is stretched to fill the container; one that has
        // params keeps them.
        if (contentView.getLayoutParams() == null) {
            mContentView.addView(contentView, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
            ));
        } else {
            mContentView.addView(contentView);
        }
        // The holder joins the list and the sub-controllers before its animation, so
        // getTopPageHolder already returns it while it animates in.
        mHolderList.add(holder);
        addSubController(holder);

        final PageHolder inHolder = holder;
        // Activation of the new holder, deactivation of the covered one and the push callback all
        // wait for the in-animation to end, or for a posted task when there is no animation.
        Runnable inFinish = new Runnable() {
            public void run() {
                activate(inHolder);
                if (downHolder != null)
                    deactivate(downHolder);
                onPageHolderPushed(mHolderList.size());
                if (finishRunnable != null)
                    finishRunnable.run();
            }
        };
        contentView.setVisibility(View.VISIBLE);
        applyAnimation(contentView, inAnimation, duration, inFinish);

        if (downView != null) {
            // The covered view takes the deactive visibility at once, before its own animation
            // runs.
            downView.setVisibility(mDeactiveVisibility);

            // The covered view gets a DOWN animation only when the pushed view was given one; the
            // parameter variable is reused to hold it.
            if (inAnimation != null) {
                if (downView == mHomeView)
                    inAnimation = newHomeAnimation(AnimationType.DOWN);
                else
                    inAnimation = newPageAnimation(AnimationType.DOWN, downHolder);
            }
            applyAnimation(downView, inAnimation, duration, null);
        }
    }

    /**
     * 移除指定页面之上的所有页面，使其位于最前端；为空时回到主页面。<br />
     * <br />
     * 该动作可能执行动画。
     */
    protected final void bringPageHolderToTopSmoothly(
            final PageHolder holder, final int duration, final Runnable finishRunnable
    ) {
        // Walks from the top down and gathers every holder above the target; a null target, or one
        // not in the stack, gathers all of them. For [A, B, C] with target A the list is [C, B];
        // with target C it is empty and nothing happens.
        final ArrayList<PageHolder> outHolderList = new ArrayList<PageHolder>(mHolderList.size());

        for (int i = mHolderList.size() - 1; i >= 0; i--) {
            PageHolder t = mHolderList.get(i);
            if (t == holder)
                break;
            outHolderList.add(t);
        }
        if (outHolderList.size() < 1)
            return;

        PageHolder downHolder = outHolderList.get(0);
        View downView = downHolder.getContentView();
        // The revealed view is the target's view or, for a null target, the home view; it becomes
        // visible to accessibility again.
        View upView = (holder == null ? mHomeView : holder.getContentView());
        if (upView != null)
            ViewCompat.setImportantForAccessibility(upView, ViewCompat.IMPORTANT_FOR_ACCESSIBILITY_AUTO);

        // Runs once, after the top holder's animation or in a posted task. It activates the
        // target, removes the gathered holders top first, then reports the remaining count.
        Runnable downFinish = new Runnable() {
            @Override
            public void run() {
                if (holder != null)
                    activate(holder);
                for (int i = 0; i < outHolderList.size(); i++) {
                    PageHolder t = outHolderList.get(i);
                    removeHolder(t);
                }
                onPageHolderRemoved(mHolderList.size());
                if (finishRunnable != null)
                    finishRunnable.run();
            }
        };

        // Animations are skipped for a zero duration and while a drag-back pops the page, because
        // the settle has already moved the page to the page width.
        boolean supportAnimation = (duration > 0) && !mGestureBack;

        boolean animated = false;
        AnimationType animationType = AnimationType.OUT;
        // Each gathered holder may animate out, but only the first (top) one carries downFinish.
        // If the top one has no animation, downFinish is posted instead, whatever the others do.
        for (int i = 0; i < outHolderList.size(); i++) {
            PageHolder t = outHolderList.get(i);
            Runnable animationFinishRunnable = null;
            Animation a = null;
            if (supportAnimation)
                a = newPageAnimation(animationType, t);
            if (a != null) {
                if (i == 0)
                    animationFinishRunnable = downFinish;
                applyAnimation(t.getContentView(), a, duration, animationFinishRunnable);
                animated = true;
            } else {
                if (i == 0) {
                    MainThread.runLater(downFinish);
                }
            }
        }
        Animation animation = null;
        if (upView != null) {
            upView.setVisibility(View.VISIBLE);
            // The revealed view gets an UP animation only if at least one outgoing holder
            // animated; otherwise it is shown without motion.
            if (animated) {
                if (upView == mHomeView)
                    animation = newHomeAnimation(AnimationType.UP);
                else
                    animation = newPageAnimation(AnimationType.UP, holder);
            }

            applyAnimation(upView, animation, duration, null);
        }
    }

    protected final void applyAnimation(
            View view, Animation animation, int duration, Runnable onEnd) {
        // With no animation or a non-positive duration, onEnd is posted to the main thread instead
        // of being run inline, so callers see the same ordering either way. The given duration
        // overrides any the animation already had, and its listener is replaced.
        if ((animation == null) || (duration <= 0)) {
            MainThread.runLater(onEnd);
            return;
        }

        final Runnable endRunnable = onEnd;
        animation.setDuration(duration);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                MainThread.runLater(endRunnable);
            }
        });

        view.startAnimation(animation);
    }

    /**
     * 从页面组中删除指定页面。
     */
    protected final void removeHolder(PageHolder upHolder) {
        // Does not fire onPageHolderRemoved; bringPageHolderToTopSmoothly reports once, after
        // removing all gathered holders.
        deactivate(upHolder);
        mContentView.removeView(upHolder.getContentView());
        removeSubController(upHolder);
        mHolderList.remove(upHolder);
    }

    /**
     * 返回最顶层的页面。
     */
    protected final PageHolder getTopPageHolder() {
        if (mHolderList.size() < 1)
            return null;
        return mHolderList.get(mHolderList.size() - 1);
    }

    /**
     * 返回之前的页面。
     */
    protected final PageHolder getPrevPageHolder(PageHolder page) {
        // Looks the holder up with indexOf; an unknown holder (-1) and the bottom holder (0) both
        // give null.
        int index = getPageHolderIndex(page);
        if (index < 1)
            return null;
        return mHolderList.get(index - 1);
    }

    /**
     * 返回之后的页面。
     */
    protected final PageHolder getNextPageHolder(PageHolder page) {
        int index = getPageHolderIndex(page);
        if (index < 0 || index >= getPageCount() - 1)
            return null;
        return mHolderList.get(index + 1);
    }

    /**
     * 返回特定页面的位置。
     */
    protected final int getPageHolderIndex(PageHolder page) {
        return mHolderList.indexOf(page);
    }

    /**
     * 返回特定位置的页面。
     */
    protected final PageHolder getPageHolder(int index) {
        if (index < 0 || index >= mHolderList.size())
            return null;
        return mHolderList.get(index);
    }

    /**
     * 返回包含特定的 Page 的 PageHolder。<br />
     * <br />
     * 该方法会搜索所有的 PageHolder，返回一个包含该页面的。
     */
    protected final PageHolder getPageHolder(Controller page) {
        // Returns the first holder whose containsDirectly matches; pushPage relies on this to
        // reject a page that is already in the stack.
        for (PageHolder holder : mHolderList) {
            if (holder.containsDirectly(page))
                return holder;
        }
        return null;
    }

    /**
     * 动画类型。
     */
    public enum AnimationType {
        /**
         * 进入动画。
         */
        IN,

        /**
         * 退出动画。
         */
        OUT,

        /**
         * 被重新显露的下层视图的动画。
         */
        UP,

        /**
         * 被覆盖的下层视图的动画。
         */
        DOWN,
    }

    /**
     * 生成主页面的动画。
     */
    protected Animation newHomeAnimation(AnimationType type) {
        // Returns null, so the home view never animates unless a subclass overrides this.
        return null;
    }

    /**
     * 生成页面的动画。
     */
    protected Animation newPageAnimation(AnimationType type, PageHolder page) {
        // Returns null by default; with a null animation, pushes and pops complete through posted
        // tasks without motion.
        return null;
    }

    /**
     * 页面被拖动时的回调，参数为拖动距离占页面宽度的比例。
     */
    protected void onDrag(PageHolder page, float dragPercentage) {
    }

    /**
     * 包装一个页面 Controller 的容器。<br />
     * <br />
     * 使用页面的 ContentView 作为自身的 ContentView，并在激活时激活该页面。
     */
    public class PageHolder extends Controller {
        /**
         * The wrapped page. The holder uses the page's content view as its own, so adding or
         * removing the holder's view moves the page's view.
         */
        private final Controller mPage;

        public PageHolder(ManagedContextBase context, Controller page) {
            super(context);

            mPage = page;
            setContentView(mPage.getContentView());
            addSubController(mPage);
        }

        /**
         * 返回构造时传入的页面。
         */
        public final Controller getPage() {
            return mPage;
        }

        /**
         * 返回 {@link #getPage()} 所返回页面的 ContentView.
         */
        public final View getPageView() {
            return mPage.getContentView();
        }

        @Override
        protected void onActive(boolean first) {
            // The page is activated only on the holder's first activation; later activations of
            // the holder do not activate it again.
            if (first) {
                activate(mPage);
            }
        }
    }
}
