package com.evlerio.core.sys;

import android.text.TextUtils;

import java.lang.reflect.Method;

/**
 * Facts about the device's ROM.
 */
public class MiuiUtils {
    private static Boolean sOnMiui = null;

    private MiuiUtils() {
    }

    /**
     * Whether the device runs the vendor ROM (it names its UI version in a system property).
     */
    public static synchronized boolean onMiui() {
        if (sOnMiui == null) {
            sOnMiui = !TextUtils.isEmpty(getSystemProperty("ro.miui.ui.version.name"));
        }
        return sOnMiui;
    }

    private static String getSystemProperty(String key) {
        try {
            Class<?> c = Class.forName("android.os.SystemProperties");
            Method get = c.getMethod("get", String.class, String.class);
            return (String) get.invoke(null, key, "");
        } catch (Throwable t) {
            return "";
        }
    }
}
