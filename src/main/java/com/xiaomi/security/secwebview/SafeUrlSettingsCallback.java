/*
 * Receives the SecWebView whose setAllowUnsafeUrl stored it while allowing unsafe URLs.
 */
package com.xiaomi.security.secwebview;

public interface SafeUrlSettingsCallback {
    void onSafeUrlLoading(SecWebView view);
}
