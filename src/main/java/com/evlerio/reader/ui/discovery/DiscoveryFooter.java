/*
 * Load-more footer for the refresh layout: a centered line of text that follows the layout's
 * callbacks, showing pull-up, then loading once the animation starts, then done when it finishes,
 * until reset.
 */
package com.evlerio.reader.ui.discovery;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.evlerio.core.ui.UiUtils;
import com.evlerio.readercore.R;
import com.lcodecore.tkrefreshlayout.IBottomView;

/**
 * 加载更多的footer
 */
public class DiscoveryFooter implements IBottomView {
    private final TextView mFooterView;
    /**
     * Starts as DONE so that the constructor's switch to PULL_UP gets past the equality guard and
     * sets the first label.
     */
    private FooterState mFooterState = FooterState.DONE;

    public DiscoveryFooter(Context context) {
        mFooterView = new TextView(context);
        mFooterView.setGravity(Gravity.CENTER);
        mFooterView.setTextColor(0xffa8a8a9);
        mFooterView.setTextSize(12);
        int padding = UiUtils.dip2px(context, 10);
        mFooterView.setPadding(0, padding, 0, padding);
        setFooterState(FooterState.PULL_UP);
    }

    @Override
    public View getView() {
        return mFooterView;
    }

    @Override
    public void onPullingUp(float fraction, float maxHeadHeight, float headHeight) {
    }

    @Override
    public void onPullReleasing(float fraction, float maxHeadHeight, float headHeight) {

    }

    @Override
    public void startAnim(float maxHeadHeight, float headHeight) {
        // The loading label appears once the layout starts the load animation.
        setFooterState(FooterState.LOADING);
    }

    @Override
    public void onFinish() {
        setFooterState(FooterState.DONE);
    }

    @Override
    public void reset() {
        setFooterState(FooterState.PULL_UP);
    }

    private enum FooterState {
        PULL_UP,
        LOADING,
        DONE
    }

    private void setFooterState(FooterState newState) {
        // Skips setText when the state is unchanged, so repeated onFinish calls leave the label
        // alone.
        if (mFooterState == newState) {
            return;
        }
        switch (newState) {
            case LOADING:
                mFooterView.setText(R.string.discovery__footer_view__loading_more);
                break;
            case PULL_UP:
                mFooterView.setText(R.string.discovery__footer_view__pull_up);
                break;
            case DONE:
                mFooterView.setText(R.string.discovery__footer_view__load_done);
                break;
        }
        mFooterState = newState;
    }
}
