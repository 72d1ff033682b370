package com.evlerio.reader.ui.store.utils;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import java.util.Locale;

/**
 * Display formats of store values.
 */
public class FormatUtils {

    /**
     * Play counts below ten thousand as they are, above in units of ten thousand (1.2万) or a hundred
     * million (1.2亿), one decimal.
     */
    public static String formatPlayCount(Context context, long count) {
        if (count < 10000) {
            return String.valueOf(Math.max(0, count));
        }
        if (count < 100000000L) {
            return String.format(Locale.getDefault(), "%.1f万", count / 10000f);
        }
        return String.format(Locale.getDefault(), "%.1f亿", count / 100000000f);
    }

    /**
     * The image url asking for an image with its transparency kept (PNG); other urls stay.
     */
    public static String getOpacityUrl(String url) {
        if (TextUtils.isEmpty(url) || !url.startsWith("http")) {
            return url;
        }
        Uri uri = Uri.parse(url);
        if (uri.getQueryParameter("format") != null) {
            return url;
        }
        return uri.buildUpon().appendQueryParameter("format", "png").build().toString();
    }
}
