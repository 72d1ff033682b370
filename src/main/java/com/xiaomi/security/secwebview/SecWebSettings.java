/*
 * Holds per-view security flags that can only be switched on with an RSA signature, and offers
 * static helpers that lock down a WebView's settings. setSecuritySettings checks a Base64
 * SHA256withRSA signature over "package/contextClass/method" against the embedded public key and
 * stores the outcome in the flag named by the method. The static safeSettings applies every
 * lockdown helper in one call; each helper gates on the SDK level where its setting needs it.
 */
package com.xiaomi.security.secwebview;

import android.content.Context;
import android.os.Build;
import android.util.Base64;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.xiaomi.security.secwebview.utils.Logger;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

public class SecWebSettings {
    private static final String TAG = "SecWebViewSettings";
    /**
     * Method names accepted by setSecuritySettings; the same name is the last part of the signed
     * content.
     */
    public static final String SECURITY_SET_ALLOW_FILE_ACCESS = "setAllowFileAccess";
    public static final String SECURITY_SET_ALLOW_FILE_ACCESS_FROM_FILE_URLS = "setAllowFileAccessFromFileURLs";
    public static final String SECURITY_SET_ALLOW_UNIVERSAL_ACCESS_FROM_FILE_URLS = "setAllowUniversalAccessFromFileURLs";
    public static final String SECURITY_SET_ALLOW_UNSAFE_URL = "setAllowUnsafeUrl";

    /**
     * X.509 SubjectPublicKeyInfo in Base64 with line breaks, decoded anew in getPublicKey.
     */
    private static final String PUBLIC_KEY =
            "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAuRH9fg94xTv1PWirl9hO\n" +
            "Cct8ApJT21iIWG9MhBlpfjC2905d47SAZnIXrHN11jgQdAqh22nKfIaKGs2QxG05\n" +
            "gLxKtHiJVxbX/sFXLTaU7GQKxcGRw69HsmFR7adI8SD7NSYPVi9swsXunVE02+M6\n" +
            "mlf8lLfKsttl/c9Dm/ga+ddtFmkpc7S+qg99UGIZaE5ptaBxHF0k2NWqWM2C46ZD\n" +
            "ZqbPlHUJOBJ9nq149xnhc/2dGddjrLrHIroyCUDgu+rwMJiwqdD2FdV6R9zOX01e\n" +
            "8xWR4XY+JA9NscYebyNkPQQ9eOr0AUGQ0gcoa8kTP432McN2TAy8Jxdzd6iY806H\n" +
            "0QIDAQAB\n";
    private static final String HASH_ENCRYPTION_ALGORITHM = "SHA256withRSA";

    /**
     * Each flag stays false until a verified request sets it, and any unverified or denied request
     * resets it to false.
     */
    protected boolean isAllowFileAccess = false;
    protected boolean isAllowFileAccessFromFileURLs = false;
    protected boolean isAllowUniversalAccessFromFileURLs = false;
    protected boolean isAllowUnsafeUrl = false;

    private SecWebView mSecWebView;
    private Context mContext;

    protected SecWebSettings(SecWebView webview) {
        mSecWebView = webview;
        // The context is captured once; verifyMethod signs its package name and its runtime class
        // name.
        mContext = mSecWebView.getContext();
    }

