/*
 * Declares hooks for a web login view: WebView page start and finish, URL override and login
 * requests. Others report login, authorization, re-login and phone-binding outcomes or control
 * cookies. All but one return boolean.
 */
package com.evlerio.reader.ui.personal.account;

import android.graphics.Bitmap;
import android.webkit.WebView;

import java.util.Map;

public interface IPassportHybridViewCallback {
    boolean onLoginEnd(String miId, String passToken);

    boolean onAuthEnd(String successUrl);

    boolean onNeedReLogin();

    boolean onPageStarted(WebView view, String url, Bitmap favicon);

    boolean onPageFinished(WebView view, String url);

    boolean needRemoveAllCookies();

    boolean onBindPHEnd();

    boolean onReceivedLoginRequest(WebView view, String url, String account, String realm);

    boolean shouldOverrideUrlLoading(WebView view, String url);

    Map<String, String> extraAccountWebCookies();
}
