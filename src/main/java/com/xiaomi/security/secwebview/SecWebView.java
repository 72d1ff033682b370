/*
 * WebView subclass that routes every load through a SafeUri check and defers JavaScript interface
 * registration. Each constructor builds a fresh SafeUri, interface map and registered-name list,
 * turns on unsafe-intent blocking, and calls safeSettings. That installs a SecWebViewClientProxy
 * as the real client, applies the SecWebSettings lockdown, and sets the app data directory as the
 * allowed file path. loadUrl drops URLs that SafeUri rejects, and setWebViewClient hands the
 * client to the proxy. addJavascriptInterface only records objects; the no-argument
 * addJavascriptInterface registers any recorded ones not yet registered.
 */
package com.xiaomi.security.secwebview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.xiaomi.security.secwebview.utils.Logger;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

public class SecWebView extends WebView {
    private final String TAG = "SecWebView";
    private SafeUri mSafeUri;
    /**
     * Every requested interface by name, whether or not it is registered yet.
     */
    private Map<String, Object> mJsMap;
    /**
     * Names now registered with the underlying WebView; the mJsMap keys missing here are what the
     * next flush registers.
     */
    private List<String> mAddedJsList;
    private SecWebViewClientProxy mWebViewClient;
    private boolean mBlockUnsafeIntent;
    private SafeUrlSettingsCallback mSafeUrlSettingsCallback;
    private SecWebSettings mSecWebSettings;

    public SecWebView(Context context) {
        super(context);

        mSafeUri = new SafeUri();
        mJsMap = new ConcurrentHashMap<>();
        mAddedJsList = new Vector<>();
        mBlockUnsafeIntent = true;
        safeSettings();
    }

    public SecWebView(Context context, AttributeSet attrs) {
        super(context, attrs);

        mSafeUri = new SafeUri();
        mJsMap = new ConcurrentHashMap<>();
        mAddedJsList = new Vector<>();
        mBlockUnsafeIntent = true;
        safeSettings();
    }

