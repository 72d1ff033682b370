/*
 * Runs a full-screen, frame-by-frame comic viewer on top of the paged reading view. A double
 * gesture on a comic frame in a page (EnterShowGesture) calls startShow with that frame's thread
 * index. startShow switches reading mode, waits for the pages to go idle, grows the frame out of
 * its bounds on the page, and then hides the pages. While the show is visible, WatchShowGesture
 * turns pinch, drag, fling and taps into zoom, pan and previous/next frame moves, and its end
 * gesture calls endShow, which pages back to the showing frame and shrinks into its page bounds.
 * mShowingFrameIndex is the state that every navigation path updates before notifying listeners.
 */
package com.evlerio.reader.ui.reading;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.evlerio.core.app.Controller;
import com.evlerio.core.app.ManagedActivity;
import com.evlerio.core.app.ManagedContextBase;
import com.evlerio.core.ui.ClickGesture;
import com.evlerio.core.ui.FlingGesture;
import com.evlerio.core.ui.ScaleGesture;
import com.evlerio.core.ui.TransformView;
import com.evlerio.core.ui.TranslateGesture;
import com.evlerio.core.ui.ViewGesture;
import com.evlerio.core.ui.ViewGestureDetector;
import com.evlerio.reader.DkApp;
import com.evlerio.reader.domain.document.ComicFrame;
import com.evlerio.reader.domain.document.ComicThread;
import com.evlerio.reader.domain.document.PageDrawable;
import com.evlerio.reader.domain.document.PointAnchor;
import com.evlerio.reader.ui.general.PagesView;
import com.evlerio.reader.ui.general.ReaderUi;
import com.evlerio.reader.ui.welcome.DkTipManager;
import com.evlerio.reader.ui.welcome.UserInputFeature;
import com.evlerio.readercore.R;

import java.util.LinkedList;

/**
 * The rotation listener is registered in onAttachToStub and removed in onDetachFromStub, so
 * rotation changes reach this controller only while it is attached.
 */
class ComicShowController extends Controller implements SlideShowContext, ManagedActivity.OnScreenRotationChangedListener {
    /**
     * This value is in dp; doRestart converts it to pixels with dip2px before handing it to the
     * fling detector.
     */
    private static final int MIN_FLING_VELOCITY = 30;
    private final ReadingFeature mReadingFeature;
    private final PagesView mPagesView;
    private final TransformView mContentView;
    private final SlideShowView mComicShowView;
    private final SlideFilm mSlideFilm;
    /**
     * Listeners are called in insertion order, and addLast does no duplicate check, so a listener
     * added twice is notified twice.
     */
    private final LinkedList<SlideShowListener> mSlideShowListenerList = new LinkedList<>();
    /**
     * This is the index in the comic thread, not on the page. It stays -1 until the first
     * startShow.
     */
    private int mShowingFrameIndex = -1;
    /**
     * This is the one-step forward target for frameForward, and -1 means none. It is set only by
     * frameBack and cleared by rememberShowingFrame and frameForward.
     */
    private int mFrameForwardIndex = -1;
    /**
     * This is the one-step back target for frameBack, and -1 means none. It is set by
     * rememberShowingFrame and frameForward and cleared by frameBack.
     */
    private int mFrameBackIndex = -1;

    public ComicShowController(ManagedContextBase context, ReadingFeature readingFeature, ReadingView readingView) {
        super(context);
        mReadingFeature = readingFeature;
        // The page view is captured once. startShow hides it after its animation ends, and endShow
        // shows it again before its animation starts.
        mPagesView = readingView.getShowingPagesView();
        mContentView = new TransformView(getContext());
        mComicShowView = new SlideShowView(getContext(), null);
        // The enabled flag acts as the in-progress guard: startShow returns early while it is set
        // and endShow returns early while it is clear.
        mComicShowView.setEnabled(false);
        mContentView.addView(mComicShowView, new TransformView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));

        // isShowing reads this visibility, so the controller starts in the not-showing state.
        mContentView.setVisibility(View.INVISIBLE);
        this.setContentView(mContentView);

