/*
 * Answers device capability questions for e-ink readers, mostly by substring matches on the
 * project name from MoanProjectUtil and a few on Build.MODEL. The methods hold no state, and
 * several combine the single-device checks, so adding a device code may mean editing more than one
 * list.
 */
package com.evlerio.common;

import android.os.Build;
import android.os.Environment;

import com.evlerio.util.MoanProjectUtil;

public class EInkUtils {
    /*  是否是墨水屏系统*/
    public static boolean isEInkSystem(){
        // Any model containing "103" or "106" counts as e-ink, so every device that isMiReader
        // accepts is also accepted here.
        return Build.MODEL.contains("103") || Build.MODEL.contains("106");
    }
    public static boolean isMiReader(){
        return Build.MODEL.contains("106");
    }
    /**
     * Matches "307" anywhere in the project name, with no "EPD" prefix, unlike the checks below.
     */
    public static boolean is307Device(){return MoanProjectUtil.getProjectName().contains("307");}

    /* sd卡是否被占用*/
    public static boolean isSDCardBusy(){return !Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);}

    //是否支持导航栏键
    public static boolean supportNavigationBar(){return MoanProjectUtil.getProjectName().contains("EPD108") ||
              MoanProjectUtil.getProjectName().contains("EPD308") ||
              MoanProjectUtil.getProjectName().contains("EPD305") ||
              MoanProjectUtil.getProjectName().contains("EPD406") ||
              MoanProjectUtil.getProjectName().contains("EPD301") ||
              MoanProjectUtil.getProjectName().contains("EPD405");
    }

    public static boolean is202Devices(){
        return MoanProjectUtil.getProjectName().contains("EPD202");

    }

    public static boolean is106Devices(){
        return MoanProjectUtil.getProjectName().contains("EPD106");
    }

    public static boolean is105Devices(){
        return MoanProjectUtil.getProjectName().contains("EPD105");
    }
    //是否不支持打开旋转角度
    public static boolean unSupportsLandscapeReading(){
        // Holds the same codes as supportNavigationBar plus EPD202, so a device added to one list
        // may also belong in the other.
        return MoanProjectUtil.getProjectName().contains("EPD108") ||
                MoanProjectUtil.getProjectName().contains("EPD202") ||
                MoanProjectUtil.getProjectName().contains("EPD301") ||
                MoanProjectUtil.getProjectName().contains("EPD308") ||
                MoanProjectUtil.getProjectName().contains("EPD406") ||
                MoanProjectUtil.getProjectName().contains("EPD305") ||
                MoanProjectUtil.getProjectName().contains("EPD405");
    }

    /**
     * 轻阅读是否支持自动翻页
     */
    public static boolean canLiteForAutoPage() {
        // EPD406 qualifies only on branch "A02", while is305Devices also lets EPD405 through.
        return is108Devices() || is105Devices() || is305Devices()||
                is301Devices() || (MoanProjectUtil.getProjectName().contains("EPD406") &&
                MoanProjectUtil.getProjectBranchName().equals("A02")) || is106Devices();
    }

    public static boolean is108Devices() {
        return MoanProjectUtil.getProjectName().contains("EPD108");
    }

    public static boolean is305Devices(){
        // Also true for EPD405, so callers of is305Devices treat both codes alike.
        return MoanProjectUtil.getProjectName().contains("EPD305") || MoanProjectUtil.getProjectName().contains("EPD405");
    }

    public static boolean is301Devices() {
        return MoanProjectUtil.getProjectName().contains("EPD301");
    }

    /** 是否调整过屏幕dpi的设备
     * */
    public static boolean isAdjustDpiDevices() {
        // EPD305, EPD106 and EPD405 are the devices whose screen dpi has been adjusted.
        return MoanProjectUtil.getProjectName().contains("EPD305") || MoanProjectUtil.getProjectName().contains("EPD106") || MoanProjectUtil.getProjectName().contains("EPD405");
    }

    /**
     * Returns false whatever the device, so fast refresh mode is never reported.
     */
    public static boolean getFastRefreshMode() {
        return false;
    }

    /**
     * Returns true whatever the device, so the light setting is always hidden.
     */
    public static boolean hiddenLightSetting() {
        return true;
    }
}
