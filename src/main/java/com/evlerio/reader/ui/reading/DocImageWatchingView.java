package com.evlerio.reader.ui.reading;

import android.content.Context;
import android.graphics.Point;
import android.graphics.PointF;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.evlerio.core.ui.ZoomView;

/**
 * The full-screen view of a picture of a page: its content can be zoomed, turned and moved; pulling
 * it down (or tapping outside) takes it back to the page.
 */
public class DocImageWatchingView extends ZoomView {
    private View mContent = null;
    private boolean mToBeQuit = false;
    private boolean mPullingDown = false;
    private boolean mExpanded = false;

    public DocImageWatchingView(Context context) {
        super(context);
    }

    /**
     * Shows the view as the content to watch (null parameters fill the view).
     */
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        if (mContent != null) {
            removeView(mContent);
        }
        mContent = view;
        if (view != null) {
            addView(view, params != null ? params : new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }

    public View getContentView() {
        return mContent;
    }

    /**
     * The scale the content has on the page; 1 by default.
     */
    protected float getContentStaticScale() {
        return 1.0f;
    }

    /**
     * The point of the content kept in the middle while it is on the page.
     */
    protected Point getContentStaticCenter() {
        return new Point(getContentWidth() / 2, getContentHeight() / 2);
    }

    /**
     * The scale that fits the whole content into the screen.
     */
    public float clacFitScreenScale() {
        int cw = Math.max(1, getContentWidth());
        int ch = Math.max(1, getContentHeight());
        return Math.min(getWidth() * 1.0f / cw, getHeight() * 1.0f / ch);
    }

    public void makeContentToFitScreen(boolean smoothly) {
        float scale = clacFitScreenScale();
        if (smoothly) {
            zoomAndCenterChildSmoothlyTo(getContentWidth() / 2f, getContentHeight() / 2f, scale, null, null);
        } else {
            zoomAndCenterChildTo(getContentWidth() / 2f, getContentHeight() / 2f, scale);
        }
    }

    /**
     * Back to the scale that fits the content into the screen.
     */
    public void rest2FitScreen() {
        makeContentToFitScreen(true);
    }

    /**
     * A tap on the view at a point of the view; true when it was handled.
     */
    protected boolean onWatchingViewClicked(PointF p) {
        return false;
    }

    public boolean isPullingDown() {
        return mPullingDown;
    }

    public void setPullingDown(boolean pulling) {
        mPullingDown = pulling;
    }

    public void setToBeQuit(boolean toBeQuit) {
        mToBeQuit = toBeQuit;
    }

    public boolean isToBeQuit() {
        return mToBeQuit;
    }

    public boolean isExpanded() {
        return mExpanded;
    }

    /**
     * Back to the content's place and scale on the page.
     */
    public void reset(Runnable onDone) {
        Point center = getContentStaticCenter();
        zoomAndCenterChildSmoothlyTo(center.x, center.y, getContentStaticScale(), onDone, null);
    }

    public void runAfterExpand() {
        makeContentToFitScreen(true);
    }

    public void runAfterCollapsed() {
    }

    public void runWhenExpand() {
        mExpanded = true;
    }

    public void runWhenCollapsed() {
        mExpanded = false;
    }

    public void runWhenActived() {
    }

    public void onRotationChanged(int rotation, boolean animation) {
    }
}
