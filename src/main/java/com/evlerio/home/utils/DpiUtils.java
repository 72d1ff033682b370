package com.evlerio.home.utils;

import android.content.Context;
import android.content.res.Configuration;

import com.evlerio.core.ui.UiUtils;

public final class DpiUtils {

    private static final int STANDARD_WIDTH_PIX = 1080;
    private static final int STANDARD_DPI = 320;

    private DpiUtils() {

    }

    /**
     * Ratio of the density the screen would need to match the standard width
     * at the standard dpi, relative to the current density.
     */
    public static float calculateDpi(Context context, Configuration conf) {
        // Using the smaller side keeps the result the same in portrait and landscape.
        float res = Math.min(conf.screenWidthDp, conf.screenHeightDp) * 1.0f / STANDARD_WIDTH_PIX;
        int targetDensity = Math.round(UiUtils.dip2px(context, res) * STANDARD_DPI);
        // Float division, so a densityDpi of zero yields Infinity instead of throwing.
        return targetDensity * 1.0f / conf.densityDpi;
    }

    /**
     * True on large and extra-large screens.
     */
    public static boolean isTablet(Context context) {
        int size = context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

}
