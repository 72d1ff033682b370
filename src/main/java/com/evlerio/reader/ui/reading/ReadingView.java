package com.evlerio.reader.ui.reading;

import com.evlerio.readercore.R;
import android.view.LayoutInflater;
import android.content.Context;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.evlerio.core.sys.MainThread;
import com.evlerio.core.ui.Scrollable;
import com.evlerio.core.ui.ViewGesture;
import com.evlerio.core.ui.ViewGestureDetector;
import com.evlerio.reader.ui.general.PagesView;

import java.util.ArrayList;
import java.util.List;

import fi.harism.curl.CurlPageView;

/**
 * The reading screen's view: the pages (flowing, or fixed for books that keep their page layout)
 * in a frame that draws the reading status, the page-curl view, and the reading gestures that
 * take the touches over the pages.
 */
public class ReadingView extends FrameLayout {
    protected final ReadingController mReadingController;
    private final PagesFrameView mPagesFrameView;
    private final DocFlowPagesView mFlowPagesView;
    private final DocFixedPagesView mFixedPagesView;
    private PagesView mShowingPagesView;
    private CurlPageView mCurlView = null;
    private final ViewGestureDetector mGestureDetector = new ViewGestureDetector();
    private final List<ViewGesture> mReadingGestures = new ArrayList<ViewGesture>();
    private int mAntiFlickers = 0;
    // The pages' scroller keeps every stream it is given, so the reading gestures hear a stream
    // that began on the pages beside them (see dispatchTouchEvent).
    private boolean mPagesStream = false;

