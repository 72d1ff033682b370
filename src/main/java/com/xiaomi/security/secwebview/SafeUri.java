/*
 * Decides which URLs a web view may load and rewrites intent URLs into a restricted form.
 * toSafeUrl accepts only hierarchical https URLs that pass a whitelist, and file URLs that are
 * assets, resources or inside one allowed directory. isAllowUrlLoading adds an opt-in route for
 * plain https URLs when unsafe URLs are allowed. Whitelists live in two Vectors filled through the
 * add and remove methods, and setAllowFilePath must run before any non-asset file URL can pass.
 * The static intent helpers use no instance state.
 */
package com.xiaomi.security.secwebview;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.xiaomi.security.secwebview.utils.Logger;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;
import java.util.Vector;

public class SafeUri {
    private static final String TAG = "SafeUri";
    /**
     * Hosts are matched by exact string equality against the java.net.URI host, and only while
     * mWhitePathList is empty.
     */
    private List<String> mWhiteHostList;
    /**
     * URL prefixes; as soon as this list holds an entry, it replaces the host check entirely.
     */
    private List<String> mWhitePathList;
    /**
     * Directory prefix that always ends in "/"; while it is null, every file URL other than an
     * asset or resource URL is denied.
     */
    private String mAllowFilePath;
    private boolean mAllowHttp = false;
    private boolean mAllowUnsafeUrl = false;

    private static final String SCHEME_INTENT = "intent";
    private static final String SCHEME_HTTPS = "https";
    private static final String SCHEME_HTTP = "http";
    private static final String SCHEME_FILE = "file";
    private static final String SCHEME_JAVASCRIPT = "javascript";

    private static final int NOT_FOUND = -1;

    public SafeUri() {
        mWhiteHostList = new Vector<>();
        mWhitePathList = new Vector<>();
    }

    /**
     * Duplicates are ignored, so a single removeWhiteHost call removes the host completely.
     */
    public void addWhiteHost(String host) {
        if(mWhiteHostList.contains(host)) {
            return;
        }

        mWhiteHostList.add(host);
    }

    public void removeWhiteHost(String host) {
        mWhiteHostList.remove(host);
    }

    public void addWhitePath(String url) {
        if (mWhitePathList.contains(url)) {
            return;
        }

        mWhitePathList.add(url);
    }

    public void removeWhitePath(String url) {
        mWhitePathList.remove(url);
    }

    /**
     * True when toSafeUrl approves the URL; otherwise the unsafe-URL opt-in is checked as a
     * fallback.
     */
    protected boolean isAllowUrlLoading(String url) {
        return toSafeUrl(url) != null || isAllowUnsafeUrlLoading(url);
    }

    public String toSafeUrl(String url) {
        Uri uri = Uri.parse(url);
        String safeUrl = null;
        // Opaque URIs such as "mailto:a@b" or "javascript:x" and relative URIs are rejected
        // outright; past this check getScheme is non-null for the switch.
        if (uri.isOpaque() || uri.isRelative()) {
            Logger.d(TAG, url + " not support");
            return null;
        }

        switch (uri.getScheme()) {
            case SCHEME_HTTPS : {
                // The whitelist test reads the raw string, but the value returned is the parsed
                // uri's string form.
                if (inWhiteList(url)) {
                    safeUrl = uri.toString();
                }
                break;
            }
            case SCHEME_FILE : {
                if (isAllowFileAccess(url)) {
                    safeUrl = uri.toString();
                } else {
                    Logger.d(TAG, url + " is not allow to load");
                }
                break;
            }
            /* http is never loaded here */
            case SCHEME_HTTP :
            // http and every other scheme give null here; http can only pass through
            // isAllowUnsafeUrlLoading.
            default: {
                Logger.d(TAG, url + " scheme is not support");
            }
        }

        return safeUrl;
    }

    /**
     * With any path entry present, a host in mWhiteHostList no longer admits a URL by itself.
     */
    private boolean inWhiteList(String url) {
        if (mWhitePathList.size() > 0) {
            return inWhitePathList(url);
        }

        return inWhiteHostList(url);
    }

    private boolean inWhiteHostList(String url) {
        boolean isHasHost = false;
        char c;
        int startIndex = url.indexOf(":");
        for (int i = startIndex + 1; i < url.length(); ++i) {
            c = url.charAt(i);

            if (c == '\\') {
                Logger.d(TAG, url + " is unsafe: " + c);
               return false;
            }

            if (c == '/') {
                /* 支持 http:///path，1:/，2://的情况 */
                if (i - startIndex > 1) {
                    isHasHost = true;
                } else {
                    startIndex = i;
                }

                if (isHasHost) {
                    break;
                }
            }
        }

        String host;
        try {
            // An unparseable URL fails here, and a URL with no host gives null, which matches no
            // listed host.
            host = new URI(url).getHost();
        } catch (URISyntaxException e) {
            return false;
        }

        if (mWhiteHostList.contains(host)) {
            return true;
        }

        Logger.d(TAG, host + " not in white host list");

        return false;
    }

