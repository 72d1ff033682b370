package com.evlerio.reader.ui.general.web;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.evlerio.core.app.Controller;
import com.evlerio.core.app.ManagedContextBase;
import com.evlerio.core.diagnostic.Debugger;
import com.evlerio.core.diagnostic.LogLevel;
import com.evlerio.core.sys.MainThread;
import com.evlerio.core.sys.UnsafeRunnable;
import com.evlerio.core.ui.PullDownRefreshView;
import com.evlerio.core.ui.UiUtils;
import com.evlerio.core.ui.WebpageClient;
import com.evlerio.core.ui.WebpageView;
import com.evlerio.reader.common.ui.SystemUiConditioner;
import com.evlerio.reader.domain.cloud.DkUserPrivilegeManager;
import com.evlerio.reader.services.UserVipStatus;
import com.evlerio.reader.ui.general.PageHeaderView;
import com.evlerio.readercore.R;

import org.json.JSONObject;

/**
 * A page showing one of the app's web pages: a header with the page's title over a web view,
 * with a loading view while the page loads and an error state when it can't. Pages talk to the
 * app through {@link JavascriptImpl} (the "Dk" object of the page's script): a call names its
 * message id, the app answers by calling back the page's script with that id.
 */
public class StorePageController extends Controller implements WebClientCallback, SystemUiConditioner,
        DkUserPrivilegeManager.UserVipStatusChangedListener {
    private static final String TAG = "store_page";
    public static final String JS_INTERFACE_NAME = "Dk";

    protected StoreWebView mWebView;
    protected View mPageLoadingView;
    /** The frame holding the web view (the web view itself when it has no frame of its own). */
    protected View mWebRootView;
    protected PageHeaderView mHeaderView;

    private final JavascriptImpl mJavascriptImpl;
    private String mUrl = "";
    private String mPageTitle = "";
    private boolean mHasTitle = true;
    private boolean mPageTitleLeft = true;
    private boolean mTransparent = false;
    private boolean mPageError = false;
    private boolean mWokenUp = false;
    private boolean mUrlPending = false;

    public StorePageController(ManagedContextBase context) {
        super(context);
        initContentView();
        setupViews();
        mJavascriptImpl = newJavascriptImpl();
        if (mJavascriptImpl != null) {
            mWebView.addJavascriptInterface(mJavascriptImpl, JS_INTERFACE_NAME);
        }
        mWebView.setWebpageClient(new WebpageClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebpageView view, String url) {
                return StorePageController.this.shouldOverrideUrlLoading(url);
            }

            @Override
            public void onPageStarted(WebpageView view, String url, Bitmap favicon) {
                mPageError = false;
                showLoading(true);
            }

            @Override
            public void onPageFinished(WebpageView view, String url) {
                showLoading(false);
                StorePageController.this.onPageFinished(view, url);
            }

            @Override
            public void onReceivedError(WebpageView view, int errorCode, String description, String failingUrl) {
                mPageError = true;
                showLoading(false);
                Debugger.get().printLine(LogLevel.WARNING, TAG, "page error %d at %s", errorCode, failingUrl);
                webPageError(errorCode == android.webkit.WebViewClient.ERROR_TIMEOUT);
            }
        });
        mWebView.setWebpageChromeClient(new DefaultWebChromeClient(this));
    }

    /**
     * A page for a web address, its title taken from the page.
     */
    public static StorePageController createWebPage(ManagedContextBase context) {
        return new StorePageController(context);
    }

    /**
     * Makes the page's content view; subclasses may use their own layout holding a
     * {@link StoreWebView} with the id general__store_web_view.
     */
    protected void initContentView() {
    }

    private void setupViews() {
        View web = getContentView() == null ? null : getContentView().findViewById(R.id.general__store_web_view);
        if (web instanceof StoreWebView) {
            mWebView = (StoreWebView) web;
            final View header = getContentView().findViewById(R.id.general__store_web_header);
            mHeaderView = header instanceof PageHeaderView ? (PageHeaderView) header : null;
        } else {
            final LinearLayout root = new LinearLayout(getContext());
            root.setOrientation(LinearLayout.VERTICAL);
            root.setBackgroundColor(Color.WHITE);
            mHeaderView = new PageHeaderView(getContext());
            root.addView(mHeaderView, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            final FrameLayout body = new FrameLayout(getContext());
            mWebView = new StoreWebView(getContext());
            mWebView.setId(R.id.general__store_web_view);
            body.addView(mWebView, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            root.addView(body, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
            if (getContentView() instanceof ViewGroup) {
                ((ViewGroup) getContentView()).addView(root, new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            } else {
                setContentView(root);
            }
        }
        final ProgressBar loading = new ProgressBar(getContext());
        loading.setIndeterminate(true);
        loading.setVisibility(View.GONE);
        if (mWebView.getParent() instanceof FrameLayout) {
            ((FrameLayout) mWebView.getParent()).addView(loading, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        } else if (getContentView() instanceof FrameLayout) {
            ((FrameLayout) getContentView()).addView(loading, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        }
        mPageLoadingView = loading;
        mWebRootView = mWebView.getParent() instanceof ViewGroup && mWebView.getParent() != getContentView()
                ? (View) mWebView.getParent() : mWebView;
        if (mHeaderView != null) {
            mHeaderView.setVisibility(mHasTitle ? View.VISIBLE : View.GONE);
        }
    }

    private void showLoading(boolean loading) {
        if (mPageLoadingView != null) {
            mPageLoadingView.setVisibility(loading ? View.VISIBLE : View.GONE);
        }
    }

    // ---- page

    public void loadUrl(String url) {
        mUrl = url == null ? "" : url;
        mUrlPending = !(isActive() || mWokenUp);
        if (!mUrlPending) {
            mWebView.loadUrl(mUrl);
        }
    }

    public String getCurrentUrl() {
        final String current = mWebView.getCurrentUrl();
        return TextUtils.isEmpty(current) ? mUrl : current;
    }

    /**
     * Loads the page now, before the page is shown (for pages kept out of sight).
     */
    public void wakeUp() {
        if (!mWokenUp) {
            mWokenUp = true;
            if (!TextUtils.isEmpty(mUrl) && TextUtils.isEmpty(mWebView.getCurrentUrl())) {
                mUrlPending = false;
                mWebView.loadUrl(mUrl);
            }
        }
    }

    public void refresh() {
        mWebView.reload();
    }

    /**
     * Whether the last load failed.
     */
    public boolean checkPageError() {
        return mPageError;
    }

    public void setHasTitle(boolean hasTitle) {
        mHasTitle = hasTitle;
        if (mHeaderView != null) {
            mHeaderView.setVisibility(hasTitle ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void setPageTitle(String title) {
        mPageTitle = title == null ? "" : title;
        if (mHeaderView != null) {
            if (mPageTitleLeft) {
                mHeaderView.setLeftTitle(mPageTitle);
            } else {
                mHeaderView.setCenterTitle(mPageTitle);
            }
        }
    }

    public String getPageTitle() {
        return mPageTitle;
    }

    /**
     * Whether the title stands on the left (beside the back button) or in the centre.
     */
    public void setPageTitleLeft(boolean left) {
        mPageTitleLeft = left;
        setPageTitle(mPageTitle);
    }

    public void setTransparent(boolean transparent) {
        mTransparent = transparent;
        if (getContentView() != null) {
            getContentView().setBackgroundColor(transparent ? Color.TRANSPARENT : Color.WHITE);
        }
        mWebView.setBackgroundColor(transparent ? Color.TRANSPARENT : Color.WHITE);
    }

    public boolean transparent() {
        return mTransparent;
    }

    public void setRefreshStyle(PullDownRefreshView.RefreshStyle style) {
        mWebView.setRefreshStyle(style);
    }

    @Override
    public void showDialog(String message, boolean confirm, final JsResult result) {
        if (getActivity() == null) {
            result.cancel();
            return;
        }
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()).setMessage(message)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        result.confirm();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        result.cancel();
                    }
                });
        if (confirm) {
            builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    result.cancel();
                }
            });
        }
        builder.show();
    }

    // ---- events between the page and the app

    /**
     * The view holding the page stopped scrolling: the page hears the "scrollEnd" event (e.g. to
     * count what came into view).
     */
    public void notifyScrollEnd() {
        triggerEventOnCurrentUrl("scrollEnd", "");
    }

    /**
     * Calls the current page's script handler for the event with the parameter (JSON text).
     */
    public void triggerEventOnCurrentUrl(String event, String param) {
        final String script = "javascript:window." + JS_INTERFACE_NAME + "_onEvent && window."
                + JS_INTERFACE_NAME + "_onEvent(" + JSONObject.quote(event) + ", "
                + JSONObject.quote(param == null ? "" : param) + ")";
        MainThread.run(new Runnable() {
            @Override
            public void run() {
                mWebView.loadUrl(script);
            }
        });
    }

    /**
     * An event the page sends to the app; returns whether it was handled here. The default
     * handles "close" (leaves the page) and "setTitle".
     */
    protected boolean broadcastEvent(String method, String param) {
        if ("close".equals(method)) {
            MainThread.run(new Runnable() {
                @Override
                public void run() {
                    requestDetach();
                }
            });
            return true;
        } else if ("setTitle".equals(method)) {
            final String title = param;
            MainThread.run(new Runnable() {
                @Override
                public void run() {
                    setPageTitle(title);
                }
            });
            return true;
        }
        return false;
    }

    /**
     * The part of the page that is on screen, in dip, as JSON (left, top, right, bottom).
     */
    protected String getWebViewViewportBounds() {
        try {
            final JSONObject bounds = new JSONObject();
            bounds.put("left", 0);
            bounds.put("top", 0);
            bounds.put("right", UiUtils.roundPx2dip(getContext(), mWebView.getWidth()));
            bounds.put("bottom", UiUtils.roundPx2dip(getContext(), mWebView.getHeight()));
            return bounds.toString();
        } catch (Throwable t) {
            return new JSONObject().toString();
        }
    }

    protected JavascriptImpl newJavascriptImpl() {
        return new JavascriptImpl();
    }

    /**
     * Links to other web pages open in this page; other schemes go to the app's screens.
     */
    protected boolean shouldOverrideUrlLoading(String url) {
        final Uri uri = Uri.parse(url);
        final String scheme = uri.getScheme();
        return !("http".equals(scheme) || "https".equals(scheme) || "file".equals(scheme)
                || "about".equals(scheme) || "javascript".equals(scheme));
    }

    // ---- hooks

    public void onPageFinished(WebpageView view, String url) {
    }

    public void onPageHeightChange(int height) {
    }

    protected void webPageError(boolean timeout) {
    }

    // ---- life

    /**
     * The user's VIP state changed (e.g. after buying VIP in this page): the page hears it as the
     * "vipChanged" event and may refresh itself.
     */
    @Override
    public void onPrivilegeChanged(UserVipStatus status) {
        triggerEventOnCurrentUrl("vipChanged", "");
    }

    private boolean mVipListening = false;

    @Override
    protected void onActive(boolean first) {
        super.onActive(first);
        if (!mVipListening && DkUserPrivilegeManager.get() != null) {
            DkUserPrivilegeManager.get().addVipListener(this);
            mVipListening = true;
        }
        if (mUrlPending) {
            mUrlPending = false;
            if (!TextUtils.isEmpty(mUrl)) {
                mWebView.loadUrl(mUrl);
            }
        } else if (first && !TextUtils.isEmpty(mUrl) && TextUtils.isEmpty(mWebView.getCurrentUrl())) {
            mWebView.loadUrl(mUrl);
        }
        mWebView.onResume();
    }

    @Override
    protected void onDeactive() {
        mWebView.onPause();
        super.onDeactive();
    }

    @Override
    protected void onDetachFromStub() {
        super.onDetachFromStub();
        if (mVipListening && DkUserPrivilegeManager.get() != null) {
            DkUserPrivilegeManager.get().removeVipListener(this);
            mVipListening = false;
        }
        if (mJavascriptImpl != null) {
            mWebView.removeJavascriptInterface(JS_INTERFACE_NAME);
        }
    }

    @Override
    protected boolean onBack() {
        if (mWebView.canGoBack()) {
            mWebView.goBack();
            return true;
        }
        return super.onBack();
    }

    /**
     * The script side of the page: the page calls these with a JSON parameter holding its message
     * id ("msgid"); the answers go back to the page's "Dk_notify" handler.
     */
    public class JavascriptImpl {
        /**
         * The page confirms that the book (its uuid) may be paid automatically from now on; pages
         * that sell chapters handle it.
         */
        @JavascriptInterface
        public void confirmAutoPay(String uuid) {
        }

        /**
         * Runs a page call on the main thread; a failing call is logged.
         */
        protected void handleJsCall(final UnsafeRunnable runnable) {
            MainThread.run(new Runnable() {
                @Override
                public void run() {
                    try {
                        runnable.run();
                    } catch (Throwable t) {
                        Debugger.get().printThrowable(LogLevel.ERROR, TAG, "a page call failed", t);
                    }
                }
            });
        }

        protected void web_notifyWeb(String messageId, int code) {
            web_notifyWeb(messageId, code, null);
        }

        protected void web_notifyWeb(String messageId, int code, JSONObject data) {
            try {
                final JSONObject message = new JSONObject();
                message.put("msgid", messageId);
                message.put("status", code);
                if (data != null) {
                    message.put("data", data);
                }
                final String script = "javascript:window." + JS_INTERFACE_NAME + "_notify && window."
                        + JS_INTERFACE_NAME + "_notify(" + message.toString() + ")";
                MainThread.run(new Runnable() {
                    @Override
                    public void run() {
                        mWebView.loadUrl(script);
                    }
                });
            } catch (Throwable t) {
                Debugger.get().printThrowable(LogLevel.ERROR, TAG, "a page answer failed", t);
            }
        }

        /**
         * An event from the page: {"method": ..., "param": ...}.
         */
        @JavascriptInterface
        public void broadcast(final String params) {
            handleJsCall(new UnsafeRunnable() {
                @Override
                public void run() throws Exception {
                    final JSONObject json = new JSONObject(params);
                    broadcastEvent(json.getString("method"), json.optString("param"));
                }
            });
        }

        @JavascriptInterface
        public void setTitle(final String title) {
            handleJsCall(new UnsafeRunnable() {
                @Override
                public void run() throws Exception {
                    setPageTitle(title);
                }
            });
        }

        @JavascriptInterface
        public void close() {
            handleJsCall(new UnsafeRunnable() {
                @Override
                public void run() throws Exception {
                    requestDetach();
                }
            });
        }

        @JavascriptInterface
        public String getViewportBounds() {
            return getWebViewViewportBounds();
        }

        @JavascriptInterface
        public void onPageHeightChanged(final String height) {
            handleJsCall(new UnsafeRunnable() {
                @Override
                public void run() throws Exception {
                    onPageHeightChange(UiUtils.dip2px(getContext(), Float.parseFloat(height)));
                }
            });
        }
    }
}
