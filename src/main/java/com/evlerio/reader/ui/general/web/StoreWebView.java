package com.evlerio.reader.ui.general.web;

import android.content.Context;
import android.util.AttributeSet;

import com.evlerio.core.ui.PullDownRefreshView;
import com.evlerio.core.ui.WebpageView;

/**
 * The web view of the app's web pages: a {@link WebpageView} that knows whether it is a whole
 * page (type 0) or a part embedded in a native screen (type 1), and whether pulling it down
 * reloads it.
 */
public class StoreWebView extends WebpageView {
    public static final int TYPE_PAGE = 0;
    public static final int TYPE_EMBEDDED = 1;

    private int mWebViewType = TYPE_PAGE;
    private boolean mPullDownRefreshEnabled = true;
    private PullDownRefreshView.RefreshStyle mRefreshStyle = null;

    public StoreWebView(Context context) {
        this(context, null);
    }

    public StoreWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public int getWebViewType() {
        return mWebViewType;
    }

    public void setWebViewType(int type) {
        mWebViewType = type;
        // An embedded part scrolls with the screen around it, so it shows no thumb of its own.
        setThumbEnabled(type == TYPE_PAGE);
    }

    public boolean getPullDownRefreshEnabled() {
        return mPullDownRefreshEnabled;
    }

    public void setPullDownRefreshEnabled(boolean enabled) {
        mPullDownRefreshEnabled = enabled;
    }

    public PullDownRefreshView.RefreshStyle getRefreshStyle() {
        return mRefreshStyle;
    }

    public void setRefreshStyle(PullDownRefreshView.RefreshStyle style) {
        mRefreshStyle = style;
    }

    /**
     * Reloads the page when pulling down may refresh it; false when it may not.
     */
    public boolean pullDownRefresh() {
        if (!mPullDownRefreshEnabled) {
            return false;
        }
        reload();
        return true;
    }
}