    private boolean inWhitePathList(String url) {
        for (String whitePath : mWhitePathList) {
            if (isWhitePath(url, whitePath)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Matches when url equals whitePath or continues it with only a query or fragment; a whitePath
     * ending in "/" also admits exactly one further path segment.
     */
    private boolean isWhitePath(String url, String whitePath) {
        if (TextUtils.isEmpty(url) || TextUtils.isEmpty(whitePath)) {
            return false;
        }

        // Any ".." or "@" anywhere in the URL rejects it before prefix matching, so a matching
        // prefix cannot be followed by parent-directory segments or a user-info marker.
        if (url.contains("..") || url.contains("@")) {
            Logger.e(TAG, "url contains unsafe char");
            return false;
        }

        if (whitePath.equals(url) || (url.startsWith(whitePath + "?")) || (url.startsWith(whitePath + "#"))) {
            return true;
        }

        if (whitePath.endsWith("/")) {
            return ((Uri.parse(url).getPathSegments().size() - Uri.parse(whitePath).getPathSegments().size() == 1)
                    && url.startsWith(whitePath));
        }

        return false;
    }

    protected boolean isAllowHttp() {
        return mAllowHttp;
    }

    protected void setAllowHttp(boolean allow) {
    }

    protected void setAllowUnsafeUrl(boolean allow) {
        mAllowUnsafeUrl = allow;
    }

    protected boolean isAllowUnsafeUrl() {
        return mAllowUnsafeUrl;
    }

    protected boolean isAllowUnsafeUrlLoading(String url) {
        return (mAllowUnsafeUrl && (isAllowHttp() && url.startsWith("http://") || url.startsWith("https://")));
    }

    protected void setAllowFilePath(String path) {
        // The trailing "/" makes the prefix test match whole directory names: "/data/data/app"
        // becomes "/data/data/app/", which "/data/data/app2/f" does not start with.
        path += "/";
        Logger.d(TAG, "setAllowFilePath " + path);
        mAllowFilePath = path;
    }

    private boolean isAllowFileAccess(String url) {
        boolean isAllow = false;

        // A ".." is rejected on the raw string, before any canonicalisation.
        if (url.contains("..")) {
            return false;
        }

        // Asset and resource URLs pass without regard to mAllowFilePath.
        if (url.startsWith("file:///android_asset/") || url.startsWith("file:///android_res/")) {
            return true;
        }

        if (url.startsWith("file:///")) {
            try {
                String filePath = "/" + url.substring("file:///".length());

                int firstEndIndex = filePath.indexOf("?");
                int secondEndIndex = filePath.indexOf("#");
                // The path is cut at '?', or at a '#' that comes before it, so the query and
                // fragment stay out of the file check.
                if (secondEndIndex != NOT_FOUND && secondEndIndex < firstEndIndex) {
                    firstEndIndex = secondEndIndex;
                }

                if (firstEndIndex != -1) {
                    filePath = filePath.substring(0, firstEndIndex);
                }

                /* 判断文件的存放路径是否在指定路径内 */
                isAllow = mAllowFilePath != null
                        && new File(filePath).getCanonicalPath().startsWith(mAllowFilePath);
            } catch (IOException e) {
                // An IOException from getCanonicalPath leaves isAllow false.
                e.printStackTrace();
            }
        }

        return isAllow;
    }

    /**
     * Adds BROWSABLE and clears any explicit component and selector, so the rebuilt intent
     * resolves only through browsable filters; if parsing fails, the input string is returned
     * unchanged.
     */
    public static String toSafeIntent(String url) {
        try {
            Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            intent.setComponent(null);
            intent.setSelector(null);
            return intent.toUri(Intent.URI_INTENT_SCHEME);
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }

        return url;
    }

    public static boolean isUnsafeIntent(String url) {
        // Only "intent:" and "android-app:" URLs are examined; every other URL returns false.
        if (!url.startsWith(SCHEME_INTENT + ":") && !url.startsWith("android-app:")) {
            return false;
        }

        boolean isUnsafe = false;
        try {
            Intent intent = Intent.parseUri(url, 0);
            // Null categories do not count; a category set without BROWSABLE, a named component,
            // or a selector each mark the intent unsafe.
            if (intent.getCategories() != null && !intent.getCategories().contains(Intent.CATEGORY_BROWSABLE)) {
                isUnsafe = true;
            }

            if (intent.getComponent() != null) {
                isUnsafe = true;
            }

            if (intent.getSelector() != null) {
                isUnsafe = true;
            }
        } catch (URISyntaxException e) {
            // On a parse failure the flag stays false, so the URL is reported as not unsafe.
            e.printStackTrace();
        }

        return isUnsafe;
    }
}
