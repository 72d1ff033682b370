package com.evlerio.reader.domain.ad;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.evlerio.reader.DkAdActivity;

/**
 * The full-screen ad at a launcher start. The launch intent says whether an ad was shown on the way
 * already; otherwise the pooled splash-slot ad, if the ad host gave one, opens in DkAdActivity. Without an
 * ad nothing is shown (asking for it starts the next fetch).
 */
public class SplashAd {
    public static final String SPLASH_UPID = "1.45.a.1";
    private static final String EXTRA_HAS_AD = "com.evlerio.reader.extra.SPLASH_HAS_AD";

    public static void setHasAd(Intent intent, boolean hasAd) {
        intent.putExtra(EXTRA_HAS_AD, hasAd);
    }

    public static boolean hasAd(Intent intent) {
        return intent != null && intent.getBooleanExtra(EXTRA_HAS_AD, false);
    }

    public static void show(Activity activity) {
        if (activity == null || hasAd(activity.getIntent()) || MimoAdManager.get() == null
                || !AdFilter.isFit(activity) || AdFilter.isXoutTime()) {
            return;
        }
        MimoAdInfo adInfo = MimoAdManager.get().getAdInfo(SPLASH_UPID, Integer.MAX_VALUE, false, true, null);
        if (adInfo == null || adInfo.mImageUrls == null || adInfo.mImageUrls.isEmpty()
                || TextUtils.isEmpty(adInfo.mImageUrls.get(0).mUrl)) {
            return;
        }
        MimoAdManager.get().trackViewed(adInfo);
        Intent intent = new Intent(activity, DkAdActivity.class);
        intent.putExtra(DkAdActivity.DK_AD_IMG_URL, adInfo.mImageUrls.get(0).mUrl);
        activity.getIntent().putExtra(EXTRA_HAS_AD, true);
        activity.startActivity(intent);
    }
}
