/*
 * Process-wide store for bookshelf and teenager-mode settings, kept in one MMKV instance under a
 * fixed id. get creates the instance once with double-checked locking. Each getter and setter then
 * reads or writes one entry keyed by a PrefKeys name. The teenager-mode getter ties the flag to a
 * bound phone number, and the SD card mirror map is saved as a JSON string.
 */
package com.evlerio.home.utils;

import android.content.Context;
import android.text.TextUtils;

import com.evlerio.core.app.Singleton;
import com.evlerio.home.bookshelf.ShelfController;
import com.tencent.mmkv.MMKV;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class ShareStorage implements Singleton {
    private static final String BOOK_SHELF_SETTING_KEY = "bookShelfSettingKey";

    /**
     * volatile so that a thread seeing a non-null value also sees a fully built instance.
     */
    private static volatile ShareStorage sInstance;
    private MMKV mmkv;

    /**
     * Only the first caller's context is used; later contexts are ignored.
     */
    public static ShareStorage get(Context context) {
        if (sInstance != null) {
            return sInstance;
        }
        synchronized (ShareStorage.class) {
            if (sInstance != null) {
                return sInstance;
            }
            sInstance = new ShareStorage(context);
        }
        return sInstance;
    }

    private ShareStorage(Context context) {
        // MMKV must be initialized before an instance is opened by id.
        MMKV.initialize(context);
        mmkv = MMKV.mmkvWithID(BOOK_SHELF_SETTING_KEY);
    }

    public void setShelfStyle(ShelfController.ShelfStyle shelfStyle) {
        // Stored as the enum ordinal, so reordering ShelfStyle constants changes what saved values
        // mean; getShelfStyle returns that raw int, 0 when unset.
        mmkv.encode(PrefKeys.SHELF_STYLE.name(), shelfStyle.ordinal());
        mmkv.apply();
    }

    public int getShelfStyle() {
        return mmkv.decodeInt(PrefKeys.SHELF_STYLE.name(), 0);
    }

    public void setShowReadingProgress(boolean show) {
        mmkv.encode(PrefKeys.SHOW_READING_PROGRESS.name(), show);
        mmkv.apply();
    }

    public boolean getShowReadingProgress() {
        return mmkv.decodeBool(PrefKeys.SHOW_READING_PROGRESS.name(), true);
    }

    public void setShelfNeedImportRecentBooksFlag(boolean needImport) {
        mmkv.encode(PrefKeys.SHELF_NEED_IMPORT_RECENT_BOOKS.name(), needImport);
        mmkv.apply();
    }

    public boolean getShelfNeedImportRecentBooksFlag() {
        return mmkv.decodeBool(PrefKeys.SHELF_NEED_IMPORT_RECENT_BOOKS.name(), false);
    }

    public boolean getTeenagerMode() {
        boolean teenagerMode = mmkv.decodeBool(PrefKeys.TEENAGER_MODE.name(), false);
        // A mode left on without a bound number is switched off and saved that way, so callers
        // never see it on alone; isEmpty covers a null number too.
        if (teenagerMode && TextUtils.isEmpty(getBindTeenagerPhoneNum())) {
            setTeenagerMode(false);
            return false;
        }
        return teenagerMode;
    }

    public void setTeenagerMode(boolean teenagerMode) {
        mmkv.encode(PrefKeys.TEENAGER_MODE.name(), teenagerMode);
        mmkv.apply();
    }

    /**
     * 获取青少年模式账户的手机号
     */
    public String getBindTeenagerPhoneNum() {
        return mmkv.decodeString(PrefKeys.TEENAGER_MODE_PHONE_NUM.name());
    }

    /**
     * 保存青少年模式下绑定的手机号
     */
    public void setBindTeenagerPhoneNum(String num){
        mmkv.encode(PrefKeys.TEENAGER_MODE_PHONE_NUM.name(),num);
        mmkv.apply();
    }

    public void setSDCardFilesMirror(Map<String, String> value) {
        String fileMirror = new JSONObject(value).toString();
        mmkv.encode(PrefKeys.SHELF_SDCARD_FILE_MIRROR.name(), fileMirror);
        mmkv.apply();
    }

    public Map<String, String> getSDCardFilesMirror() {
        // The empty default is not valid JSON, so with nothing saved the parse throws, the catch
        // logs it and an empty map is returned. Entries with empty values are dropped.
        String fileMirror = mmkv.decodeString(PrefKeys.SHELF_SDCARD_FILE_MIRROR.name(), "");
        Map<String, String> map = new HashMap<>();
        try {
            JSONObject mapJson = new JSONObject(fileMirror);
            for (Iterator<String> it = mapJson.keys(); it.hasNext(); ) {
                String key = it.next();
                String value = mapJson.optString(key);
                if (TextUtils.isEmpty(value)) {
                    continue;
                }
                map.put(key, value);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return map;
    }

    /**
     * Constant names are the storage keys, so renaming one loses its saved value.
     */
    private enum PrefKeys {
        SHELF_STYLE, // 书架风格
        SHOW_READING_PROGRESS,// 是否显示阅读进度
        SHELF_NEED_IMPORT_RECENT_BOOKS, //书架是否需要导入最近阅读
        SHELF_SDCARD_FILE_MIRROR, //书架sd卡文件映射
        TEENAGER_MODE, //是否开启青少年模式
        TEENAGER_MODE_PHONE_NUM //开启青少年模式的手机号
    }

}
