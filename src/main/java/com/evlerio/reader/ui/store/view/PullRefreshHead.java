/*
 * Adapts a core PullDownRefreshView to SmartRefreshLayout's RefreshHeader, so store pages can use
 * it as their pull-to-refresh header. The layout drives it through two calls. onStateChanged maps
 * the pull-down, release and refreshing states onto the view's own states. onFinish switches the
 * view to its done state and returns how long the layout should wait before retracting. Drag
 * progress, release, animator start, horizontal drag and colour callbacks are ignored, so the
 * view's look changes only with state.
 */
package com.evlerio.reader.ui.store.view;

import android.content.Context;
import android.view.View;

import androidx.annotation.NonNull;

import com.evlerio.core.ui.PullDownRefreshBaseView;
import com.evlerio.core.ui.PullDownRefreshView;
import com.evlerio.core.ui.UiUtils;
import com.evlerio.reader.ui.store.StoreUtils;
import com.scwang.smartrefresh.layout.api.RefreshHeader;
import com.scwang.smartrefresh.layout.api.RefreshKernel;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.constant.RefreshState;
import com.scwang.smartrefresh.layout.constant.SpinnerStyle;

public class PullRefreshHead implements RefreshHeader {
    @NonNull
    private final PullDownRefreshView mRefreshView;
    /**
     * Computed once from UiUtils.getScaledDuration, and returned by every onFinish.
     */
    private final int mFinishAnimDuration;

    public PullRefreshHead(@NonNull Context context) {
        mRefreshView = new PullDownRefreshView(context);
        mRefreshView.setRefreshStyle(PullDownRefreshView.RefreshStyle.STORE);
        // Starts in the pull-down state, so the view is ready before the first state change
        // arrives.
        mRefreshView.setRefreshState(PullDownRefreshBaseView.RefreshState.DOWN_TO_REFRESH);
        // The top padding from StoreUtils pushes the refresh content below the page header area.
        mRefreshView.setPadding(0,
                StoreUtils.get().getPageHeaderPaddingTop(context),
                0, 0);
        mFinishAnimDuration = UiUtils.getScaledDuration(1);
    }

    @NonNull
    @Override
    public View getView() {
        return mRefreshView;
    }

    @NonNull
    @Override
    public SpinnerStyle getSpinnerStyle() {
        // The header translates along with the content as it is pulled.
        return SpinnerStyle.Translate;
    }

    @Override
    public void onInitialized(@NonNull RefreshKernel kernel, int height, int extendHeight) {

    }

    @Override
    public void onMoving(boolean isDragging, float percent, int offset, int height, int maxDragHeight) {

    }

    @Override
    public void onReleased(@NonNull RefreshLayout layout, int height, int maxDragHeight) {

    }

    @Override
    public void onStartAnimator(@NonNull RefreshLayout layout, int height, int maxDragHeight) {

    }

    @Override
    public int onFinish(@NonNull RefreshLayout layout, boolean success) {
        mRefreshView.setRefreshState(PullDownRefreshBaseView.RefreshState.REFRESH_DONE);
        // Lets ancestors intercept touches again once the refresh ends. This assumes the view is
        // still attached, since getParent() is dereferenced.
        mRefreshView.getParent().requestDisallowInterceptTouchEvent(false);
        return mFinishAnimDuration;
    }

    @Override
    public void onStateChanged(@NonNull RefreshLayout layout, @NonNull RefreshState oldState, @NonNull RefreshState newState) {
        // Any other state leaves the view as it is. After finishing, the view keeps the
        // REFRESH_DONE state set by onFinish.
        switch (newState) {
            case PullDownToRefresh:
                mRefreshView.setRefreshState(
                        PullDownRefreshBaseView.RefreshState.DOWN_TO_REFRESH);
                break;
            case Refreshing:
                mRefreshView.setRefreshState(
                        PullDownRefreshBaseView.RefreshState.REFRESHING);
                break;
            case ReleaseToRefresh:
                mRefreshView.setRefreshState(
                        PullDownRefreshBaseView.RefreshState.RELEASE_TO_REFRESH);
                break;
        }
    }

    @Override
    public boolean isSupportHorizontalDrag() {
        // Horizontal drag is reported as unsupported, and onHorizontalDrag below does nothing.
        return false;
    }

    @Override
    public void onHorizontalDrag(float percentX, int offsetX, int offsetMax) {

    }

    @Override
    public void setPrimaryColors(int... colors) {

    }
}
