/*
 * Pull-to-refresh header that maps the refresh layout's callbacks onto the states of a pull-down
 * refresh view: down-to-refresh while pulling, release-to-refresh at fraction 1 or more,
 * refreshing during the animation, and done on finish.
 */
package com.evlerio.reader.ui.discovery;

import android.content.Context;
import android.view.View;

import com.evlerio.core.ui.PullDownRefreshBaseView;
import com.evlerio.core.ui.PullDownRefreshView;
import com.lcodecore.tkrefreshlayout.IHeaderView;
import com.lcodecore.tkrefreshlayout.OnAnimEndListener;

/**
 * tkrefresh header
 */
public class DiscoveryHeader implements IHeaderView {
    private final PullDownRefreshView mRefreshView;

    public DiscoveryHeader(Context context) {
        mRefreshView = new PullDownRefreshView(context);
        mRefreshView.setRefreshStyle(PullDownRefreshView.RefreshStyle.STORE);
        mRefreshView.setRefreshState(PullDownRefreshBaseView.RefreshState.DOWN_TO_REFRESH);
    }

    @Override
    public View getView() {
        return mRefreshView;
    }

    @Override
    public void onPullingDown(float fraction, float maxHeadHeight, float headHeight) {
        // A fraction of 1 or more selects release-to-refresh; anything less, such as 0.6, falls
        // back to down-to-refresh.
        mRefreshView.setRefreshState(fraction >= 1 ? PullDownRefreshBaseView.RefreshState.RELEASE_TO_REFRESH : PullDownRefreshBaseView.RefreshState.DOWN_TO_REFRESH);
    }

    @Override
    public void onPullReleasing(float fraction, float maxHeadHeight, float headHeight) {
        // While the header springs back, the state only moves to release-to-refresh; a lower
        // fraction leaves it as it was.
        if (fraction >= 1f) {
            mRefreshView.setRefreshState(PullDownRefreshBaseView.RefreshState.RELEASE_TO_REFRESH);
        }
    }

    @Override
    public void startAnim(float maxHeadHeight, float headHeight) {
        mRefreshView.setRefreshState(PullDownRefreshBaseView.RefreshState.REFRESHING);
    }

    @Override
    public void onFinish(OnAnimEndListener animEndListener) {
        // The end callback runs before the done state is set, and a null listener is allowed.
        if (animEndListener != null) {
            animEndListener.onAnimEnd();
        }
        mRefreshView.setRefreshState(PullDownRefreshBaseView.RefreshState.REFRESH_DONE);
    }

    @Override
    public void reset() {
        mRefreshView.setRefreshState(PullDownRefreshBaseView.RefreshState.DOWN_TO_REFRESH);
    }
}
