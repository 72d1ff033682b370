/*
 * Static helpers for an e-ink device: forcing a screen refresh by broadcast, reading the refresh
 * mode from a system property, checking the debuggable flag, and counting home resumes so that a
 * refresh fires after a set number of calls.
 */
package com.evlerio.home.utils;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.os.SystemProperties;
import android.provider.Settings;
import android.util.Log;

import com.evlerio.home.DkHomeApp;

public class EInkUtils {
    private static final String KEY_HOME_RESUME_COUNT = "auto_refresh_home_resume_count";

    /**
     * 强制刷新屏幕
     */
    public static void requestRefreshScreen() {
        Intent intent = new Intent("android.eink.force.refresh");
        DkHomeApp.get().sendBroadcast(intent);
    }

    /**
     * 是否是快速刷新模式
     */
    public static boolean getFastRefreshMode() {
        try {
            // A missing property yields the default, which does not parse to 2, and an unparsable
            // value lands in the catch; both give false.
            String prop = SystemProperties.get("persist.sys.mRefreshMode", "132");
            if (Integer.parseInt(prop) == 2) {
                return true;
            }
        } catch (Exception e) {
            // Ignore
        }
        return false;
    }

    public static boolean isApkInDebug(Context context) {
        try {
            ApplicationInfo info = context.getApplicationInfo();
            return (info.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        } catch (Exception e) {
            return false;
        }
    }


    /**
     * 获取自动刷新次数
     */
    private static int getAutoRefreshCount() {
        // The interval comes from a global setting, 10 when unset.
        return Settings.Global.getInt(DkHomeApp.get().getContentResolver(), "auto_refresh_times", 10);
    }

    /**
     * 自动刷新：每恢复若干次后强制刷新一次屏幕
     */
    public static void autoRefresh() {
        int count = getAutoRefreshCount();
        if (count < 1) {
            return;
        }
        SharedPreferences preferences = DkHomeApp.get().getSharedPreferences("setting", Context.MODE_PRIVATE);
        int resume = preferences.getInt(KEY_HOME_RESUME_COUNT, 0);
        Log.d("EInkUtils", "autoRefresh: " + resume);
        int nextResume = 0;
        // With count 10, calls raise the stored value from 0 to 10, and the eleventh sees 10,
        // refreshes and stores 0, so a refresh comes every 11th call. A count below 1 returns
        // before the counter is touched.
        if (resume < count) {
            nextResume = resume + 1;
        } else {
            requestRefreshScreen();
        }
        preferences.edit().putInt(KEY_HOME_RESUME_COUNT, nextResume).apply();
    }
}
