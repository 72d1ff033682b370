/*
 * Caches device identifiers, a navigation bar height and a welcome-dialog flag in one named MMKV
 * store shared across the process. get lazily builds the single instance, whose constructor
 * initializes MMKV before opening the store. Each getter and setter pair reads or writes one key
 * named after a PrefKeys constant, and getters fall back to 0, an empty string, or true when the
 * key is absent.
 */
package com.evlerio.reader;

import android.content.Context;

import com.evlerio.core.app.Singleton;
import com.tencent.mmkv.MMKV;

public class MMKVUtils implements Singleton {
    private static final String EINK_MMKV_KEY = "EinkMMKVKeys";

    private MMKV mmkv;

    /**
     * Volatile so that a thread reading a non-null value in the unlocked check sees a fully
     * constructed instance.
     */
    private static volatile MMKVUtils sInstance;

    public static MMKVUtils get(Context context) {
        if (sInstance != null) {
            return sInstance;
        }
        synchronized (MMKVUtils.class) {
            // Checked again under the lock because another thread may have created the instance
            // after the first check, which would otherwise run initialization twice.
            if (sInstance != null) {
                return sInstance;
            }
            sInstance = new MMKVUtils(context);
        }
        return sInstance;
    }

    private MMKVUtils(Context context) {
        MMKV.initialize(context);
        mmkv = MMKV.mmkvWithID(EINK_MMKV_KEY);
    }

    /**
     * Stored keys are the constant names, so renaming a constant loses the value saved under the
     * old name.
     */
    private enum PrefKeys {
        NAVIGATION_BAR_HEIGHT,
        MAC_ADDRESS,
        OAID,
        ANDROID_ID,

        DEVICE_ID,
        DEVICE_ID_FROM_NATIVE,

        SHOW_WELCOME_PRIVACY_DIALOG,
    }


    public int getNavigationBarHeight() {
        return mmkv.decodeInt(PrefKeys.NAVIGATION_BAR_HEIGHT.name(), 0);
    }

    public void setNavigationBarHeight(int height) {
        mmkv.encode(PrefKeys.NAVIGATION_BAR_HEIGHT.name(), height);
        mmkv.apply();
    }

    public String getCacheMacAddress() {
        return mmkv.decodeString(PrefKeys.MAC_ADDRESS.name(), "");
    }

    public void setCacheMacAddress(String macAddress) {
        mmkv.encode(PrefKeys.MAC_ADDRESS.name(), macAddress);
        mmkv.apply();
    }

    public String getCacheOAid() {
        return mmkv.decodeString(PrefKeys.OAID.name(), "");
    }

    public void setCacheOAid(String oaid) {
        mmkv.encode(PrefKeys.OAID.name(), oaid);
        mmkv.apply();
    }

    public String getCacheAndroidId() {
        return mmkv.decodeString(PrefKeys.ANDROID_ID.name(), "");
    }

    public void setCacheAndroidId(String androidId) {
        mmkv.encode(PrefKeys.ANDROID_ID.name(), androidId);
        mmkv.apply();
    }

    public String getCacheDeviceId() {
        return mmkv.decodeString(PrefKeys.DEVICE_ID.name(), "");
    }

    public void setCacheDeviceId(String deviceId) {
        mmkv.encode(PrefKeys.DEVICE_ID.name(), deviceId);
        mmkv.apply();
    }

    public String getCacheDeviceIdFromNative() {
        return mmkv.decodeString(PrefKeys.DEVICE_ID_FROM_NATIVE.name(), "");
    }

    public void setCacheDeviceIdFromNative(String deviceIdFromNative) {
        mmkv.encode(PrefKeys.DEVICE_ID_FROM_NATIVE.name(), deviceIdFromNative);
        mmkv.apply();
    }

    public Boolean getShowWelcomePrivacyDialog() {
        // Defaults to true, so the dialog counts as due until false is stored.
        return mmkv.decodeBool(PrefKeys.SHOW_WELCOME_PRIVACY_DIALOG.name(), true);
    }

    public void setShowWelcomePrivacyDialog(Boolean show) {
        // Passing null throws NullPointerException when it is unboxed here.
        mmkv.encode(PrefKeys.SHOW_WELCOME_PRIVACY_DIALOG.name(), show.booleanValue());
        mmkv.apply();
    }
}
