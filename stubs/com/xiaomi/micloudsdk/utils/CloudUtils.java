// Stand-in for the cloud SDK: network helpers.
package com.xiaomi.micloudsdk.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import cn.sybedor.kss.KssDef.NetState;

/**
 * Stand-in for the cloud SDK's network helpers.
 */
public class CloudUtils {
    private CloudUtils() {
    }

    /**
     * The class of the active network: Wifi, or the mobile generation (2G/3G/4G) by the network
     * subtype. No active network gives null.
     */
    public static NetState getNetworkClass(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return null;
        }
        if (info.getType() != ConnectivityManager.TYPE_MOBILE) {
            return NetState.Wifi;
        }
        switch (info.getSubtype()) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
                return NetState.MN2G;
            case TelephonyManager.NETWORK_TYPE_LTE:
                return NetState.MN4G;
            default:
                return NetState.MN3G;
        }
    }
}
