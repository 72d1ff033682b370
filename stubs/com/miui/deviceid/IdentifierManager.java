// Stand-in for the device ROM's identifier service (com.miui.deviceid): this host has no such
// service, so it reports itself unsupported and gives no advertising id.
package com.miui.deviceid;

import android.content.Context;

public class IdentifierManager {
    private IdentifierManager() {
    }

    public static boolean isSupported() {
        return false;
    }

    public static String getOAID(Context context) {
        return null;
    }
}
