// Stand-in for the Xiaomi passport SDK's sign-in web view: a WebView whose page events go to the
// hooks below. A page that redirects with userId and passToken parameters ends the sign-in
// (onLoginEnd).
package com.xiaomi.passport.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.HashMap;
import java.util.Map;

public class PassportHybridView extends WebView {

    public PassportHybridView(Context context) {
        super(context);
        setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                PassportHybridView.this.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                PassportHybridView.this.onPageFinished(view, url);
            }

            @Override
            public void onReceivedLoginRequest(WebView view, String realm, String account, String args) {
                PassportHybridView.this.onReceivedLoginRequest(view, realm, account, args);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Uri uri = Uri.parse(url);
                String userId = uri.getQueryParameter("userId");
                String passToken = uri.getQueryParameter("passToken");
                if (!TextUtils.isEmpty(userId) && !TextUtils.isEmpty(passToken)) {
                    return onLoginEnd(userId, passToken);
                }
                if ("true".equals(uri.getQueryParameter("needReLogin"))) {
                    return onNeedReLogin();
                }
                if ("true".equals(uri.getQueryParameter("authEnd"))) {
                    return onAuthEnd(url);
                }
                if ("true".equals(uri.getQueryParameter("bindPhoneEnd"))) {
                    return onBindPHEnd();
                }
                return PassportHybridView.this.shouldOverrideUrlLoading(view, url);
            }
        });
    }

    @Override
    public void loadUrl(String url) {
        if (needRemoveAllCookies()) {
            CookieManager.getInstance().removeAllCookies(null);
        }
        Map<String, String> cookies = extraAccountWebCookies();
        if (cookies != null) {
            for (Map.Entry<String, String> e : cookies.entrySet()) {
                CookieManager.getInstance().setCookie(url, e.getKey() + "=" + e.getValue());
            }
        }
        super.loadUrl(url);
    }

    public boolean needRemoveAllCookies() {
        return false;
    }

    public Map<String, String> extraAccountWebCookies() {
        return new HashMap<>();
    }

    public boolean onPageStarted(WebView webView, String url, Bitmap favicon) {
        return false;
    }

    public boolean onPageFinished(WebView webView, String url) {
        return false;
    }

    public boolean onReceivedLoginRequest(WebView webView, String url, String userId, String session) {
        return false;
    }

    public boolean shouldOverrideUrlLoading(WebView webView, String url) {
        return false;
    }

    public boolean onLoginEnd(String userId, String passToken) {
        return false;
    }

    /**
     * The page says the sign-in expired and must be done again.
     */
    public boolean onNeedReLogin() {
        return false;
    }

    /**
     * An authorisation page ended; the argument is its success address.
     */
    public boolean onAuthEnd(String successUrl) {
        return false;
    }

    /**
     * A phone-binding page ended.
     */
    public boolean onBindPHEnd() {
        return false;
    }
}
