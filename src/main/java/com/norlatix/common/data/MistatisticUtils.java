package com.norlatix.common.data;

import android.util.Log;

import java.util.Map;

/**
 * Usage events of the payment screens; there is no statistics service here, so they are logged.
 */
public class MistatisticUtils {
    public static void sendAnalyticsData(String event, Map<String, String> values) {
        Log.i("MistatisticUtils", event + " " + values);
    }
}
