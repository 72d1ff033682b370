/*
 * Overlay placed over a document page that shows a loading placeholder until the page's
 * PageDrawable is usable, and steps aside when a custom view is installed. updateStatus derives a
 * page state from the drawable through checkPageState, and pageState repaints through updateUi
 * only when that state differs from the stored one; the state is carried in PullFileResult's
 * errorCode. Subclasses can refine checkPageState, updateUi and the color helpers. Every attached
 * instance is listed in the shared sStatusViewList.
 */
package com.evlerio.reader.ui.reading;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.evlerio.core.app.ManagedContext;
import com.evlerio.reader.domain.bookshelf.PullFileResult;
import com.evlerio.reader.domain.document.PageDrawable;

import java.util.LinkedList;

public class DocPageStatusView extends FrameLayout {
    protected static final int PAGE_STATE_UNKNOWN = 0;
    protected static final int PAGE_STATE_INVISIBLE = 1;
    protected static final int PAGE_STATE_LOADING = 2;
    protected static final int PAGE_STATE_LOADED = 3;
    protected static final int PAGE_STATE_EMPTY = 4;
    protected static final int PAGE_STATE_CUSTOM = 5;

    /**
     * Shared by all instances: a view is in it only between attach and detach.
     */
    protected final static LinkedList<DocPageStatusView> sStatusViewList = new LinkedList<DocPageStatusView>();
    protected PageDrawable mPageDrawable = null;
    protected PullFileResult mPageState = new PullFileResult(PAGE_STATE_UNKNOWN);
    protected final ReadingFeature mReadingFeature;
    private View mLoadingView = null;
    private View mCustomView = null;

    public DocPageStatusView(Context context) {
        super(context);
        mReadingFeature = ManagedContext.of(getContext()).queryFeature(ReadingFeature.class);
    }

    public final void updateStatus(PageDrawable drawable) {
        if (mPageDrawable != drawable) {
            mPageDrawable = drawable;
            // Resetting to UNKNOWN first makes the next call see a change, so updateUi runs for
            // the new drawable even when its state equals the old drawable's; e.g. LOADED to
            // LOADED passes through UNKNOWN (placeholder shown) and back to LOADED (hidden).
            pageState(new PullFileResult(PAGE_STATE_UNKNOWN));
        }
        pageState(checkPageState());
    }

    public final View getCustomView() {
        return mCustomView;
    }

    public final void setCustomView(View view) {
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        setCustomView(view, lp);
    }

    public final void setCustomView(View view, FrameLayout.LayoutParams lp) {
        // Setting the same view again is a no-op, and passing null just removes the current custom
        // view; updateUi hides only the loading view, never the custom one.
        if (mCustomView == view) {
            return;
        }

        if (mCustomView != null) {
            removeView(mCustomView);
            mCustomView = null;
        }

        mCustomView = view;
        if (mCustomView != null) {
            addView(mCustomView, lp);
        }
    }

    public final boolean fitsPageSize() {
        if (getVisibility() != View.VISIBLE) {
            return true;
        }

        if (mPageDrawable == null || mPageDrawable.isReady() == false) {
            return true;
        }

        if (mPageDrawable.getPageAnchor().isEmpty()) {
            return false;
        }

        return mCustomView == null;
    }

    public final void updateColors() {
        updateUi();
    }

    protected final PullFileResult pageState() {
        return mPageState;
    }

    protected final void pageState(PullFileResult state) {
        // Equal states stop here, which keeps repeated updateStatus calls from touching the views.
        if (PullFileResult.equals(mPageState, state)) {
            return;
        }
        mPageState = state;
        updateUi();
    }

    protected void updateUi() {
        // INVISIBLE, LOADED and CUSTOM hide the loading view; UNKNOWN, LOADING, EMPTY and any
        // other code show it, so an empty page keeps the placeholder.
        switch (mPageState.errorCode) {
        case PAGE_STATE_INVISIBLE:
        case PAGE_STATE_LOADED:
        case PAGE_STATE_CUSTOM:
            hideAll();
            break;
        default:
            showLoading();
            break;
        }
    }

    public boolean isLoaded() {
        return mPageState.errorCode == PAGE_STATE_LOADED;
    }

    protected PullFileResult checkPageState() {
        // Checks run in priority order: a custom view wins over everything, then a missing
        // drawable, visibility, readiness, full-screen drawing and finally the anchor.
        if (mCustomView != null) {
            return new PullFileResult(PAGE_STATE_CUSTOM);
        }

        if (mPageDrawable == null) {
            return new PullFileResult(PAGE_STATE_UNKNOWN);
        }

        if (mPageDrawable.isVisible() == false) {
            return new PullFileResult(PAGE_STATE_INVISIBLE);
        }

        if (mPageDrawable.isReady() == false) {
            return new PullFileResult(PAGE_STATE_LOADING);
        }

        // a full-screen page stays loading until it has been drawn successfully
        if (mPageDrawable.getShouldFullScreen() && mPageDrawable.getDrawingResult() != 1) {
            return new PullFileResult(PAGE_STATE_LOADING);
        }

        if (mPageDrawable.getPageAnchor().isEmpty()) {
            return new PullFileResult(PAGE_STATE_EMPTY);
        }

        return new PullFileResult(PAGE_STATE_LOADED);
    }

    protected void showLoading() {
        hideAll();
        // The loading view is built on the first call and afterwards reused by toggling its
        // visibility.
        if (mLoadingView == null) {
            mLoadingView = new FrameLayout(getContext());
            mLoadingView.setBackgroundDrawable(new DocPageLoadingDrawable(getContext()));
            addView(mLoadingView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        mLoadingView.setVisibility(VISIBLE);
        mLoadingView.invalidate();
    }

    protected void hideAll() {
        if (mLoadingView != null) {
            mLoadingView.setVisibility(INVISIBLE);
        }
    }

    protected int statusColor() {
        return mReadingFeature.getStatusColor();
    }

    protected int titleColor() {
        // Custom and dark themes take the theme's body color for both title and body; otherwise
        // fixed greys are used, darker for titles (0x33) than for body text (0x66).
        if (mReadingFeature.inCustomTheme() || mReadingFeature.inDarkTheme()) {
            return mReadingFeature.getBodyColor();
        }
        return Color.rgb(0x33, 0x33, 0x33);
    }

    protected int bodyColor() {
        if (mReadingFeature.inCustomTheme() || mReadingFeature.inDarkTheme()) {
            return mReadingFeature.getBodyColor();
        }
        return Color.rgb(0x66, 0x66, 0x66);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        sStatusViewList.add(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        sStatusViewList.remove(this);
    }

    public void onBookDetailChange(boolean hasDetail) {
    }

    public void onPageActive() {
    }
}
