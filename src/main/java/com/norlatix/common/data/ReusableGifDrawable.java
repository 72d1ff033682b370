package com.norlatix.common.data;

import android.content.Context;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

import braneto.graphics.drawable.GifAnimationDrawable;

/**
 * GIF animations by resource name, decoded once and shared.
 */
public class ReusableGifDrawable {
    private static final Map<String, GifAnimationDrawable> sCache = new HashMap<>();

    public static synchronized GifAnimationDrawable get(Context context, String name) {
        if (TextUtils.isEmpty(name)) {
            return null;
        }
        GifAnimationDrawable drawable = sCache.get(name);
        if (drawable != null) {
            return drawable;
        }
        int resId = context.getResources().getIdentifier(name, "raw", context.getPackageName());
        if (resId == 0) {
            return null;
        }
        drawable = new GifAnimationDrawable();
        if (!drawable.load(context.getResources(), resId)) {
            return null;
        }
        sCache.put(name, drawable);
        return drawable;
    }
}
