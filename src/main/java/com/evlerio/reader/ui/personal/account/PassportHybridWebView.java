/*
 * Wraps a PassportHybridView subclass in a FrameLayout so that each of its hooks can be steered by
 * an IPassportHybridViewCallback passed in with the URL. loadUrl stores the callback and then
 * loads the page, and every overridden hook asks that callback first and the base view second. For
 * boolean hooks the two answers are OR-ed with short-circuiting, so a callback that returns true
 * prevents the base handling. With no callback, the base behaviour is unchanged.
 */
package com.evlerio.reader.ui.personal.account;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.xiaomi.passport.widget.PassportHybridView;

import java.util.Map;

public class PassportHybridWebView extends FrameLayout {

    /**
     * Field initializers run after the FrameLayout constructor returns, so getContext() already
     * yields the context passed in. Every constructor ends in the three-argument one, which adds
     * this view to fill the frame.
     */
    private final PassportHybridView mInternal = new PassportHybridViewInternal(getContext());

    /**
     * Null until the first loadUrl. Each later loadUrl replaces it, so hooks consult whichever
     * callback was set last.
     */
    private IPassportHybridViewCallback mCallback;

    public PassportHybridWebView(Context context) {
        this(context, null);
    }

    public PassportHybridWebView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PassportHybridWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        addView(mInternal, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    public void loadUrl(String url, IPassportHybridViewCallback callback) {
        // The callback is set before loading, so hooks fired by this load already see it.
        mCallback = callback;
        mInternal.loadUrl(url);
    }

    /**
     * An inner class, so each override reads the enclosing view's current mCallback at the moment
     * the hook fires.
     */
    private class PassportHybridViewInternal extends PassportHybridView {

        public PassportHybridViewInternal(Context context) {
            super(context);
        }

        @Override
        public boolean needRemoveAllCookies() {
            // Example: callback false and base true gives true. Callback true returns true without
            // calling the base method at all.
            if (PassportHybridWebView.this.mCallback != null) {
                return PassportHybridWebView.this.mCallback.needRemoveAllCookies() || super.needRemoveAllCookies();
            }
            return super.needRemoveAllCookies();
        }

        @Override
        public Map<String, String> extraAccountWebCookies() {
            // A null map from the callback falls back to the base cookies. Any non-null map, even
            // an empty one, replaces them.
            if (PassportHybridWebView.this.mCallback != null) {
                Map<String, String> map = PassportHybridWebView.this.mCallback.extraAccountWebCookies();
                if (map == null) {
                    return super.extraAccountWebCookies();
                } else {
                    return map;
                }
            }
            return super.extraAccountWebCookies();
        }

        @Override
        public boolean onPageStarted(WebView webView, String url, Bitmap favicon) {
            if (PassportHybridWebView.this.mCallback != null) {
                return PassportHybridWebView.this.mCallback.onPageStarted(webView, url, favicon) || super.onPageStarted(webView, url, favicon);
            }
            return super.onPageStarted(webView, url, favicon);
        }

        @Override
        public boolean onPageFinished(WebView webView, String url) {
            if (PassportHybridWebView.this.mCallback != null) {
                return PassportHybridWebView.this.mCallback.onPageFinished(webView, url) || super.onPageFinished(webView, url);
            }
            return super.onPageFinished(webView, url);
        }

        @Override
        public boolean onReceivedLoginRequest(WebView webView, String url, String userId, String session) {
            if (PassportHybridWebView.this.mCallback != null) {
                return PassportHybridWebView.this.mCallback.onReceivedLoginRequest(webView, url, userId, session) || super.onReceivedLoginRequest(webView, url, userId, session);
            }
            return super.onReceivedLoginRequest(webView, url, userId, session);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView webView, String url) {
            if (PassportHybridWebView.this.mCallback != null) {
                return PassportHybridWebView.this.mCallback.shouldOverrideUrlLoading(webView, url) || super.shouldOverrideUrlLoading(webView, url);
            }
            return super.shouldOverrideUrlLoading(webView, url);
        }

        /**
         * As with the other boolean hooks, the base onLoginEnd runs only when there is no callback
         * or the callback returns false.
         */
        @Override
        public boolean onLoginEnd(String userId, String session) {
            if (PassportHybridWebView.this.mCallback != null) {
                return PassportHybridWebView.this.mCallback.onLoginEnd(userId, session) || super.onLoginEnd(userId, session);
            }
            return super.onLoginEnd(userId, session);
        }

        @Override
        public boolean onNeedReLogin() {
            if (PassportHybridWebView.this.mCallback != null) {
                return PassportHybridWebView.this.mCallback.onNeedReLogin() || super.onNeedReLogin();
            }
            return super.onNeedReLogin();
        }

        @Override
        public boolean onAuthEnd(String code) {
            if (PassportHybridWebView.this.mCallback != null) {
                return PassportHybridWebView.this.mCallback.onAuthEnd(code) || super.onAuthEnd(code);
            }
            return super.onAuthEnd(code);
        }

        @Override
        public boolean onBindPHEnd() {
            if (PassportHybridWebView.this.mCallback != null) {
                return PassportHybridWebView.this.mCallback.onBindPHEnd() || super.onBindPHEnd();
            }
            return super.onBindPHEnd();
        }
    }
}
