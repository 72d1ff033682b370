package com.evlerio.core.ui;

import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Message;
import android.view.KeyEvent;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceResponse;

/**
 * Told of the loading of a {@link WebpageView}'s page; the defaults act as the platform's web
 * view client does.
 */
public class WebpageClient {
    public boolean shouldOverrideUrlLoading(WebpageView view, String url) {
        return false;
    }

    public void onPageStarted(WebpageView view, String url, Bitmap favicon) {
    }

    public void onPageFinished(WebpageView view, String url) {
    }

    public void onLoadResource(WebpageView view, String url) {
    }

    public WebResourceResponse shouldInterceptRequest(WebpageView view, String url) {
        return null;
    }

    public void onReceivedError(WebpageView view, int errorCode, String description, String failingUrl) {
    }

    public void onFormResubmission(WebpageView view, Message dontResend, Message resend) {
        dontResend.sendToTarget();
    }

    public void doUpdateVisitedHistory(WebpageView view, String url, boolean isReload) {
    }

    public void onReceivedSslError(WebpageView view, SslErrorHandler handler, SslError error) {
        handler.cancel();
    }

    public void onReceivedHttpAuthRequest(WebpageView view, HttpAuthHandler handler, String host, String realm) {
        handler.cancel();
    }

    public boolean shouldOverrideKeyEvent(WebpageView view, KeyEvent event) {
        return false;
    }

    public void onScaleChanged(WebpageView view, float oldScale, float newScale) {
    }

    public void onReceivedLoginRequest(WebpageView view, String realm, String account, String args) {
    }
}
