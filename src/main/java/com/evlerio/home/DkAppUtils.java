/*
 * Decides whether code runs in the app's main process. It finds the current pid in the
 * running-process list and compares that process's name with the package name.
 */
package com.evlerio.home;

import android.app.ActivityManager;
import android.content.Context;

/**
 * 应用相关的工具类
 */
public class DkAppUtils {

    public static boolean isMainProcess(Context context) {
        String packageName = context.getPackageName();
        String curProcessName = getCurProcessName(context);
        // Both a null package name and an unmatched pid give false.
        return (packageName != null && packageName.equals(curProcessName));
    }

    public static String getCurProcessName(Context context) {
        int pid = android.os.Process.myPid();
        ActivityManager mActivityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningAppProcessInfo appProcess : mActivityManager.getRunningAppProcesses()) {
            if (appProcess.pid == pid) {
                return appProcess.processName;
            }
        }
        return "";
    }
}
