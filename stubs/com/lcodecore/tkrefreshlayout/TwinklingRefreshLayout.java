// Stand-in for the TwinklingRefreshLayout SDK: a frame around a list with a refresh header and a load-more footer.
package com.lcodecore.tkrefreshlayout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * startRefresh shows the header and calls onRefresh; finishRefreshing ends it. Load more works the
 * same way through startLoadMore/finishLoadmore.
 */
public class TwinklingRefreshLayout extends FrameLayout {
    private IHeaderView mHeader;
    private IBottomView mBottom;
    private RefreshListenerAdapter mListener;
    private boolean mRefreshing = false;
    private boolean mLoadingMore = false;
    private boolean mEnableLoadmore = true;
    private boolean mAutoLoadMore = false;
    private float mMaxHeadHeight = 0;
    private float mHeaderHeight = 0;

    public TwinklingRefreshLayout(Context context) {
        super(context);
    }

    public TwinklingRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TwinklingRefreshLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    private void attach(View view, int gravity) {
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, gravity);
        addView(view, params);
        view.setVisibility(View.GONE);
    }

    public void setHeaderView(IHeaderView header) {
        if (mHeader != null) {
            removeView(mHeader.getView());
        }
        mHeader = header;
        if (header != null) {
            attach(header.getView(), android.view.Gravity.TOP);
        }
    }

    public void setBottomView(IBottomView bottom) {
        if (mBottom != null) {
            removeView(mBottom.getView());
        }
        mBottom = bottom;
        if (bottom != null) {
            attach(bottom.getView(), android.view.Gravity.BOTTOM);
        }
    }

    public void setOnRefreshListener(RefreshListenerAdapter listener) {
        mListener = listener;
    }

    public void setEnableLoadmore(boolean enable) {
        mEnableLoadmore = enable;
    }

    public void setAutoLoadMore(boolean auto) {
        mAutoLoadMore = auto;
    }

    public void setMaxHeadHeight(float height) {
        mMaxHeadHeight = height;
    }

    public void setHeaderHeight(float height) {
        mHeaderHeight = height;
    }

    public void startRefresh() {
        if (mRefreshing) {
            return;
        }
        mRefreshing = true;
        if (mHeader != null) {
            mHeader.getView().setVisibility(View.VISIBLE);
            mHeader.startAnim(mMaxHeadHeight, mHeaderHeight);
        }
        if (mListener != null) {
            mListener.onRefresh(this);
        }
    }

    public void finishRefreshing() {
        if (!mRefreshing) {
            return;
        }
        mRefreshing = false;
        if (mHeader != null) {
            mHeader.onFinish(new OnAnimEndListener() {
                @Override
                public void onAnimEnd() {
                    mHeader.reset();
                    mHeader.getView().setVisibility(View.GONE);
                }
            });
        }
        if (mListener != null) {
            mListener.onFinishRefresh();
        }
    }

    public void startLoadMore() {
        if (mLoadingMore || !mEnableLoadmore) {
            return;
        }
        mLoadingMore = true;
        if (mBottom != null) {
            mBottom.getView().setVisibility(View.VISIBLE);
            mBottom.startAnim(mMaxHeadHeight, mHeaderHeight);
        }
        if (mListener != null) {
            mListener.onLoadMore(this);
        }
    }

    public void finishLoadmore() {
        if (!mLoadingMore) {
            return;
        }
        mLoadingMore = false;
        if (mBottom != null) {
            mBottom.onFinish();
            mBottom.reset();
            mBottom.getView().setVisibility(View.GONE);
        }
        if (mListener != null) {
            mListener.onFinishLoadMore();
        }
    }

    public boolean isAutoLoadMore() {
        return mAutoLoadMore;
    }
}