    public ReadingView(Context context, ReadingController controller) {
        super(context);
        mReadingController = controller;
        mPagesFrameView = new PagesFrameView(context) {
            @Override
            public boolean dispatchTouchEvent(MotionEvent event) {
                if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    mPagesStream = true;
                }
                return super.dispatchTouchEvent(event);
            }
        };
        addView(mPagesFrameView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mFlowPagesView = newFlowPagesView(context);
        mFixedPagesView = newFixedPagesView(context);
        if (mFixedPagesView != null) {
            mPagesFrameView.addView(mFixedPagesView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            mFixedPagesView.setVisibility(View.INVISIBLE);
        }
        if (mFlowPagesView != null) {
            mPagesFrameView.addView(mFlowPagesView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        mShowingPagesView = mFlowPagesView != null ? mFlowPagesView : mFixedPagesView;
        if (mShowingPagesView != null) {
            mShowingPagesView.setVisibility(View.VISIBLE);
        }
        // Behind the pages: what a page pulled down uncovers. Over them: the bookmark sign, the
        // search bar and the table of contents.
        LayoutInflater inflater = LayoutInflater.from(context);
        addView(inflater.inflate(R.layout.reading__reading_view_background, this, false), 0);
        addView(inflater.inflate(R.layout.reading__reading_view_overlay, this, false));
    }

    protected DocFlowPagesView newFlowPagesView(Context context) {
        return new DocFlowPagesView(context);
    }

    protected DocFixedPagesView newFixedPagesView(Context context) {
        return null;
    }

    public PagesFrameView getPagesFrameView() {
        return mPagesFrameView;
    }

    public DocFlowPagesView getFlowPagesView() {
        return mFlowPagesView;
    }

    public DocFixedPagesView getFixedPagesView() {
        return mFixedPagesView;
    }

    public PagesView getShowingPagesView() {
        return mShowingPagesView;
    }

    public DocPresenter getShowingDocPresenter() {
        return (DocPresenter) mShowingPagesView;
    }

    /**
     * Shows the given pages view in place of the other one.
     */
    protected void showPagesView(PagesView pagesView) {
        if (pagesView == null || pagesView == mShowingPagesView) {
            return;
        }
        PagesView old = mShowingPagesView;
        mShowingPagesView = pagesView;
        pagesView.setVisibility(View.VISIBLE);
        if (old != null) {
            old.setVisibility(View.INVISIBLE);
        }
    }

    public CurlPageView getCurlView() {
        if (mCurlView == null) {
            mCurlView = new CurlPageView(getContext());
            mCurlView.setVisibility(View.INVISIBLE);
            mPagesFrameView.addView(mCurlView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        return mCurlView;
    }

    public int getPageHeight() {
        return mShowingPagesView == null ? getHeight() : mShowingPagesView.getHeight();
    }

    // ---- gestures

    public void setReadingGestureListener(ViewGesture.GestureListener listener) {
        mGestureDetector.setGestureListener(listener);
    }

    public void pushReadingGesture(ViewGesture gesture) {
        if (gesture != null && !mReadingGestures.contains(gesture)) {
            mReadingGestures.add(gesture);
            mGestureDetector.pushGesture(gesture);
        }
    }

    public void removeReadingGesture(ViewGesture gesture) {
        mReadingGestures.remove(gesture);
        mGestureDetector.removeGesture(gesture);
    }

    public ViewGesture[] findReadingGestures(Class<?>... types) {
        List<ViewGesture> found = new ArrayList<ViewGesture>();
        for (ViewGesture gesture : mReadingGestures) {
            for (Class<?> type : types) {
                if (type.isInstance(gesture)) {
                    found.add(gesture);
                    break;
                }
            }
        }
        return found.toArray(new ViewGesture[0]);
    }

    /**
     * Enables every gesture but the given ones; returns the gestures that were disabled before.
     */
    public ViewGesture[] enableAllReadingGesturesExcept(ViewGesture... gestures) {
        return setAllReadingGesturesExcept(true, gestures);
    }

    /**
     * Disables every gesture but the given ones; returns the gestures that were enabled before.
     */
    public ViewGesture[] disableAllReadingGesturesExcept(ViewGesture... gestures) {
        return setAllReadingGesturesExcept(false, gestures);
    }

    private ViewGesture[] setAllReadingGesturesExcept(boolean enabled, ViewGesture... except) {
        List<ViewGesture> changed = new ArrayList<ViewGesture>();
        for (ViewGesture gesture : mReadingGestures) {
            boolean skip = false;
            if (except != null) {
                for (ViewGesture e : except) {
                    if (e == gesture) {
                        skip = true;
                        break;
                    }
                }
            }
            if (!skip && gesture.getIsEnabled() != enabled) {
                gesture.setIsEnabled(enabled);
                changed.add(gesture);
            }
        }
        return changed.toArray(new ViewGesture[0]);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return mGestureDetector.onIntercept(this, event) || super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return !mPagesStream && mGestureDetector.onTouch(this, event) || super.onTouchEvent(event);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            mPagesStream = false;
        }
        boolean handled = super.dispatchTouchEvent(event);
        if (mPagesStream) {
            handled |= mGestureDetector.onTouch(this, event);
        }
        return handled;
    }

    // ---- pages

    /**
     * Runs the action once the current page is laid out and the pages are not scrolling. A page
     * being laid out is waited for through the pages' ready event, not a timer.
     */
    public void runOnCurrentPageIdle(final Runnable action) {
        if (action == null) {
            return;
        }
        MainThread.runLater(new Runnable() {
            @Override
            public void run() {
                PagesView pages = mShowingPagesView;
                if (pages == null) {
                    action.run();
                    return;
                }
                PagesView.PagePresenter page = pages.getCurrentPagePresenter();
                if (page != null && page.isReady() && pages.getScrollState() == Scrollable.ScrollState.IDLE) {
                    action.run();
                } else if (page != null && !page.isReady() && !page.isDiscarded()) {
                    pages.runOnAllPagesReady(this);
                } else if (page == null || !page.isDiscarded()) {
                    postDelayed(this, 20);
                }
            }
        });
    }

    public void requestAntiPageFlickers() {
        ++mAntiFlickers;
        mPagesFrameView.redrawSmoothly();
    }

    public int getAntiFlickerCount() {
        return mAntiFlickers;
    }

    public void refreshPages(boolean abortRendering) {
        if (mShowingPagesView != null) {
            mShowingPagesView.refreshPages(abortRendering);
        }
    }

    public void reloadPages() {
        reloadPages(false);
    }

    public void reloadPages(boolean all) {
        if (all) {
            if (mFlowPagesView != null) {
                mFlowPagesView.reloadPages();
            }
            if (mFixedPagesView != null) {
                mFixedPagesView.reloadPages();
            }
        } else if (mShowingPagesView != null) {
            mShowingPagesView.reloadPages();
        }
        mPagesFrameView.refreshStatus();
    }

    public Rect getPageBoundsInWindow() {
        int[] location = new int[2];
        getLocationInWindow(location);
        return new Rect(location[0], location[1], location[0] + getWidth(), location[1] + getHeight());
    }
}
