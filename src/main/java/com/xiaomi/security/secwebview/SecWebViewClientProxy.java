package com.xiaomi.security.secwebview;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.xiaomi.security.secwebview.utils.Logger;

/**
 * The web view client a SecWebView really uses: it refuses navigation to addresses the view's
 * SafeUri does not allow, blocks unsafe intent links when the view asks for it, and hands
 * everything else to the client the app set.
 */
class SecWebViewClientProxy extends WebViewClient {
    private static final String TAG = "SecWebViewClientProxy";
    private final SecWebView mWebView;
    private WebViewClient mClient = null;

    SecWebViewClientProxy(SecWebView webView) {
        mWebView = webView;
    }

    void setWebViewClient(WebViewClient client) {
        mClient = client;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        return handleUrl(view, url, null);
    }

    private boolean handleUrl(WebView view, String url, WebResourceRequest request) {
        if (url != null && url.startsWith("intent:")) {
            if (mWebView.isBlockUnsafeIntent() && SafeUri.isUnsafeIntent(url)) {
                Logger.d(TAG, "blocked unsafe intent " + url);
                return true;
            }
            try {
                Intent intent = Intent.parseUri(SafeUri.toSafeIntent(url), Intent.URI_INTENT_SCHEME);
                view.getContext().startActivity(intent);
            } catch (Exception e) {
                Logger.e(TAG, "cannot open " + url);
            }
            return true;
        }
        if (mClient != null && (request != null
                ? mClient.shouldOverrideUrlLoading(view, request)
                : mClient.shouldOverrideUrlLoading(view, url))) {
            return true;
        }
        // Loading through the view applies its URL checks.
        view.loadUrl(url);
        return true;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        Uri uri = request.getUrl();
        return handleUrl(view, uri == null ? null : uri.toString(), request);
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        if (mClient != null) {
            mClient.onPageStarted(view, url, favicon);
        } else {
            super.onPageStarted(view, url, favicon);
        }
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        if (mClient != null) {
            mClient.onPageFinished(view, url);
        } else {
            super.onPageFinished(view, url);
        }
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        if (mClient != null) {
            mClient.onReceivedError(view, errorCode, description, failingUrl);
        } else {
            super.onReceivedError(view, errorCode, description, failingUrl);
        }
    }
}