        // The adapter reads through comicThread() on every call instead of caching. Each getFrame
        // wrapper resolves its frame by index only when the show view asks for size or a bitmap.
        mSlideFilm = new SlideFilm() {
            @Override
            public int getFrameCount() {
                return comicThread().getFrameCount();
            }

            @Override
            public SlideFrame getFrame(final int index) {
                return new SlideFrame() {
                    @Override
                    public int getWidth() {
                        return comicThread().getFrame(index).getWidth();
                    }

                    @Override
                    public int getHeight() {
                        return comicThread().getFrame(index).getHeight();
                    }

                    @Override
                    public Bitmap renderFrameBitmap(int width, int height) {
                        return comicThread().getFrame(index).renderFrameBitmap(width, height);
                    }
                };
            }
        };

        // EnterShowGesture goes onto the reading feature's gesture stack so it sees touches on the
        // pages. WatchShowGesture is attached only to the show view, which receives touches only
        // once the show is visible.
        mReadingFeature.pushReadingGesture(new EnterShowGesture());
        ViewGestureDetector gestureDetector = new ViewGestureDetector();
        gestureDetector.pushGesture(new WatchShowGesture());
        gestureDetector.attach(mComicShowView);
    }

    @Override
    public void onScreenRotationChanged(int currentScreenRotation) {
        // Rotation is applied only on non-HD builds and only while the show is visible. endShow's
        // completion resets the rotation to 0 so the next show starts unrotated.
        if (!DkApp.get().forHd() && isShowing()) {
            TransformView.LayoutTransform transform = mContentView.getChildLayoutTransform(mComicShowView);
            transform.setRotationZ(currentScreenRotation);
            mContentView.setChildLayoutTransform(mComicShowView, transform);
        }
    }

    @Override
    public void startShow() {
        // The page must be ready before its anchor is read. findFirstFrame gives the first frame
        // at the page start; a negative result falls back to the last frame, so with 40 frames the
        // show starts at index 39.
        PageDrawable currentPage = mReadingFeature.getCurrentPageDrawable();
        currentPage.waitForReady();
        int startFrameIndex = mReadingFeature.getDocument().getComicThread().findFirstFrame(currentPage.getPageAnchor().getStartAnchor());
        if (startFrameIndex < 0) {
            startFrameIndex = mReadingFeature.getDocument().getComicThread().getFrameCount() - 1;
        }
        startShow(startFrameIndex);
    }

    @Override
    public void startShow(int fromIndex) {
        // A document without a comic thread does nothing here. The enabled check makes a second
        // call during a running show a no-op.
        if (comicThread() == null)
            return;
        if (mComicShowView.isEnabled()) {
            return;
        }

        // The mode change comes before any state is set; endShow's completion makes the change
        // with the arguments swapped.
        mReadingFeature.changeReadingMode(2, 0);
        mShowingFrameIndex = fromIndex;

        mContentView.setVisibility(View.VISIBLE);
        mComicShowView.setEnabled(true);

        final ComicFrame frame = comicThread().getFrame(fromIndex);
        if (frame == null)
            return;

        // Interaction stays locked until the start animation's completion runnable unlocks it.
        mReadingFeature.lockInteraction();

        // The work is deferred until all pages are idle, so gotoPage and the bounds read see a
        // settled layout.
        mReadingFeature.runOnAllPagesIdle(new Runnable() {
            @Override
            public void run() {
                PageDrawable currentPageDrawable = mReadingFeature.getCurrentPageDrawable();
                currentPageDrawable.waitForReady();
                // If the current page doesn't hold the frame's anchor, the reader jumps to it and
                // the page drawable is fetched again, because the old one belongs to the previous
                // page.
                if (!currentPageDrawable.getPageAnchor().contains(frame.getFrameAnchor())) {
                    mReadingFeature.gotoPage(frame.getFrameAnchor());
                    currentPageDrawable = mReadingFeature.getCurrentPageDrawable();
                }
                // getComicFrameBounds takes a page-local index, which is the thread index minus
                // the thread index of the page's first frame. For example, if a page starts at
                // thread frame 12 and the show starts at 14, local index 2 is used.
                final Rect startFrameBounds = currentPageDrawable.getComicFrameBounds(fromIndex - currentPageDrawable.getComicFrameIndexInThread(0));

                // The pages stay visible until the grow animation finishes; only then is
                // interaction unlocked and the pages hidden.
                mComicShowView.startShow(mSlideFilm.getFrame(fromIndex), startFrameBounds, new Runnable() {
                    @Override
                    public void run() {
                        mReadingFeature.unlockInteraction();
                        mPagesView.hide();
                    }
                });
            }
        });
    }

    @Override
    public void endShow() {
        // Clearing the flag right away makes a repeated end request a no-op. isShowing stays true
        // until the shrink animation completes, because visibility changes only in the completion
        // runnable.
        if (!mComicShowView.isEnabled()) {
            return;
        }
        mComicShowView.setEnabled(false);

        ComicFrame frame = comicThread().getFrame(mShowingFrameIndex);
        // The page is turned to the frame shown now, which can differ from the start frame after
        // navigating.
        mReadingFeature.gotoPage(frame.getFrameAnchor());
        mReadingFeature.runOnAllPagesIdle(new Runnable() {
            @Override
            public void run() {
                PageDrawable page = mReadingFeature.getCurrentPageDrawable();
                // This is the same thread-to-page-local index conversion that startShow uses.
                int index = mShowingFrameIndex - page.getComicFrameIndexInThread(0);

                // The pages are shown before the shrink animation, so the frame lands on a visible
                // page.
                mPagesView.show();

                mComicShowView.endShow(page.getComicFrameBounds(index), new Runnable() {
                    @Override
                    public void run() {
                        mContentView.setVisibility(View.INVISIBLE);
                        mReadingFeature.changeReadingMode(0, 2);
                        // Reset the rotation of the show view.
                        mContentView.setChildLayoutTransform(mComicShowView, new TransformView.LayoutTransform(0.0f));
                    }
                });
            }
        });
    }

    @Override
    public int getFrameCount() {
        return comicThread().getFrameCount();
    }

    @Override
    public int getShowingFrameIndex() {
        return mShowingFrameIndex;
    }

    @Override
    public PointAnchor getShowingFrameAnchor() {
        return getFrameAnchor(getShowingFrameIndex());
    }

    @Override
    public boolean isShowing() {
        // The result is based on visibility, not the enabled flag. It is true from startShow until
        // endShow's animation completes.
        return mContentView.getVisibility() == View.VISIBLE;
    }

    @Override
    public void showPrevFrame() {
        // The switch is immediate when the effect is SIMPLE and animated otherwise;
        // showNextFrame() and showFrame(int) choose the same way.
        showPrevFrame(mReadingFeature.getSlideShowEffect() == SlideShowEffect.SIMPLE);
    }

    @Override
    public void showPrevFrame(boolean immediate) {
        // Stepping stops at frame 0 and does not wrap.
        if (mShowingFrameIndex - 1 < 0) {
            return;
        }

        int oldIndex = mShowingFrameIndex;
        mShowingFrameIndex = oldIndex - 1;
        // The index is updated before the switch starts, and listeners receive the old and new
        // thread indices afterwards.
        mComicShowView.switchFrame(mSlideFilm.getFrame(mShowingFrameIndex), immediate, null);
        notifyShowingFrameChanged(oldIndex, mShowingFrameIndex);
    }

    @Override
    public void showNextFrame() {
        showNextFrame(mReadingFeature.getSlideShowEffect() == SlideShowEffect.SIMPLE);
    }

    @Override
    public void showNextFrame(boolean immediate) {
        // Stepping stops at the last frame and does not wrap.
        if (mShowingFrameIndex + 1 >= getFrameCount()) {
            return;
        }

        int oldIndex = mShowingFrameIndex;
        mShowingFrameIndex = mShowingFrameIndex + 1;
        mComicShowView.switchFrame(mSlideFilm.getFrame(mShowingFrameIndex), immediate, null);
        notifyShowingFrameChanged(oldIndex, mShowingFrameIndex);
    }

    @Override
    public void showFrame(int frameIndex) {
        showFrame(frameIndex, mReadingFeature.getSlideShowEffect() == SlideShowEffect.SIMPLE);
    }

    @Override
    public void showFrame(PointAnchor frameAnchor, boolean immediate) {
        // An anchor with no frame at or after it maps to the last frame, as in startShow().
        int frameIndex = mReadingFeature.getDocument().getComicThread().findFirstFrame(frameAnchor);
        if (frameIndex < 0) {
            frameIndex = mReadingFeature.getDocument().getComicThread().getFrameCount() - 1;
        }
        showFrame(frameIndex, immediate);
    }

    @Override
    public void showFrame(int frameIndex, boolean immediate) {
        // An out-of-range index is ignored silently. If frameIndex equals the current index, the
        // frame is still switched and listeners are still notified.
        if (frameIndex < 0 || frameIndex >= getFrameCount())
            return;

        int oldIndex = mShowingFrameIndex;
        mShowingFrameIndex = frameIndex;
        mComicShowView.switchFrame(mSlideFilm.getFrame(mShowingFrameIndex), immediate, null);
        notifyShowingFrameChanged(oldIndex, mShowingFrameIndex);
    }

    @Override
    public PointAnchor getFrameAnchor(int frameIndex) {
        return comicThread().getFrame(frameIndex).getFrameAnchor();
    }

    @Override
    public boolean canFrameForward() {
        // A forward step needs a recorded target that isn't the frame already on screen.
        return mFrameForwardIndex != -1 && mFrameForwardIndex != mShowingFrameIndex;
    }

    @Override
    public boolean canFrameBack() {
        // The same rule applies to the back target.
        return mFrameBackIndex != -1 && mFrameBackIndex != mShowingFrameIndex;
    }

    @Override
    public void rememberShowingFrame() {
        // The current frame becomes the back target, and any forward target is dropped.
        mFrameBackIndex = mShowingFrameIndex;
        mFrameForwardIndex = -1;
    }

    @Override
    public void frameForward() {
        if (!canFrameForward())
            return;

        int index = mShowingFrameIndex;
        // The jump is animated (immediate false), and then the frame just left becomes the back
        // target. For example, showing 5 with forward 9 ends up showing 9, with back 5 and forward
        // -1.
        showFrame(mFrameForwardIndex, false);
        mFrameForwardIndex = -1;
        mFrameBackIndex = index;
    }

    @Override
    public void frameBack() {
        if (!canFrameBack())
            return;

        int index = mShowingFrameIndex;
        // For example, after rememberShowingFrame at 3 and navigation to 8, frameBack shows 3 and
        // sets forward to 8 and back to -1; frameForward then returns to 8.
        showFrame(mFrameBackIndex, false);
        mFrameBackIndex = -1;
        mFrameForwardIndex = index;
    }

    @Override
    public boolean isFrameSwitching() {
        return mComicShowView.isFrameSwitching();
    }

    @Override
    public boolean reachesFirstFrame() {
        return mShowingFrameIndex == 0;
    }

    @Override
    public boolean reachesLastFrame() {
        // With zero frames this compares against -1.
        return mShowingFrameIndex == getFrameCount() - 1;
    }

    @Override
    public void addSlideShowListener(SlideShowListener listener) {
        mSlideShowListenerList.addLast(listener);
    }

    @Override
    public void removeSlideShowListener(SlideShowListener listener) {
        mSlideShowListenerList.remove(listener);
    }

    @Override
    protected void onAttachToStub() {
        // The activity is cast to ManagedActivity to reach the rotation listener registry.
        super.onAttachToStub();
        ((ManagedActivity) getActivity()).addOnScreenRotationChangedListener(this);
    }

    @Override
    protected void onDetachFromStub() {
        super.onDetachFromStub();
        ((ManagedActivity) getActivity()).removeOnScreenRotationChangedListener(this);
    }

    @Override
    protected boolean onBack() {
        if (isShowing()) {
            // Back while showing is handed to the reader context's goHome instead of calling
            // endShow, and true consumes the key.
            mReadingFeature.getReaderContext().goHome(null);
            return true;
        }
        return false;
    }

    private void notifyShowingFrameChanged(int oldIndex, int newIndex) {
        // Listeners run synchronously on the caller's thread, in list order.
        for (SlideShowListener listener : mSlideShowListenerList) {
            listener.onShowingFrameChanged(oldIndex, newIndex);
        }
    }

    private boolean canShowForward() {
        // At the last frame this prompts the user and returns false. Only tap navigation uses it;
        // flings call showNextFrame directly and hit its silent bound.
        if (reachesLastFrame()) {
            mReadingFeature.getReaderContext().prompt(getString(R.string.reading__shared__reach_last_page));
            return false;
        }
        return true;
    }

    private boolean canShowBackward() {
        if (reachesFirstFrame()) {
            mReadingFeature.getReaderContext().prompt(getString(R.string.reading__shared__reach_first_page));
            return false;
        }
        return true;
    }

    /**
     * The thread is looked up on every call and may be null, which startShow checks for.
     */
    private ComicThread comicThread() {
        return mReadingFeature.getDocument().getComicThread();
    }

    @SuppressWarnings({"UnusedDeclaration"})
    public static class NullSlideShowContext implements SlideShowContext {
        @Override
        public int getFrameCount() {
            return 0;
        }

        @Override
        public int getShowingFrameIndex() {
            return 0;
        }

        @Override
        public PointAnchor getShowingFrameAnchor() {
            return null;
        }

        @Override
        public boolean isShowing() {
            return false;
        }

        @Override
        public void startShow() {

        }

        @Override
        public void startShow(int fromIndex) {

        }

        @Override
        public void endShow() {

        }

        @Override
        public void showPrevFrame() {

        }

        @Override
        public void showPrevFrame(boolean immediate) {

        }

        @Override
        public void showNextFrame() {

        }

        @Override
        public void showNextFrame(boolean immediate) {

        }

        @Override
        public boolean isFrameSwitching() {
            return false;
        }

        @Override
        public boolean reachesFirstFrame() {
            return false;
        }

        @Override
        public boolean reachesLastFrame() {
            return false;
        }

        @Override
        public void showFrame(int frameIndex) {

        }

        @Override
        public void showFrame(PointAnchor frameAnchor, boolean immediate) {

        }

        @Override
        public void showFrame(int frameIndex, boolean immediate) {

        }

        @Override
        public PointAnchor getFrameAnchor(int frameIndex) {
            return null;
        }

        @Override
        public boolean canFrameForward() {
            return false;
        }

        @Override
        public boolean canFrameBack() {
            return false;
        }

        @Override
        public void rememberShowingFrame() {

        }

        @Override
        public void frameForward() {

        }

        @Override
        public void frameBack() {

        }

        @Override
        public void addSlideShowListener(SlideShowListener listener) {

        }

        @Override
        public void removeSlideShowListener(SlideShowListener listener) {

        }
    }

    public class EnterShowGesture extends ViewGesture {
        private final ClickGesture mStartShowGesture = new ClickGesture(2);
        /**
         * Holds the page view and page-local frame index hit on ACTION_DOWN; null means the touch
         * didn't start on a comic frame.
         */
        private Pair<DocPageView, Integer> mStartFrameIndex = null;

        @Override
        protected void doRestart(View view, boolean pageChanged) {
            // The inner click gesture is restarted after a page change or once it has stopped
            // detecting.
            mStartShowGesture.restart(view, pageChanged || !mStartShowGesture.keepDetecting());
        }

        @Override
        protected void doDetect(View view, MotionEvent event, boolean finalMove,
                                final GestureListener listener) {
            // While the show is visible, touches belong to WatchShowGesture.
            if (mReadingFeature.getSlideShowContext().isShowing()) {
                return;
            }
            if (!keepDetecting() || breakDetecting()) {
                return;
            }
            if (mStartShowGesture.keepDetecting()) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    // The hit test runs only on touch down; later events in the same sequence
                    // reuse the result.
                    mStartFrameIndex = mReadingFeature.hitTestComicFrame(new Point((int) event.getX(), (int) event.getY()));
                }
                // A sequence that didn't start on a frame stops this gesture for the rest of that
                // sequence.
                if (mStartFrameIndex == null) {
                    keepDetecting(false);
                    return;
                }
                delayTouchUp(true);
                mStartShowGesture.detect(view, event, finalMove, new ClickGesture.GestureListener() {
                    @Override
                    public void onTouchDown(View view, PointF startPoint) {

                    }

                    @Override
                    public void onClick(ViewGesture gesture, View view, PointF point, int pointerId) {
                        if (mStartFrameIndex != null) {
                            getContext().queryFeature(UserInputFeature.class).userInput(getContext(),
                                    DkTipManager.UserInput.READING_SHOW_CARTOON_GESTURE);
                            // The page-local hit index is turned into a thread index through the
                            // page drawable, after the input is reported to the tip system.
                            startShow(mStartFrameIndex.first.getPageDrawable().getComicFrameIndexInThread(mStartFrameIndex.second));
                            // Breaking and stopping keep later gestures from acting on the same
                            // touch sequence.
                            breakDetecting(true);
                            keepDetecting(false);
                        }
                    }

                    @Override
                    public void onTouchUp(View view, PointF endPoint) {

                    }

                    @Override
                    public void onTouchCancel(View view, PointF endPoint) {

                    }
                });
            }
        }
    }

    public class WatchShowGesture extends ViewGesture {
        private final ScaleGesture mScaleGesture = new ScaleGesture();
        private final FlingGesture mFlingGesture = new FlingGesture();
        private final TranslateGesture mTranslateGesture = new TranslateGesture();
        private final ClickGesture mSwitchingGesture = new ClickGesture(1);
        private final ClickGesture mEndShowGesture = new ClickGesture(2);
        /**
         * This is the central menu rectangle, recomputed on each restart; taps outside it
         * navigate.
         */
        private final Rect mMenuRegion = new Rect();
        /**
         * These per-sequence flags are reset in doRestart. mIsScaling blocks fling paging and
         * triggers a spring-back on lift.
         */
        private boolean mIsScaling = false;
        private boolean mIsDragging = false;

        @Override
        protected void doRestart(View view, boolean pageChanged) {
            mScaleGesture.restart(view, pageChanged || !mScaleGesture.keepDetecting());
            // The step and slop are set after restart on every sequence.
            mScaleGesture.setMinStep(0.01f);
            mScaleGesture.setScaleSlop(ReaderUi.getScaledPagingTouchSlop(view.getContext()));
            mFlingGesture.restart(view, pageChanged || !mFlingGesture.keepDetecting());
            mFlingGesture.setMinVelocity(dip2px(view, MIN_FLING_VELOCITY));
            mTranslateGesture.restart(view, pageChanged || !mTranslateGesture.keepDetecting());
            mTranslateGesture.setTranslateSlop(getScaledTouchSlop(view));
            mSwitchingGesture.restart(view, pageChanged || !mSwitchingGesture.keepDetecting());
            mEndShowGesture.restart(view, pageChanged || !mEndShowGesture.keepDetecting());
            mIsScaling = false;
            mIsDragging = false;

            // The central region of the screen opens the menu on click.
            DisplayMetrics outMetrics = getResources().getDisplayMetrics();
            // The region is inset from every edge by a quarter of the display size. For example, a
            // 1080x1920 display with the view filling it gives left 270, top 480, right 810 and
            // bottom 1440.
            mMenuRegion.set(outMetrics.widthPixels / 4, outMetrics.heightPixels / 4,
                    view.getRight() - outMetrics.widthPixels / 4, view.getBottom() - outMetrics.heightPixels / 4);
        }

        @Override
        protected void doDetect(View view, MotionEvent event, boolean finalMove,
                                final GestureListener listener) {
            if (!mReadingFeature.getSlideShowContext().isShowing()) {
                return;
            }
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                if (Float.compare(mComicShowView.getFrameScale(), 1.0f) >= 0) {
                    mComicShowView.transformFrameByOffset(0, 0, false);
                }
            }
            // Child gestures are tried in a fixed order: scale, translate, fling, single click,
            // then end click. Once one sets breakDetecting, the rest skip the event.
            if (keepDetecting() && !breakDetecting() && mScaleGesture.keepDetecting()) {
                mScaleGesture.detect(view, event, finalMove, new ScaleGesture.GestureListener() {
                    @Override
                    public void onTouchDown(View view, PointF startPoint) {
                    }

                    @Override
                    public void onScale(ViewGesture detector, View view, PointF anchor, float scaleFactor) {
                        mIsScaling = true;
                        mComicShowView.scaleAt(new Point((int) anchor.x, (int) anchor.y), scaleFactor);

                        // Holding and breaking detection keep a pinch from also being read as a
                        // pan, fling or tap.
                        holdDetecting(true);
                        breakDetecting(true);
                    }

                    @Override
                    public void onTouchUp(View view, PointF endPoint) {

                    }

                    @Override
                    public void onTouchCancel(View view, PointF endPoint) {

                    }
                });
            }

            if (keepDetecting() && !breakDetecting() && mTranslateGesture.keepDetecting()) {
                mTranslateGesture.detect(view, event, finalMove, new TranslateGesture.GestureListener() {
                    @Override
                    public void onTouchDown(View view, PointF startPoint) {

                    }

                    @Override
                    public void onTranslate(ViewGesture detector, View view, PointF startAnchor, PointF endAnchor) {
                        // Panning works only when zoomed past scale 1.
                        if (Float.compare(mComicShowView.getFrameScale(), 1.0f) <= 0) {
                            return;
                        }

                        // The first qualifying single-pointer event only marks the drag as
                        // started, and movement applies from the next event. Events with two or
                        // more pointers never start a drag.
                        if (!mIsDragging) {
                            if (event.getPointerCount() < 2) {
                                mIsDragging = true;
                                holdDetecting(true);
                            }
                            return;
                        }
                        // The end anchor's coordinates are truncated to int and passed as the
                        // offset.
                        mComicShowView.transformFrameByOffset((int) (endAnchor.x), (int) (endAnchor.y), false);
                    }

                    @Override
                    public void onTouchUp(View view, PointF endPoint) {

                    }

                    @Override
                    public void onTouchCancel(View view, PointF endPoint) {

                    }
                });
            }

            if (keepDetecting() && !breakDetecting() && mFlingGesture.keepDetecting()) {
                mFlingGesture.detect(view, event, finalMove, new FlingGesture.GestureListener() {
                    @Override
                    public void onTouchDown(View view, PointF startPoint) {

                    }

                    @Override
                    public void onFling(ViewGesture detector, View view, PointF startVelocity, PointF endVelocity) {
                        // Only at exactly scale 1 with no pinch in this sequence does a horizontal
                        // fling page: positive x goes to the previous frame, negative x to the
                        // next, and zero does nothing. Otherwise the velocity pans the frame.
                        if (!mIsScaling && Float.compare(mComicShowView.getFrameScale(), 1.0f) == 0) {
                            if (endVelocity.x > 0) {
                                showPrevFrame();
                                breakDetecting(true);
                            } else if (endVelocity.x < 0) {
                                showNextFrame();
                                breakDetecting(true);
                            }

                        } else {
                            mComicShowView.transformFrameByVelocity(endVelocity.x, endVelocity.y);
                        }
                        // A fling ends detection whether it paged or panned.
                        keepDetecting(false);
                    }

                    @Override
                    public void onTouchUp(View view, PointF endPoint) {

                    }

                    @Override
                    public void onTouchCancel(View view, PointF endPoint) {

                    }
                });
            }

            if (keepDetecting() && !breakDetecting() && mSwitchingGesture.keepDetecting()) {
                mSwitchingGesture.detect(view, event, finalMove, new ClickGesture.GestureListener() {
                    @Override
                    public void onTouchDown(View view, PointF startPoint) {

                    }

                    @Override
                    public void onClick(ViewGesture gesture, View view, PointF point, int pointerId) {
                        // A tap while zoomed in only animates back to scale 1, centred, and does
                        // not navigate.
                        if (Float.compare(mComicShowView.getFrameScale(), 1.0f) > 0) {
                            mComicShowView.transformFrameTo(new Point(mComicShowView.getWidth() / 2,
                                    mComicShowView.getHeight() / 2), 1.0f, true);
                            breakDetecting(true);
                            keepDetecting(false);
                            return;
                        }

                        // The central region requests the menu instead of navigating.
                        if (mMenuRegion.contains((int) point.x, (int) point.y)) {
                            requestShowMenu();
                            breakDetecting(true);
                            keepDetecting(false);
                            return;
                        }

                        // The left strip normally goes back, but in left-hand mode it goes
                        // forward. At a boundary, canShowBackward or canShowForward prompts and
                        // nothing moves.
                        if (point.x < mMenuRegion.left) {
                            if (!mReadingFeature.inLeftHandMode() && canShowBackward()) {
                                showPrevFrame(mReadingFeature.getSlideShowEffect() == SlideShowEffect.SIMPLE);
                                breakDetecting(true);
                            } else if (mReadingFeature.inLeftHandMode() && canShowForward()) {
                                showNextFrame(mReadingFeature.getSlideShowEffect() == SlideShowEffect.SIMPLE);
                                breakDetecting(true);
                            }
                        } else if (point.x > mMenuRegion.right) {
                            if (canShowForward()) {
                                showNextFrame(mReadingFeature.getSlideShowEffect() == SlideShowEffect.SIMPLE);
                                breakDetecting(true);
                            }
                        } else if (point.y < mMenuRegion.top) {
                            if (canShowBackward()) {
                                showPrevFrame(mReadingFeature.getSlideShowEffect() == SlideShowEffect.SIMPLE);
                                breakDetecting(true);
                            }
                        } else if (point.y > mMenuRegion.bottom) {
                            if (canShowForward()) {
                                showNextFrame(mReadingFeature.getSlideShowEffect() == SlideShowEffect.SIMPLE);
                                breakDetecting(true);
                            }
                        }

                        // Detection stops after any single tap, whether or not it navigated.
                        keepDetecting(false);
                    }

                    @Override
                    public void onTouchUp(View view, PointF endPoint) {

                    }

                    @Override
                    public void onTouchCancel(View view, PointF endPoint) {

                    }
                });
            }

            if (keepDetecting() && !breakDetecting() && mEndShowGesture.keepDetecting()) {
                mEndShowGesture.detect(view, event, finalMove, new ClickGesture.GestureListener() {
                    @Override
                    public void onTouchDown(View view, PointF startPoint) {

                    }

                    @Override
                    public void onClick(ViewGesture gesture, View view, PointF point, int pointerId) {
                        // The end request goes through the reading feature's slide show context
                        // rather than this controller directly.
                        mReadingFeature.getSlideShowContext().endShow();
                        keepDetecting(false);
                        breakDetecting(true);
                    }

                    @Override
                    public void onTouchUp(View view, PointF endPoint) {

                    }

                    @Override
                    public void onTouchCancel(View view, PointF endPoint) {

                    }
                });
            }

            switch (event.getAction()) {
                case MotionEvent.ACTION_UP:
                    // On lift, a frame zoomed below 1 snaps back to 1, centred. Otherwise, if a
                    // pinch happened, springFrameBack is called.
                    if (Float.compare(mComicShowView.getFrameScale(), 1.0f) < 0) {
                        mComicShowView.transformFrameTo(new Point(mComicShowView.getWidth() / 2,
                                mComicShowView.getHeight() / 2), 1.0f, true);
                    } else if (mIsScaling) {
                        mComicShowView.springFrameBack();
                    }
                    break;
            }
            // This gesture mirrors the end-show click's delayTouchUp setting.
            delayTouchUp(mEndShowGesture.delayTouchUp());
            // Detection continues only while this gesture still detects and at least one of the
            // scale, fling, switching or end-show children does; the translate child is not
            // counted.
            keepDetecting((keepDetecting() && (mScaleGesture.keepDetecting() || mFlingGesture.keepDetecting()
                    || mSwitchingGesture.keepDetecting() || mEndShowGesture.keepDetecting())));
        }
    }
}
