// Stand-in for the comic SDK's preference helper: strings in the app's "ecy_sdk" shared preferences.
package com.beltevo.sdk.utils;

import android.content.Context;

public class PreferenceUtil {
    private static final String NAME = "ecy_sdk";

    public static String getString(String key, String defaultValue, Context context) {
        return context.getSharedPreferences(NAME, Context.MODE_PRIVATE).getString(key, defaultValue);
    }

    public static void putString(String key, String value, Context context) {
        context.getSharedPreferences(NAME, Context.MODE_PRIVATE).edit().putString(key, value).apply();
    }
}
