package com.evlerio.reader.utils;

import android.content.Context;
import android.content.res.Configuration;

/**
 * The reader-side name of {@link com.evlerio.home.utils.DpiUtils}: screen density helpers shared
 * by both processes.
 */
public final class DpiUtils {
    private DpiUtils() {
    }

    /**
     * Ratio of the density the screen would need to match the standard width at the standard
     * dpi, relative to the current density.
     */
    public static float calculateDpi(Context context, Configuration conf) {
        return com.evlerio.home.utils.DpiUtils.calculateDpi(context, conf);
    }

    /** True on large and extra-large screens. */
    public static boolean isTablet(Context context) {
        return com.evlerio.home.utils.DpiUtils.isTablet(context);
    }
}
