package com.evlerio.common.permission;

import android.content.Context;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;

import androidx.core.content.ContextCompat;

import com.evlerio.core.app.ManagedApp;
import com.evlerio.reader.PrivacyManager;

/**
 * Reads the phone's IMEI, only once the user has agreed to the privacy terms and granted the
 * phone-state permission.
 */
public class ImeiUtil {
    private ImeiUtil() {
    }

    /**
     * The IMEI, or an empty string when it may not or cannot be read.
     */
    @SuppressWarnings("deprecation")
    public static String getRawImei(PrivacyManager privacyManager) {
        if (privacyManager == null || !privacyManager.isPrivacyAgreed()) {
            return "";
        }
        Context context = ManagedApp.get();
        if (context == null || ContextCompat.checkSelfPermission(context, "android.permission.READ_PHONE_STATE")
                != PackageManager.PERMISSION_GRANTED) {
            return "";
        }
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String imei = tm == null ? null : tm.getDeviceId();
            return imei == null ? "" : imei;
        } catch (Throwable t) {
            return "";
        }
    }
}
