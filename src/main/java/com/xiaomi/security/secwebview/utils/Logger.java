package com.xiaomi.security.secwebview.utils;

import android.util.Log;

/**
 * Debug and error logging of the secure web view.
 */
public class Logger {
    private static final String PREFIX = "SecWebView/";

    public static void d(String tag, String message) {
        Log.d(PREFIX + tag, message);
    }

    public static void e(String tag, String message) {
        Log.e(PREFIX + tag, message);
    }
}
