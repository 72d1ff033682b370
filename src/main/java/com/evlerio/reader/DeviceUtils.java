package com.evlerio.reader;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.text.TextUtils;

import com.evlerio.core.sys.DigestUtils;

import java.util.UUID;

/**
 * The device's id: a hash of the system's ANDROID_ID, or a random id kept in the app's preferences
 * when the system gives none.
 */
public class DeviceUtils {
    private static final String PREFS = "device";
    private static final String KEY_DEVICE_ID = "device_id";
    private static String sDeviceId = null;

    public static synchronized String getDeviceId(Context context) {
        if (sDeviceId != null) {
            return sDeviceId;
        }
        final SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String id = prefs.getString(KEY_DEVICE_ID, "");
        if (TextUtils.isEmpty(id)) {
            String androidId = null;
            try {
                androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            } catch (Throwable t) {
                // no id from the system
            }
            id = TextUtils.isEmpty(androidId) ? UUID.randomUUID().toString() : androidId;
            id = DigestUtils.sum(id, "md5").toUpperCase();
            prefs.edit().putString(KEY_DEVICE_ID, id).apply();
        }
        sDeviceId = id;
        return id;
    }
}
