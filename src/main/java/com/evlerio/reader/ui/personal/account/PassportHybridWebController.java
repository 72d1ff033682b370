/*
 * Shows a PassportHybridWebView in a popup and reduces its many hooks to a two-outcome
 * PassportHybridResponse. The response gets a userId/session pair when login ends, or failure on
 * back press or a re-login request. Where the callback returns true for page start, page finish,
 * login end or re-login, the view's default handling is skipped. False results and the null cookie
 * map leave the defaults in place.
 */
package com.evlerio.reader.ui.personal.account;

import android.graphics.Bitmap;
import android.util.Pair;
import android.webkit.WebView;

import com.evlerio.core.app.ManagedContextBase;
import com.evlerio.einkreader.R;
import com.evlerio.reader.common.ui.PopupsController;

import java.util.Map;

public class PassportHybridWebController extends PopupsController {

    private final PassportHybridWebView mHybridWebView;
    private final PassportHybridResponse<Pair<String, String>> mResponse;

    public PassportHybridWebController(ManagedContextBase context, PassportHybridResponse<Pair<String, String>> response) {
        super(context);
        mResponse = response;
        setContentView(R.layout.general__passport_hybrid_web_view);
        mHybridWebView = (PassportHybridWebView) findViewById(R.id.general__web_view);
    }

    /**
     * Back reports failure to the response and returns true, marking the key as handled.
     */
    @Override
    protected boolean onBack() {
        mResponse.onFailure();
        return true;
    }

    public void loadUrl(String url) {
        mHybridWebView.loadUrl(url, new IPassportHybridViewCallback() {
            @Override
            public boolean needRemoveAllCookies() {
                return false;
            }

            @Override
            public Map<String, String> extraAccountWebCookies() {
                return null;
            }

            // Returning true short-circuits the OR in PassportHybridWebView, so the wrapped view's
            // own onPageStarted and onPageFinished are never called.
            @Override
            public boolean onPageStarted(WebView webView, String url, Bitmap favicon) {
                return true;
            }

            @Override
            public boolean onPageFinished(WebView webView, String url) {
                return true;
            }

            @Override
            public boolean onReceivedLoginRequest(WebView webView, String userId, String session, String serviceToken) {
                return false;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                return false;
            }

            // The userId and session become the first and second members of the Pair. Returning
            // true skips the wrapped view's onLoginEnd.
            @Override
            public boolean onLoginEnd(String userId, String session) {
                mResponse.onSuccess(new Pair<>(userId, session));
                return true;
            }

            @Override
            public boolean onNeedReLogin() {
                mResponse.onFailure();
                return true;
            }

            @Override
            public boolean onAuthEnd(String code) {
                return false;
            }

            @Override
            public boolean onBindPHEnd() {
                return false;
            }
        });
    }
}
