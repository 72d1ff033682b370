/*
 * Wraps a scrollable list in a vertical layout and turns it into a page-by-page reader, where one
 * page is one viewport height. The list sits in a container that takes all spare height, with an
 * inflated page seeker below it that shows the current and total page and has first, last,
 * previous and next buttons. Once a list is set, adjustPageMode disables free dragging and
 * overscroll and installs PageTurningGesture, which maps a finished swipe to pageUp or pageDown.
 * Scroll and content-bounds callbacks then call refreshUi to update the seeker. Page numbers are
 * derived from the viewport top and the content height.
 */
package com.evlerio.reader.ui.general;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evlerio.core.ui.GridItemsView;
import com.evlerio.core.ui.Scrollable;
import com.evlerio.core.ui.TranslateGesture;
import com.evlerio.core.ui.UiUtils;
import com.evlerio.core.ui.ViewGesture;
import com.evlerio.readerbase.R;

public class ListPager extends LinearLayout implements Scrollable.ScrollObserver {

    public static interface OnPageListener {
        public void onGetPageCount(int pageCount);
    }

    /**
     * Set by either setListView overload and null until then; while it is null every paging method
     * returns early, page queries report 1 and getPageItemCount reports 0.
     */
    protected Scrollable mListView;

    protected final FrameLayout mListViewContainer;
    protected final RelativeLayout mPageSeeker;
    protected final TextView mPageNumView;

    /**
     * Set only by the constructor; when false, refreshUi never touches the seeker, so it stays
     * hidden unless setPageSeekerVisble shows it.
     */
    private boolean mShowPageSeeker;
    /**
     * Notified with the page count each time refreshUi shows the seeker, not only when the count
     * changes.
     */
    private OnPageListener onPageListener;

    public ListPager(Context context) {
        this(context, null);
    }

    public ListPager(Context context, AttributeSet attrs) {
        this(context, attrs, true);
    }

    public ListPager(Context context, AttributeSet attrs, boolean showPageSeeker) {
        super(context, attrs);
        mShowPageSeeker = showPageSeeker;
        setOrientation(VERTICAL);

        mListViewContainer = new FrameLayout(getContext());
        // Height 0 with weight 1 gives the list container whatever height the seeker leaves.
        addView(mListViewContainer, new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, 0, 1));

        // Inflated with attachToRoot false and added explicitly, so it is laid out after the list
        // container.
        mPageSeeker = (RelativeLayout) LayoutInflater.from(context).inflate(
                R.layout.general__list_view__page_seeker, this, false);
        addView(mPageSeeker);

        // findViewById searches this layout's children, so it finds the seeker's views only
        // because mPageSeeker was added on the line above.
        mPageNumView = (TextView) findViewById(R.id.general__list_view__page_num);

