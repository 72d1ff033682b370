/*
 * Stores four on/off switches in the app's SharedPreferences: whether online video may use mobile
 * data, whether comic downloads may, and a companion "forbid" flag for each. Every getter and
 * setter reads or writes its own key through getPreferences, so all four flags share one
 * preference file, and each reads false until it has been saved.
 */
package com.dangdang.reader.common;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 保存数据
 *
 */
public class PubReadConfig {
	/**
	 * These key names are what is stored on disk; renaming one strands any saved value, and that
	 * flag falls back to false.
	 */
	private static final String ONLINE_VIDEO_USE_MOBILE = "online_video_use_mobile";
	private static final String ONLINE_VIDEO_USE_MOBILE_FORBID = "online_video_use_mobile_forbid";
	private static final String DOWNLOAD_COMICS_USE_MOBILE = "download_comics_use_mobile";
	private static final String DOWNLOAD_COMICS_USE_MOBILE_FORBID = "download_comics_use_mobile_forbid";

	public static boolean getOnlineVideoUseMobile(Context context) {
        // A null context returns the default false instead of reaching getPreferences.
        if (context==null) {
            return false;
        }
        return getPreferences(context).getBoolean(ONLINE_VIDEO_USE_MOBILE, false);
    }

    public static void saveOnlineVideoUseMobile(boolean value, Context context){
        // Unlike the getters, this has no null guard, so a non-null context is required. commit
        // writes synchronously on the calling thread, and its boolean result is ignored.
        SharedPreferences.Editor editor = getEditor(context);
        editor.putBoolean(ONLINE_VIDEO_USE_MOBILE, value);
        editor.commit();
    }
    public static boolean getOnlineVideoUseMobileForbid(Context context) {
        if (context==null) {
            return false;
        }
        return getPreferences(context).getBoolean(ONLINE_VIDEO_USE_MOBILE_FORBID, false);
    }

    public static void saveOnlineVideoUseMobileForbid(boolean value, Context context){
        SharedPreferences.Editor editor = getEditor(context);
        editor.putBoolean(ONLINE_VIDEO_USE_MOBILE_FORBID, value);
        editor.commit();
    }
	public static boolean getDownloadComicsUseMobile(Context context) {
        if (context==null) {
            return false;
        }
        return getPreferences(context).getBoolean(DOWNLOAD_COMICS_USE_MOBILE, false);
    }

    public static void saveDownloadComicsUseMobile(boolean value, Context context){
        SharedPreferences.Editor editor = getEditor(context);
        editor.putBoolean(DOWNLOAD_COMICS_USE_MOBILE, value);
        editor.commit();
    }
    public static boolean getDownloadComicsUseMobileForbid(Context context) {
        if (context==null) {
            return false;
        }
        return getPreferences(context).getBoolean(DOWNLOAD_COMICS_USE_MOBILE_FORBID, false);
    }

    public static void saveDownloadComicsUseMobileForbid(boolean value, Context context){
        SharedPreferences.Editor editor = getEditor(context);
        editor.putBoolean(DOWNLOAD_COMICS_USE_MOBILE_FORBID, value);
        editor.commit();
    }
	/**
	 * The preference file is named after the app's package and opened in MODE_PRIVATE.
	 */
	private static SharedPreferences getPreferences(Context context){
        return context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
    }

    private static SharedPreferences.Editor getEditor(Context context){
        return getPreferences(context).edit();
	}
}
