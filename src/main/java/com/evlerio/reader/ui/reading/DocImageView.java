package com.evlerio.reader.ui.reading;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.evlerio.core.ui.ZoomView;
import com.evlerio.reader.domain.document.Picture;

/**
 * A picture of a page shown in its place on the page; opening it hands it to the image browser,
 * which shows it in its watching view to zoom and turn.
 */
public abstract class DocImageView extends FrameLayout {
    private final DocPagePresenter mPagePresenter;
    private final Rect mOriginBounds;
    private final Picture mImage;
    private final Paint mBorderPaint = new Paint();
    private boolean mDrawBorder = true;
    private View mExtraView = null;
    private boolean mExtraForced = false;
    private DocImageWatchingView mWatchingView = null;
    private ImageBrowser mImageBrowser = null;
    private ZoomView.OnZoomListener mZoomListener = null;
    private boolean mExpand = false;

    public DocImageView(Context context, DocPagePresenter presenter, Rect originBounds, Picture image) {
        super(context);
        mPagePresenter = presenter;
        mOriginBounds = new Rect(originBounds);
        mImage = image;
        mBorderPaint.setStyle(Paint.Style.STROKE);
        mBorderPaint.setColor(Color.argb(64, 0, 0, 0));
        setWillNotDraw(false);
    }

    /**
     * The view the picture is watched in, full screen.
     */
    public abstract DocImageWatchingView newWatchingView(Picture picture);

    public DocImageWatchingView getWatchingView() {
        if (mWatchingView == null) {
            mWatchingView = newWatchingView(mImage);
        }
        return mWatchingView;
    }

    public Picture getImage() {
        return mImage;
    }

    public Rect getOriginBounds() {
        return new Rect(mOriginBounds);
    }

    public DocPagePresenter getPagePresenter() {
        return mPagePresenter;
    }

    public void setDrawBorder(boolean drawBorder) {
        mDrawBorder = drawBorder;
        invalidate();
    }

    /**
     * A view shown over the picture while it is on the page (its titles, an expand icon).
     */
    public void setExtraView(View view, ViewGroup.LayoutParams params) {
        if (mExtraView != null) {
            removeView(mExtraView);
        }
        mExtraView = view;
        if (view != null) {
            addView(view, params != null ? params : new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
    }

    public void showExtraView() {
        if (mExtraView != null) {
            mExtraView.setVisibility(VISIBLE);
        }
    }

    public void hideExtraView() {
        if (mExtraView != null && !mExtraForced) {
            mExtraView.setVisibility(INVISIBLE);
        }
    }

    /**
     * Keeps the extra view shown, also while the picture is watched.
     */
    public void forceShowExtraView() {
        mExtraForced = true;
        showExtraView();
    }

    public void setImageBrowser(ImageBrowser browser) {
        mImageBrowser = browser;
    }

    /**
     * Opens the picture in the image browser.
     */
    public void requestOpen() {
        if (mImageBrowser != null) {
            mImageBrowser.showImage(this);
        }
    }

    /**
     * Takes the picture back to the page.
     */
    public void requestQuit() {
        if (mImageBrowser != null) {
            mImageBrowser.hideImage(this);
        }
    }

    public boolean isExpand() {
        return mExpand;
    }

    public boolean isPinchEnabled() {
        return true;
    }

    public boolean isClickedEnabled() {
        return true;
    }

    public boolean isInteractSmoothly() {
        return true;
    }

    public void setZoomListener(ZoomView.OnZoomListener listener) {
        mZoomListener = listener;
        getWatchingView().setOnZoomListener(listener);
    }

    public float getZoomFactor() {
        return getWatchingView().getZoomFactor();
    }

    public float getZoomAngle() {
        return getWatchingView().getZoomAngle();
    }

    public void onZoomIn() {
        DocImageWatchingView view = getWatchingView();
        view.zoomAndCenterChildSmoothlyTo(view.getContentWidth() / 2f, view.getContentHeight() / 2f,
                Math.min(view.getMaxZoomFactor(), view.getZoomFactor() * 1.5f), null, null);
    }

    public void onZoomOut() {
        DocImageWatchingView view = getWatchingView();
        view.zoomAndCenterChildSmoothlyTo(view.getContentWidth() / 2f, view.getContentHeight() / 2f,
                Math.max(view.getMinZoomFactor(), view.getZoomFactor() / 1.5f), null, null);
    }

    public void onRotationChanged(int rotation, boolean animation) {
        getWatchingView().onRotationChanged(rotation, animation);
    }

    public void reset(Runnable onDone) {
        getWatchingView().reset(onDone);
    }

    public void runAfterExpand() {
        getWatchingView().runAfterExpand();
    }

    public void runAfterCollapsed() {
        getWatchingView().runAfterCollapsed();
    }

    public void runWhenActived() {
        getWatchingView().runWhenActived();
    }

    public void runWhenExpand() {
        mExpand = true;
        getWatchingView().runWhenExpand();
        hideExtraView();
    }

    public void runWhenCollapsed() {
        mExpand = false;
        getWatchingView().runWhenCollapsed();
        showExtraView();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mDrawBorder) {
            canvas.drawRect(0, 0, getWidth() - 1, getHeight() - 1, mBorderPaint);
        }
    }
}
