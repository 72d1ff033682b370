/*
 * Holds the app-wide environment: build and device identifiers, the distribution channel, cached
 * CDN addresses and preference storage split into named groups. Subclasses supply most values and
 * assign mSingleton, which get() returns as is, so callers get null until a subclass has done
 * that. getSn depends on BasePrivacyManager, whose web-access check in turn calls back into this
 * singleton, so both must exist before it runs. ignorePrivacyDialog is static and reads the "env"
 * preferences straight from a Context, so it works before either singleton exists.
 */
package com.evlerio.reader;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import androidx.annotation.NonNull;

import com.evlerio.core.app.ManagedApp;

import java.io.File;
import java.util.Set;

public abstract class BaseEnv {
    /**
     * Names the group a preference belongs to; each get/set method takes a group plus a key, and
     * the subclass decides how a group maps to storage.
     */
    public enum PrivatePref {
        GLOBAL,
        READING,
        BOOKSHELF,
        PERSONAL,
        STORE,
        USER_GUIDE,
        WELCOME
    }
    protected static class GlobalPrefKeys {
        protected static final String APP_ACTIVATED = "global__app_activated";
    }

    protected static final String NAME_PREFS = "env";

    protected static BaseEnv mSingleton;

    /**
     * Holds the serial after the first read made with web access enabled; getSn is synchronized,
     * so only one thread fills it.
     */
    private String mSerialNumber = null;

    protected BaseEnv() {
    }

    public abstract int getVersionCode();

    public abstract String getBuildName();

    public abstract String getEarlyAccessId();

    public abstract String getDeviceId();

    /**
     * Joins the app's prefix and the DeviceUtils id with no separator between them.
     */
    public String getReaderDeviceId(Context context) {
        return ManagedApp.get().getDeviceIdPrefix() + DeviceUtils.getDeviceId(context);
    }

    public synchronized String getSn() {
        // Without web access this returns "unknown" and caches nothing, so a call made after
        // consent still reads the real serial.
        if (!BasePrivacyManager.get().isWebAccessAgreeConfirmed()) {
            return "unknown";
        }
        if (mSerialNumber == null) {
            String sn = "unknown";
            // Below Android O the value stays "unknown". On O and later Build.getSerial can throw
            // SecurityException without the phone-state permission. That failure is caught, and
            // "unknown" is then cached for the life of the process.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                try {
                    sn = Build.getSerial();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            mSerialNumber = sn;
        }
        return mSerialNumber;
    }

    public abstract String getDistChannel();

    /**
     * Returns the same channel string for every subclass unless one overrides this method.
     */
    public String getChannelDevice() {
        return "xiaomi";
    }

    public abstract String getAppId();

    public abstract String getOaid();

    public abstract String getAndroidIdAsMd5();

    public abstract boolean isWebAccessEnabled();

    public abstract File getCacheDirectory();

    public abstract boolean getPrefBoolean(PrivatePref pref, String key, boolean defaultValue);

    public abstract String getPrefString(PrivatePref pref, String key, String defaultValue);

    public abstract void setPrefBoolean(PrivatePref pref, String key, boolean value);

    public abstract void setPrefString(PrivatePref pref, String key, String value);

    public abstract int getPrefInt(PrivatePref pref, String key, int defaultValue);

    public abstract void setPrefInt(PrivatePref pref, String key, int value);

    public abstract long getPrefLong(PrivatePref pref, String key, long defaultValue);

    public abstract void setPrefLong(PrivatePref pref, String key, long value);

    public abstract void commitPrefs();

    public abstract long getLastGetCDNIpTime();

    public abstract void setLastGetCDNIpTime(long time);

    public abstract Set<String> getMarketCDNIpOnWifi();

    public abstract void setMarketCDNIpOnWifi(Set<String> marketIp);

    public abstract Set<String> getMarketCDNIpOnWap();

    public abstract void setMarketCDNIpOnWap(Set<String> marketIp);

    public static BaseEnv get() {
        return mSingleton;
    }

    public static boolean ignorePrivacyDialog(@NonNull Context context) {
        // Example: on a first launch the activation key is absent, so this returns false and the
        // privacy dialog is not skipped; a null preferences object returns true instead.
        SharedPreferences sharedPreferences = context.getSharedPreferences(NAME_PREFS, Context.MODE_PRIVATE);
        if (sharedPreferences == null) {
            return true;
        }
        //如果该app，不是第一次在这台设备上激活（安装、打开）的，则默认选择隐私协议ok
        return sharedPreferences.getBoolean(GlobalPrefKeys.APP_ACTIVATED, false);
    }

}
