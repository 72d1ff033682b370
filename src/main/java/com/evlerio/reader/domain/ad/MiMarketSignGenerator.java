package com.evlerio.reader.domain.ad;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.Uri;

/**
 * Makes the app-store link a download ad opens: the store's mini detail page of the package, asking it to
 * start the download. Only a store app recent enough to know that page is supported.
 */
public class MiMarketSignGenerator {
    private static final String MARKET_PACKAGE_NAME = "com.xiaomi.market";
    private static final int MIN_MARKET_VERSION = 1914108;

    private final Context mContext;

    public MiMarketSignGenerator(Context context) {
        mContext = context;
    }

    public boolean support() {
        PackageInfo info = PackageUtil.getPackageInfo(mContext, MARKET_PACKAGE_NAME);
        return info != null && info.versionCode >= MIN_MARKET_VERSION;
    }

    public String signPackage(String packageName) {
        return "market://details/detailmini?id=" + Uri.encode(packageName)
                + "&ref=" + Uri.encode(mContext.getPackageName() + "_inner")
                + "&startDownload=true";
    }
}
