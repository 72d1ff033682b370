package com.evlerio.home.utils;

import android.app.ActivityManager;
import android.content.Context;

import com.evlerio.home.DkHomeApp;

import java.io.File;

/**
 * Privacy revocation helpers.
 */
public class PrivacyUtil {

    private PrivacyUtil() {

    }

    /**
     * 撤回隐私授权后清除本地数据: asks the system to wipe this package's data (prefs, databases,
     * files, caches of both processes). Where the system refuses, the app's own data directories
     * are deleted instead.
     */
    public static void clearLocalCache() {
        final Context context = DkHomeApp.get();
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        boolean cleared = false;
        try {
            cleared = am != null && am.clearApplicationUserData();
        } catch (Throwable e) {
            cleared = false;
        }
        if (!cleared) {
            File dataDir = context.getFilesDir().getParentFile();
            if (dataDir != null) {
                File[] children = dataDir.listFiles();
                if (children != null) {
                    for (File child : children) {
                        // "lib" belongs to the installed package, not to the user's data.
                        if (!"lib".equals(child.getName())) {
                            deleteRecursively(child);
                        }
                    }
                }
            }
            deleteRecursively(context.getExternalFilesDir(null));
            deleteRecursively(context.getExternalCacheDir());
        }
    }

    private static void deleteRecursively(File file) {
        if (file == null || !file.exists()) {
            return;
        }
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
        file.delete();
    }
}
