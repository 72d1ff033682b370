// Stand-in for the Xiaomi ad SDK's system property reader: reads android.os.SystemProperties, else the default.
package com.xiaomi.ad.internal.common;

import java.lang.reflect.Method;

public class SystemProperties {
    public static String get(String key, String defaultValue) {
        try {
            Class<?> clazz = Class.forName("android.os.SystemProperties");
            Method method = clazz.getMethod("get", String.class, String.class);
            Object value = method.invoke(null, key, defaultValue);
            return value == null ? defaultValue : (String) value;
        } catch (Throwable t) {
            return defaultValue;
        }
    }
}