    protected void setSecuritySettings(boolean isAllow, String method, String verify) {
        boolean verifyResult = false;
        // Verification runs only when isAllow is true, so isAllow false always clears the flag; an
        // unrecognised method leaves every flag unchanged.
        if (isAllow) {
            verifyResult = verifyMethod(method, verify);
        }

        switch (method) {
            case SECURITY_SET_ALLOW_FILE_ACCESS : {
                isAllowFileAccess = verifyResult;
                break;
            }
            case SECURITY_SET_ALLOW_FILE_ACCESS_FROM_FILE_URLS : {
                isAllowFileAccessFromFileURLs = verifyResult;
                break;
            }
            case SECURITY_SET_ALLOW_UNIVERSAL_ACCESS_FROM_FILE_URLS : {
                isAllowUniversalAccessFromFileURLs = verifyResult;
                break;
            }
            case SECURITY_SET_ALLOW_UNSAFE_URL : {
                isAllowUnsafeUrl = verifyResult;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Example: package "com.example.app", context class "com.example.app.MainActivity" and method
     * "setAllowFileAccess" give "com.example.app/com.example.app.MainActivity/setAllowFileAccess".
     * A null sig returns false without verifying.
     */
    private boolean verifyMethod(String method, String sig) {
        /* TODO 如果需要校验其他信息，可扩展verify方法 */
        String content = new StringBuilder()
                .append(mContext.getPackageName())
                .append("/")
                .append(mContext.getClass().getName())
                .append("/")
                .append(method)
                .toString();

        boolean result = false;
        if (sig != null) {
            result = verify(content, sig);
        }

        if (!result) {
            Logger.e(TAG, "verify method success" + content);
        }

        return result;
    }

    /**
     * Any exception, including a null key from getPublicKey or malformed Base64, is caught and
     * gives false; the data is encoded with the platform default charset.
     */
    private boolean verify(String data, String sig) {
        boolean result = false;
        try {
            Signature signature = Signature.getInstance(HASH_ENCRYPTION_ALGORITHM);
            signature.initVerify(getPublicKey());
            signature.update(data.getBytes());
            // The signature must be Base64 without line wrapping.
            result = signature.verify(Base64.decode(sig, Base64.NO_WRAP));
        } catch (Exception e) {
            e.printStackTrace();
        }
        Logger.d(TAG, "verify " + data + " " + sig + " result " + result);
        return result;
    }

    /**
     * The key is parsed on every call; null is returned if parsing fails.
     */
    private PublicKey getPublicKey() {
        X509EncodedKeySpec keySpec = new X509EncodedKeySpec(Base64.decode(PUBLIC_KEY, Base64.NO_CLOSE));
        try {
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            return keyFactory.generatePublic(keySpec);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Removes the named JavaScript interfaces first, then applies the settings helpers to the
     * view's WebSettings.
     */
    public static void safeSettings(WebView webView) {
        setSafeJavascriptInterface(webView);
        WebSettings settings = webView.getSettings();
        setSafeFileAccess(settings);
        setSafeContentAccess(settings);
        setSafeGeolocation(settings);
        setSafeMixedContentMode(settings);
        setSafeSavePassword(settings);
    }

    public static void setSafeFileAccess(WebSettings settings) {
        settings.setAllowFileAccess(false);
        // The two file-URL cross-access setters are applied only from API 16.
        if (Build.VERSION.SDK_INT >= 16) {
            settings.setAllowFileAccessFromFileURLs(false);
            settings.setAllowUniversalAccessFromFileURLs(false);
        }
    }

    public static void setSafeSavePassword(WebSettings settings) {
        // setSavePassword is applied only up to API 18.
        if (Build.VERSION.SDK_INT <= 18) {
            settings.setSavePassword(false);
        }
    }

    /**
     * Removes these three interface names on API 11 and later.
     */
    public static void setSafeJavascriptInterface(WebView webView) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            webView.removeJavascriptInterface("searchBoxJavaBridge_");
            webView.removeJavascriptInterface("accessibility");
            webView.removeJavascriptInterface("accessibilityTraversal");
        }
    }

    public static void setSafeGeolocation(WebSettings settings) {
        settings.setGeolocationEnabled(false);
    }

    public static void setSafeMixedContentMode(WebSettings settings) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // From API 21, HTTP subresources are never loaded into HTTPS pages.
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }
    }

    public static void setSafeContentAccess(WebSettings settings) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            settings.setAllowContentAccess(false);
        }
    }
}