        View gotoFirstPage = findViewById(R.id.general__list_view__goto_head);
        // The head button has two roles, chosen by its current label: when its text equals the
        // fixed page-up label it moves one page back, otherwise it jumps to the top. The cast
        // assumes the view is a TextView.
        gotoFirstPage.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                TextView textView = (TextView) v;
                if (textView.getText().toString().equals("上一页")) {
                    pageUp();
                } else {
                    gotoFirstPage();
                }
            }
        });

        View gotoLastPage = findViewById(R.id.general__list_view__goto_end);
        // Mirrors the head button: a label equal to the fixed page-down text moves one page
        // forward, any other label jumps to the end.
        gotoLastPage.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                TextView textView = (TextView) v;
                if (textView.getText().toString().equals("下一页")) {
                    pageDown();
                } else {
                    gotoEndPage();
                }
            }
        });

        // Starts hidden; refreshUi shows it once the content is taller than one viewport plus the
        // seeker.
        mPageSeeker.setVisibility(View.GONE);
    }

    /**
     * Adds the list to fill the container; in page mode the list is switched to grid mode 2 and
     * the paging setup is applied.
     */
    public void setListView(GridItemsView listView) {
        mListView = listView;
        mListViewContainer.addView(listView, new FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        if (inPageMode()) {
            listView.setGridMode(2);
            adjustPageMode();
        }
    }

    /**
     * Besides the common setup, this variant turns off pull-down refresh, since a downward swipe
     * is taken as page up in page mode.
     */
    public void setListView(DkWebListView listView) {
        mListView = listView;
        mListViewContainer.addView(listView, new FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        if (inPageMode()) {
            listView.setGridMode(2);
            listView.setPullDownRefreshEnabled(false);
            adjustPageMode();
        }
    }

    /**
     * Only detaches the view from the container; mListView keeps its reference.
     */
    public void removeListView() {
        if (mListView instanceof View) {
            mListViewContainer.removeView((View) mListView);
        }
    }

    /**
     * Shows the seeker only when content height exceeds viewport height plus the seeker's measured
     * height. With viewport 800 and seeker 60, content 850 keeps it hidden and content 900 shows
     * it. When shown, it writes the current and total page into the label and reports the count to
     * the listener.
     */
    public void refreshUi() {
        if (!inPageMode()) {
            return;
        }

        if (!mShowPageSeeker) {
            return;
        }

        if (mListView.getContentHeight() <= mListView.getViewportBounds().height()
                + mPageSeeker.getMeasuredHeight()) {
            mPageSeeker.setVisibility(View.GONE);
        } else {
            mPageSeeker.setVisibility(View.VISIBLE);
            mPageNumView.setText(String.format(getResources().getString(R.string.reading__shared__page_num_with_total_pages), getCurrentPageNum(), getPageCount()));
            mPageNumView.requestLayout();
            if (onPageListener != null) {
                onPageListener.onGetPageCount(getPageCount());
            }
        }
    }

    public void setPageSeekerVisble(int visibility) {
        mPageSeeker.setVisibility(visibility);
    }

    /**
     * Every scroll recomputes the page number, so the label follows the list.
     */
    @Override
    public void onScroll(Scrollable view, boolean delayBindImage) {
        refreshUi();
    }

    @Override
    public void onScrollStateChanged(Scrollable view, Scrollable.ScrollState prevState, Scrollable.ScrollState newState) {
    }

    public void gotoFirstPage() {
        if (mListView == null) {
            return;
        }

        mListView.scrollTo(0, 0);
    }

    public void gotoEndPage() {
        if (mListView == null) {
            return;
        }

        // Scrolls so the viewport bottom meets the content end: content 2000 and viewport 800 put
        // the top at 1200.
        mListView.scrollTo(0, mListView.getContentHeight() - mListView.getViewportBounds().height());
    }
    
    /*
     * pageNum 希望跳转到第pageNum页
     */
    public void gotoSpecifiedPage(int PageNum){
    	if(mListView == null){
    		return;
    	}
    	if(this.getPageCount() < PageNum){
    		return;
    	}
        // Pages are 1-based and start at multiples of the viewport height: page 3 with viewport
        // 800 scrolls to 1600. Requests above getPageCount return early.
        mListView.scrollTo(0, mListView.getViewportBounds().height() * (PageNum - 1));
    }

    public void pageUp() {
        if (mListView == null) {
            return;
        }
        // Moves by exactly one viewport height, so page boundaries stay aligned with
        // getCurrentPageNum when the list starts at a page start.
        mListView.scrollBy(0, -mListView.getViewportBounds().height());
    }

    public void pageDown() {
        if (mListView == null) {
            return;
        }

        mListView.scrollBy(0, mListView.getViewportBounds().height());
    }

    /**
     * Divides the viewport top by its height, rounds up and adds one. A top of 0 is page 1 and a
     * top of 800 with height 800 is page 2, while a top of 801 already counts as page 3.
     */
    public int getCurrentPageNum() {
        if (mListView == null) {
            return 1;
        }

        return (int) Math.ceil((float) mListView.getViewportBounds().top
                / mListView.getViewportBounds().height()) + 1;
    }

    /**
     * Content height divided by viewport height, rounded up: 2000 over 800 gives 3. With a
     * zero-height viewport the float division gives infinity, which the int cast turns into
     * Integer.MAX_VALUE, or NaN for zero content, which becomes 0.
     */
    public int getPageCount() {
        if (mListView == null) {
            return 1;
        }

        return (int) Math.ceil((float) mListView.getContentHeight()
                / mListView.getViewportBounds().height());
    }

	/**
	 * Only a DkWebListView reports a per-page item count, taken from its maximum visible count;
	 * other lists and no list give 0.
	 */
	public int getPageItemCount() {
		if (mListView == null) {
			return 0;
		}

		if (mListView instanceof DkWebListView) {
			return ((DkWebListView) mListView).getMaxVisibleCount();
		}

		return 0;
	}

    /**
     * Turns off the list's seek, thumb, vertical drag and overscroll settings. It then installs
     * one gesture as both the detector's gesture and its listener. A content-bounds listener calls
     * refreshUi, so the total page count follows newly loaded content.
     */
    protected void adjustPageMode() {
        if (mListView == null) {
            return;
        }
        mListView.setSeekEnabled(false);
        mListView.setThumbEnabled(false);
        mListView.canVertDrag(false);
        mListView.setVerticalOverScrollMode(Scrollable.OverScrollMode.NEVER);
        mListView.setMaxOverScrollHeight(0);
        PageTurningGesture pageTurningGesture = new PageTurningGesture();
        mListView.getScrollDetector().pushGesture(pageTurningGesture);
        mListView.getScrollDetector().setGestureListener(pageTurningGesture);
        mListView.setOnContentBoundsChangedListener(new Scrollable.OnContentBoundsChangedListener() {
            @Override
            public void onContentBoundsChangedListener(Scrollable view, Rect prevBounds, Rect currentBounds) {
                refreshUi();
            }
        });
    }

    /**
     * Classifies a whole touch by comparing its up point with its down point, rather than tracking
     * the movement; onTranslate does nothing.
     */
    private class PageTurningGesture extends ViewGesture implements TranslateGesture.GestureListener {
        private final TranslateGesture mTranslateGesture = new TranslateGesture();
        /**
         * 10 dp converted to pixels, the minimum travel on an axis for a touch to count as a
         * swipe.
         */
        private final int sXYTranslateSlop = UiUtils.dip2px(getContext(), 10);
        private PointF mTouchDownPoint = null;

        @Override
        protected void doRestart(View view, boolean initialTouch) {
            // The inner translate detector restarts on a new touch or once it has stopped
            // detecting.
            mTranslateGesture.restart(view, initialTouch
                    || !mTranslateGesture.keepDetecting());
        }

        @Override
        protected void doIntercept(View view, MotionEvent event, boolean initialTouch,
                                   ViewGesture.GestureListener callback) {
            // Interception runs the same detection as normal event delivery.
            doDetect(view, event, initialTouch, callback);
        }

        @Override
        protected void doDetect(View view, MotionEvent event, boolean initialTouch,
                                ViewGesture.GestureListener callback) {
            mTranslateGesture.detect(view, event, initialTouch, this);
        }

        @Override
        public void onTouchUp(View view, PointF pt) {
            // With no recorded down point, for example after a cancel, the touch is dropped.
            if (mTouchDownPoint == null) {
                keepDetecting(false);
                return;
            }
            float xs = pt.x - mTouchDownPoint.x, ys = pt.y - mTouchDownPoint.y;
            // Movement under the slop on both axes is treated as a tap and turns no page.
            if (Float.compare(Math.abs(ys), Math.abs(sXYTranslateSlop)) < 0
                    && Float.compare(Math.abs(xs), Math.abs(sXYTranslateSlop)) < 0) {
                keepDetecting(false);
                return;
            }
            // The larger axis decides the direction, with vertical winning ties. A move of dx -30,
            // dy 12 uses -30 and pages down; dx 5, dy 40 uses 40 and pages up. So moving the
            // finger up or left pages down.
            float deltaVal = xs;
            if (Float.compare(Math.abs(ys), Math.abs(xs)) >= 0) {
                deltaVal = ys;
            }
            if (Float.compare(deltaVal, -sXYTranslateSlop) < 0) {
                pageDown();
            } else if (Float.compare(deltaVal, sXYTranslateSlop) > 0) {
                pageUp();
            }
        }

        @Override
        public void onTouchDown(View view, PointF pt) {
            // Recorded here and cleared on cancel; onTouchUp measures the swipe from this point.
            mTouchDownPoint = pt;
        }

        @Override
        public void onTranslate(ViewGesture gesture, View view, PointF from, PointF to) {
        }

        @Override
        public void onTouchCancel(View view, PointF pt) {
            mTouchDownPoint = null;
        }
    }

    public void setOnPageListener(OnPageListener onPageListener) {
        this.onPageListener = onPageListener;
    }

    /**
     * Returns true here, so both setListView overloads apply page mode and refreshUi proceeds. A
     * subclass can override it to return false and keep plain scrolling.
     */
    protected boolean inPageMode() {
        return true;
    }

}
