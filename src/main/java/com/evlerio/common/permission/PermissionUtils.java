/*
 * Static helpers for permission code: a write-storage grant check against a given context, and an
 * SDK test used to choose permission sets.
 */
package com.evlerio.common.permission;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

public class PermissionUtils {
    public static boolean hasWritePermission(Context context) {
        return ContextCompat.checkSelfPermission(context, "android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean isBeforeQ() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.Q;
    }
}
