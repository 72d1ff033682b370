/*
 * Shows the header above pulled-down content and swaps its icon animations and tip labels as the
 * pull moves through its states. The base class calls the runOn* hooks on each state change. Those
 * hooks use the views that initNormalView or initComicView look up. setRefreshStyle can inflate a
 * different layout, so the view fields are replaced after construction.
 */
package com.evlerio.core.ui;

import android.content.Context;
import android.graphics.drawable.Animatable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.evlerio.core.sys.MainThread;
import com.evlerio.reader.ui.general.DkLabelView;
import com.evlerio.readerbase.R;

public class PullDownRefreshView extends PullDownRefreshBaseView {
    /**
     * Built once and kept across style changes; it is added again whenever the normal layout is
     * rebuilt.
     */
    private final ImageView mBackgroundView;
    private ImageView mRefreshIconView;
    private DkLabelView mPullDownTipView;
    private DkLabelView mReleaseTipView;
    private DkLabelView mRefreshingTipView;
    private DkLabelView mRefreshDoneTipView;

    private RefreshStyle mStyle = RefreshStyle.NORMAL;
    /**
     * Root of the inflated layout; setRefreshStyle sets its padding for each style.
     */
    private View mContentView;

    public PullDownRefreshView(Context context) {
        this(context, null);
    }

    public PullDownRefreshView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Content goes in first and the background after it, the same child order that
        // setRefreshStyle restores when it leaves COMIC.
        initNormalView();

        mBackgroundView = new ImageView(getContext());
        addView(mBackgroundView, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    @Override
    protected void runOnNoRefresh() {
        clearRefreshAnim();

        mPullDownTipView.setVisibility(View.INVISIBLE);
        mReleaseTipView.setVisibility(View.INVISIBLE);
        mRefreshingTipView.setVisibility(View.INVISIBLE);
        mRefreshDoneTipView.setVisibility(View.INVISIBLE);
    }

    @Override
    protected void runOnDownToRefresh(RefreshState from) {
        mPullDownTipView.setVisibility(View.VISIBLE);
        // Moving back from RELEASE_TO_REFRESH reverses runOnReleaseToRefresh, which flies the icon
        // in only for non-COMIC styles, so the fly-out follows the same rule.
        if (from == RefreshState.RELEASE_TO_REFRESH) {
            if (mStyle != RefreshStyle.COMIC) {
                flyRefreshIconOut();
            }
            mReleaseTipView.setVisibility(View.INVISIBLE);
        } else if (from == RefreshState.REFRESH_DONE) {
            clearRefreshAnim();
            mRefreshDoneTipView.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    protected void runOnReleaseToRefresh() {
        mReleaseTipView.setVisibility(View.VISIBLE);
        mPullDownTipView.setVisibility(View.INVISIBLE);
        if (mStyle != RefreshStyle.COMIC) {
            flyRefreshIconIn();
        }
    }

    @Override
    protected void runOnRefreshing() {
        mRefreshingTipView.setVisibility(View.VISIBLE);
        mReleaseTipView.setVisibility(View.INVISIBLE);
        rotateRefreshIcon();
    }

    @Override
    protected void runOnRefreshDone() {
        clearRefreshAnim();

        mRefreshDoneTipView.setVisibility(View.VISIBLE);
        mRefreshingTipView.setVisibility(View.INVISIBLE);
        // onRefreshDone runs later on the main thread, so the done tip stays visible for the
        // scaled duration first.
        MainThread.runLater(new Runnable() {
            @Override
            public void run() {
                onRefreshDone();
            }
        }, UiUtils.getScaledDuration(1));
    }

    @Override
    public void setRate(float rate) {

    }

    public enum RefreshStyle {
        NORMAL,
        STORE,
        COMIC
    }

    /**
     * Only moves into or out of COMIC rebuild the children. For example, NORMAL to STORE keeps the
     * views and only sets the background image and 10dp top and 5dp bottom padding. Moving into
     * COMIC drops the background view, and leaving COMIC adds it back. Every style sets the
     * padding again, because a rebuilt content view starts with the layout's own padding.
     */
    public void setRefreshStyle(RefreshStyle style) {
        if (mStyle == style) {
            return;
        }

        if (style == RefreshStyle.COMIC) {
            removeAllViews();
            initComicView();
        } else if (mStyle == RefreshStyle.COMIC) {
            removeAllViews();
            initNormalView();
            addView(mBackgroundView, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }
        mStyle = style;

        if (mStyle == RefreshStyle.STORE) {
            mBackgroundView.setImageResource(R.drawable.general__shared__refresh_background);
            mContentView.setPadding(0, UiUtils.dip2px(getContext(), 10), 0, UiUtils.dip2px(getContext(), 5));
        } else if (mStyle == RefreshStyle.COMIC) {
            mContentView.setPadding(0, 0, 0, 0);
        } else {
            mContentView.setPadding(0, 0, 0, UiUtils.dip2px(getContext(), 10));
        }
    }

    /**
     * Uses the same ids as the normal layout, so the runOn* hooks work with either layout. The
     * lookups must follow removeAllViews and addView so the fields point at the attached views.
     */
    private void initComicView() {
        mContentView = LayoutInflater.from(getContext())
                .inflate(R.layout.general__web_pull_refresh_comic_view, this, false);

        addView(mContentView);

        mRefreshIconView = (ImageView) findViewById(R.id.general__web_pull_refresh_view__icon);
        mPullDownTipView = (DkLabelView) findViewById(R.id.general__web_pull_refresh_view__pull_down_tip);
        mReleaseTipView = (DkLabelView) findViewById(R.id.general__web_pull_refresh_view__release_tip);
        mRefreshingTipView = (DkLabelView) findViewById(R.id.general__web_pull_refresh_view__refreshing_tip);
        mRefreshDoneTipView = (DkLabelView) findViewById(R.id.general__web_pull_refresh_view__refreshed_tip);
    }

    private void initNormalView() {
        mContentView = LayoutInflater.from(getContext()).inflate(R.layout.general__web_pull_refresh_view, this, false);
        addView(mContentView);

        mRefreshIconView = (ImageView) findViewById(R.id.general__web_pull_refresh_view__icon);
        mPullDownTipView = (DkLabelView) findViewById(R.id.general__web_pull_refresh_view__pull_down_tip);
        mReleaseTipView = (DkLabelView) findViewById(R.id.general__web_pull_refresh_view__release_tip);
        mRefreshingTipView = (DkLabelView) findViewById(R.id.general__web_pull_refresh_view__refreshing_tip);
        mRefreshDoneTipView = (DkLabelView) findViewById(R.id.general__web_pull_refresh_view__refreshed_tip);
    }

    final private void flyRefreshIconIn() {
        UiUtils.flyView(mRefreshIconView, 0, 0, -1f, 0f, UiUtils.getScaledDuration(0), true, null);
    }

    final private void flyRefreshIconOut() {
        UiUtils.flyViewOutOfTop(mRefreshIconView, null);
    }

    /**
     * The icon's drawable must implement Animatable, or this cast throws.
     */
    final private void rotateRefreshIcon() {
        ((Animatable) mRefreshIconView.getDrawable()).start();
    }

    /**
     * setVisible is called with restart true before stop, which resets the drawable's animation.
     * clearAnimation then cancels any fly-in or fly-out still running on the view.
     */
    final private void clearRefreshAnim() {
        mRefreshIconView.getDrawable().setVisible(true, true);
        ((Animatable) mRefreshIconView.getDrawable()).stop();
        mRefreshIconView.clearAnimation();
    }
}