    public SecWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        mSafeUri = new SafeUri();
        mJsMap = new ConcurrentHashMap<>();
        mAddedJsList = new Vector<>();
        mBlockUnsafeIntent = true;
        safeSettings();
    }

    public SecWebView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        mSafeUri = new SafeUri();
        mJsMap = new ConcurrentHashMap<>();
        mAddedJsList = new Vector<>();
        mBlockUnsafeIntent = true;
        safeSettings();
    }

    public SecWebView(Context context, AttributeSet attrs, int defStyle, boolean privateBrowsing) {
        super(context, attrs, defStyle, privateBrowsing);

        mSafeUri = new SafeUri();
        mJsMap = new ConcurrentHashMap<>();
        mAddedJsList = new Vector<>();
        mBlockUnsafeIntent = true;
        safeSettings();
    }

    /**
     * 设置WebView默认安全参数
     */
    public void safeSettings() {
        // Order: the settings object first, then the proxy client, so setWebViewClient has a proxy
        // to hand off to, then the lockdown, then the file path.
        mSecWebSettings = new SecWebSettings(this);
        safeWebViewClient();
        SecWebSettings.safeSettings(this);
        setSafeFilePath();
    }

    /**
     * 配置安全白名单host
     *
     * @param host 白名单host
     */
    public void addWhiteHost(String host) {
        mSafeUri.addWhiteHost(host);
    }

    public void removeWhiteHost(String host) {
        mSafeUri.removeWhiteHost(host);
    }

    public void addWhitePath(String path) {
        mSafeUri.addWhitePath(path);
    }

    public void removeWhitePath(String path) {
        mSafeUri.removeWhitePath(path);
    }

    public SafeUri getSafeUri() {
        return mSafeUri;
    }

    @SuppressLint("JavascriptInterface")
    protected void addJavascriptInterface() {
        // Only names missing from mAddedJsList are registered, so repeat calls add nothing twice;
        // a name re-put through addJavascriptInterface(Object, String) was dropped from the list
        // and is registered again with its new object.
        for (Map.Entry<String, Object> entry : mJsMap.entrySet()) {
            if (!mAddedJsList.contains(entry.getKey())) {
                super.addJavascriptInterface(entry.getValue(), entry.getKey());
                mAddedJsList.add(entry.getKey());
            }
        }
    }

    /**
     * Unregisters every recorded name but keeps mJsMap, so a later flush registers them all again.
     */
    public void removeJavascriptInterface() {
        for (String name: mJsMap.keySet()) {
            super.removeJavascriptInterface(name);
            mAddedJsList.remove(name);
        }
    }

    @Override
    public void addJavascriptInterface(Object object, String name) {
        /* 处理同名接口 */
        mAddedJsList.remove(name);
        // Dropping the name from the registered list first makes the next flush register the
        // replacement object.
        mJsMap.put(name, object);
    }

    @Override
    public void removeJavascriptInterface(String name) {
        // A null name is ignored; any other name is removed from both records and the WebView, so
        // a flush will not bring it back.
        if (name == null) {
            return;
        }

        mJsMap.remove(name);
        mAddedJsList.remove(name);
        super.removeJavascriptInterface(name);
    }

    private void setSafeFilePath() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // From API 24 the data directory is used; earlier it is the files directory's
                // parent, e.g. "/data/data/pkg/files/.." canonicalises to "/data/data/pkg". On
                // failure the path stays unset and only asset or resource file URLs pass.
                mSafeUri.setAllowFilePath(getContext().getDataDir().getCanonicalPath());
            } else {
                mSafeUri.setAllowFilePath(new File(getContext().getFilesDir().getCanonicalPath()
                +File.separator + "..").getCanonicalPath());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void loadUrl(String url) {
        // A rejected URL is dropped, with no log and no callback.
        if (mSafeUri.isAllowUrlLoading(url)) {
            Logger.d(TAG, "load url " + url);
            super.loadUrl(url);
        }
    }

    @Override
    public void loadUrl(String url, Map<String, String> additionalHttpHeaders) {
        if (mSafeUri.isAllowUrlLoading(url)) {
            Logger.d(TAG, "load url " + url);
            super.loadUrl(url, additionalHttpHeaders);
        }
    }

    @Override
    public void setWebViewClient(WebViewClient client) {
        // The proxy stays installed as the WebView's client; the given client goes to the proxy.
        mWebViewClient.setWebViewClient(client);
        Logger.d(TAG, "setWebViewClient" + client);
    }

    protected void setAllowHttp(boolean allow) {
        mSafeUri.setAllowHttp(allow);
    }

    public void setAllowUnsafeUrl(boolean allow, SafeUrlSettingsCallback callback) {
        // The callback is kept only while unsafe URLs are allowed; disabling clears it.
        mSafeUri.setAllowUnsafeUrl(allow);
        if (allow) {
            mSafeUrlSettingsCallback = callback;
        } else {
            mSafeUrlSettingsCallback = null;
        }
    }

    protected SafeUrlSettingsCallback getSafeUrlSettingsCallback() {
        return mSafeUrlSettingsCallback;
    }

    private void safeWebViewClient() {
         mWebViewClient = new SecWebViewClientProxy(this);
        Logger.d(TAG, "safeWebViewClient");
        // Calling super skips this class's override, so the proxy itself becomes the WebView's
        // client.
        super.setWebViewClient(mWebViewClient);
    }

    public void setBlockUnsafeIntent(boolean value) {
        mBlockUnsafeIntent = value;
    }

    public boolean isBlockUnsafeIntent() {
        return mBlockUnsafeIntent;
    }

    public void setSecuritySettings(boolean isAllow, String method, String verify) {
        mSecWebSettings.setSecuritySettings(isAllow, method, verify);
    }

    public SecWebSettings getSecWebSettings() {
        return mSecWebSettings;
    }
}
