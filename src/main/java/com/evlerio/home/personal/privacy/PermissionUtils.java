/*
 * Provides two permission checks. granted asks ContextCompat and treats any throwable as granted.
 * checkSelfPermission calls checkSelfPermission on the context by reflection. It reports granted
 * when that method cannot be found and not granted when the call itself fails.
 */
package com.evlerio.home.personal.privacy;

import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class PermissionUtils {
    /**
     * Looked up once from the first context's class and then reused for every later call.
     */
    private static Method CHECK_SELF_PERMISSION;
    private static Method REQUEST_PERMISSIONS;

    public static boolean granted(Context context, String permission) {
        try {
            int ret = ContextCompat.checkSelfPermission(context, permission);
            return ret == PackageManager.PERMISSION_GRANTED;
        } catch (Throwable e) {
            return true;
        }
    }

    /**
     * A missing method returns true, and a failed invoke returns false. For example, an
     * IllegalAccessException reports the permission as not granted.
     */
    public static boolean checkSelfPermission(Context context, String permission) {
        try {
            if (CHECK_SELF_PERMISSION == null) {
                CHECK_SELF_PERMISSION = context.getClass().getMethod("checkSelfPermission", String.class);
            }
        } catch (NoSuchMethodException e) {
            return true;
        }
        try {
            int ret = (Integer) CHECK_SELF_PERMISSION.invoke(context, permission);
            return ret == PackageManager.PERMISSION_GRANTED;
        } catch (IllegalAccessException
                | IllegalArgumentException
                | InvocationTargetException e  ) {
            return false;
        }
    }

}
