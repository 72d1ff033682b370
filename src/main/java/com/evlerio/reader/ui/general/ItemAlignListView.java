/*
 * Grid list view that moves a page at a time instead of scrolling freely. Vertical dragging and
 * over-scroll are switched off, and a PageTurningGesture on the scroll detector turns a finished
 * swipe into a whole-viewport pageUp or pageDown. Those page methods clamp at the top and bottom
 * of the content. The gesture feeds touch events to its own TranslateGesture, which calls back
 * onTouchDown, onTouchUp and onTouchCancel; the touch-down point saved between these calls decides
 * the direction.
 */
package com.evlerio.reader.ui.general;

import android.content.Context;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.evlerio.core.ui.GridItemsView;
import com.evlerio.core.ui.Scrollable;
import com.evlerio.core.ui.TranslateGesture;
import com.evlerio.core.ui.UiUtils;
import com.evlerio.core.ui.ViewGesture;
import com.evlerio.readerbase.R;

public class ItemAlignListView extends GridItemsView {

    public ItemAlignListView(Context context) {
        this(context, null);
    }

    public ItemAlignListView(Context context, AttributeSet attrs) {
        super(context, attrs);

        setSeekEnabled(false);
        setThumbEnabled(true);

        setVerticalThumbDrawable(getResources().getDrawable(
                R.drawable.general__item_align_list_view__thumb));
        // Keeps the other thumb margins as they are and adds 2dp on the right, converted to pixels
        // for this screen.
        setVerticalThumbMargin(getVerticalThumbMarginLeft(), getVerticalThumbMarginTop(),
                getVerticalThumbMarginRight() + UiUtils.dip2px(getContext(), 2.0f),
                getVerticalThumbMarginBottom());

        canVertDrag(false);

        setVerticalOverScrollMode(Scrollable.OverScrollMode.NEVER);
        // With zero over-scroll height, paging never shows empty space past either end of the
        // content.
        setMaxOverScrollHeight(0);

        // The same object is pushed as a gesture and also set as the detector's listener.
        PageTurningGesture pageTurningGesture = new PageTurningGesture();
        getScrollDetector().pushGesture(pageTurningGesture);
        getScrollDetector().setGestureListener(pageTurningGesture);

        setGridMode(3);
        setThumbPinned(true);
    }


    public void pageUp() {
        // If at most one page lies above, the view jumps to the top instead of overshooting. With
        // height 800 and top 500 it goes to 0; with top 1200 it scrolls to 400.
        if (getViewportBounds().top <= getViewportBounds().height()) {
            scrollTo(0, 0);
        } else {
            scrollBy(0, -getViewportBounds().height());
        }
    }

    public void pageDown() {
        // If a full step would pass the end, the last page is aligned to the bottom. With content
        // 2000 and height 800, a bottom of 1600 scrolls to 1200, while a bottom of 800 scrolls
        // down by 800.
        if (getViewportBounds().bottom + getViewportBounds().height() > getContentHeight()) {
            scrollTo(0, getContentHeight() - getViewportBounds().height());
        } else {
            scrollBy(0, getViewportBounds().height());
        }
    }


    private class PageTurningGesture extends ViewGesture implements TranslateGesture.GestureListener {

        /**
         * Movement during the drag is ignored; paging is decided only on touch up.
         */
        @Override
        public void onTranslate(ViewGesture gesture, View subject, PointF from, PointF to) {
        }

        @Override
        public void onTouchUp(View subject, PointF origin) {
            // With no recorded touch-down, for example after a cancel, there is no swipe to judge,
            // so detection stops.
            if (mTouchDownPoint == null) {
                keepDetecting(false);
                return;
            }

            float xDelta = origin.x - mTouchDownPoint.x;
            float yDelta = origin.y - mTouchDownPoint.y;

            // Movement under the slop on both axes counts as a tap, not a page turn.
            if (Float.compare(Math.abs(yDelta), Math.abs(sXYTranslateSlop)) < 0 && Float.compare(Math.abs(xDelta), Math.abs(sXYTranslateSlop)) < 0) {
                keepDetecting(false);
                return;
            }

            // With yDelta -60 and xDelta 20, the -60 is used; on equal magnitudes the vertical
            // delta wins.
            float value = (Float.compare(Math.abs(yDelta), Math.abs(xDelta)) >= 0) ? yDelta : xDelta; // 取位移较大的方向
            // Moving up or left past the slop pages down, and moving down or right pages up; a
            // value exactly at the slop does nothing.
            if (Float.compare(value, -sXYTranslateSlop) < 0) {
                pageDown();
            } else if (Float.compare(value, sXYTranslateSlop) > 0) {
                pageUp();
            }
        }

        @Override
        public void onTouchDown(View subject, PointF origin) {
            // Saves the start point that onTouchUp measures the swipe from.
            mTouchDownPoint = origin;
        }

        @Override
        public void onTouchCancel(View subject, PointF origin) {
            // Clearing the point makes a later touch up with no fresh touch down stop detection.
            mTouchDownPoint = null;
        }

        @Override
        protected void doRestart(View subject, boolean force) {
            // Restarts the inner translate gesture, forcing it when asked or when it has stopped
            // detecting.
            mTranslateGesture.restart(subject, force || !mTranslateGesture.keepDetecting());
        }

        @Override
        protected void doIntercept(View subject, MotionEvent e, boolean intercepted,
                                   ViewGesture.GestureListener listener) {
            // Intercepted and normal events take the same path, both feeding the inner
            // TranslateGesture with this gesture as its listener.
            doDetect(subject, e, intercepted, listener);
        }

        @Override
        protected void doDetect(View subject, MotionEvent e, boolean intercepted,
                                ViewGesture.GestureListener listener) {
            mTranslateGesture.detect(subject, e, intercepted, this);
        }


        private final TranslateGesture mTranslateGesture = new TranslateGesture();

        /**
         * 10dp in pixels; it is the threshold both for rejecting taps and for choosing a page
         * direction.
         */
        private final int sXYTranslateSlop = UiUtils.dip2px(getContext(), 10.0f);

        private PointF mTouchDownPoint = null;
    }


}
