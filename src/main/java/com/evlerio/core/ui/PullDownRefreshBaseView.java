package com.evlerio.core.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * The head shown while content is pulled down to refresh it. It goes through the refresh states
 * (pull down, release, refreshing, done) and a subclass shows each one.
 */
public abstract class PullDownRefreshBaseView extends FrameLayout {

    public enum RefreshState {
        NO_REFRESH,
        DOWN_TO_REFRESH,
        RELEASE_TO_REFRESH,
        REFRESHING,
        REFRESH_DONE
    }

    private RefreshState mRefreshState = RefreshState.NO_REFRESH;

    public PullDownRefreshBaseView(Context context) {
        this(context, null);
    }

    public PullDownRefreshBaseView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RefreshState getRefreshState() {
        return mRefreshState;
    }

    /**
     * Moves to the state and shows it.
     */
    public void setRefreshState(RefreshState state) {
        if (state == null || state == mRefreshState) {
            return;
        }
        RefreshState from = mRefreshState;
        mRefreshState = state;
        switch (state) {
            case NO_REFRESH:
                runOnNoRefresh();
                break;
            case DOWN_TO_REFRESH:
                runOnDownToRefresh(from);
                break;
            case RELEASE_TO_REFRESH:
                runOnReleaseToRefresh();
                break;
            case REFRESHING:
                runOnRefreshing();
                break;
            case REFRESH_DONE:
                runOnRefreshDone();
                break;
            default:
                break;
        }
    }

    /**
     * The subclass has finished showing the done state: the head goes back to rest.
     */
    protected void onRefreshDone() {
        if (mRefreshState == RefreshState.REFRESH_DONE) {
            setRefreshState(RefreshState.NO_REFRESH);
        }
    }

    /**
     * How far the head is pulled, 1 being the distance that refreshes on release.
     */
    public abstract void setRate(float rate);

    protected abstract void runOnNoRefresh();

    protected abstract void runOnDownToRefresh(RefreshState from);

    protected abstract void runOnReleaseToRefresh();

    protected abstract void runOnRefreshing();

    protected abstract void runOnRefreshDone();
}
