/*
 * Turns a CMS Advertisement into a feed item holding its display fields, tracking strings and
 * optional app diversion rules. The constructor copies the fields, parses diversion info from
 * ad.extend, then derives trackId from id. Diversion checks compare an installed package's version
 * code against half-open [min, max) ranges parsed from pipe-separated strings. Identity for list
 * diffing is adId, and content equality compares the copied fields after the FeedItem check
 * passes.
 */
package com.evlerio.reader.ui.store.data;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.evlerio.reader.domain.ad.PackageUtil;
import com.evlerio.reader.ui.store.data.cms.Advertisement;
import com.evlerio.reader.ui.store.data.cms.Config;

import java.util.Locale;

public class AdItem extends FeedItem {
    public int type;
    public String adId;
    public String title;
    public String desc;
    public String id;
    /**
     * Defaults to 1 and is replaced by ad.extend.hideHeader when extend is present.
     */
    public int hideHeader = 1;
    public String track;
    public String trackId;
    public String bannerUrl;
    public int exchange;
    public Config config;

    public int childCount;
    protected boolean hasDiversion;
    protected String diversionAppPackageName;
    /**
     * With these defaults, the range accepts every version code from 0 up to but excluding
     * Integer.MAX_VALUE.
     */
    protected int diversionAppVersionMin = 0;
    protected int diversionAppVersionMax = Integer.MAX_VALUE;
    protected String diversionAppUrl;
    protected String diversionH5Url;

    protected int diversionShieldVersionMin = 0;
    protected int diversionShieldVersionMax = Integer.MAX_VALUE;
    protected String diversionShieldPackageName;

    public AdItem(@NonNull Advertisement ad, String pageTrackInfo) {
        super(pageTrackInfo);
        this.type = ad.type;
        this.adId = ad.adId;
        this.title = ad.title;
        this.desc = ad.desc;
        this.id = ad.id;
        this.track = ad.track;
        this.bannerUrl = ad.bannerUrl;
        this.desc = ad.desc;
        if (ad.dataInfo != null) {
            this.childCount = ad.dataInfo.count;
        }
        this.exchange = ad.extend.exchange;
        this.config = ad.config;
        if (ad.extend != null) {
            this.hideHeader = ad.extend.hideHeader;
        }
        getDiversionInfo(ad);
        updateTrackId();
    }

    protected void updateTrackId() {
        if (this.id != null && this.type == 3) {
            // For type 3, a leading http or https URL up to the host in the pattern is removed,
            // along with an optional /phone/?path= or /phone/#path=, so the remaining path becomes
            // the trackId. Other types use id unchanged, including null.
            this.trackId = this.id.replaceFirst("^https?\\:\\/\\/.*duokan.com(\\/phone\\/(\\?|#)path=)?", "");
        } else {
            this.trackId = this.id;
        }
    }

    public boolean hasDiversion(Context context) {
        // True only when diversion info exists and the shield app is not within its version range.
        // An empty shield package counts as in range, so the result is then false.
        if (this.hasDiversion) {
            return !isAppInVersion(context, diversionShieldPackageName, diversionShieldVersionMin, diversionShieldVersionMax);
        }
        return false;
    }

    public String getDversionAppUrl(Context context) {
        // Returns the app URL when no package is named or the installed version falls in range,
        // otherwise null.
        if (isAppInVersion(context, diversionAppPackageName, diversionAppVersionMin, diversionAppVersionMax)) {
            return diversionAppUrl;
        }
        return null;
    }

    public String getDiversionH5Url() {
        return diversionH5Url;
    }

    private boolean isAppInVersion(Context context, String packageName, int min, int max) {
        // An empty package name matches on any device, while a named package that is not installed
        // never matches. For example, range 100 to 200 accepts version code 150 and rejects 200.
        if (TextUtils.isEmpty(packageName)) {
            return true;
        }
        PackageInfo packageInfo = PackageUtil.getPackageInfo(context, packageName);
        if (packageInfo != null) {
            return packageInfo.versionCode >= min && packageInfo.versionCode < max;
        }
        return false;
    }

    /**
     * 解析导流信息
     */
    protected void getDiversionInfo(@NonNull Advertisement ad) {
        hasDiversion = ad.extend.hasDiversionInfo();
        if (hasDiversion) {
            diversionH5Url = ad.extend.diversionH5Url;
            diversionAppUrl = ad.extend.diversionAppUrl;
            if (TextUtils.isEmpty(ad.extend.diversionAppVersion) == false) {
                // The expected form is package|x|min,max: at least three parts are needed and the
                // middle one is ignored. "a.b|x|100,200" gives 100 and 200, and "a.b|x|,200" gives
                // 0 and 200. "a.b|x|100," splits to one part because String.split drops trailing
                // empties, so the defaults stay.
                String[] diversionAppVersion = ad.extend.diversionAppVersion.split("\\|");
                if (diversionAppVersion.length > 2) {
                    diversionAppPackageName = diversionAppVersion[0];
                    if (!TextUtils.isEmpty(diversionAppPackageName)) {
                        String[] versionCode = diversionAppVersion[2].split(",");
                        if (versionCode.length > 1) {
                            diversionAppVersionMin = parserVersionCode(versionCode[0], 0);
                            diversionAppVersionMax = parserVersionCode(versionCode[1], Integer.MAX_VALUE);
                        }
                    }
                }
            }

            // The shield rule uses the same format and defaults as the app rule above.
            if (TextUtils.isEmpty(ad.extend.diversionShieldVersion) == false) {
                String[] diversionAppVersion = ad.extend.diversionShieldVersion.split("\\|");
                if (diversionAppVersion.length > 2) {
                    diversionShieldPackageName = diversionAppVersion[0];
                    if (!TextUtils.isEmpty(diversionShieldPackageName)) {
                        String[] versionCode = diversionAppVersion[2].split(",");
                        if (versionCode.length > 1) {
                            diversionShieldVersionMin = parserVersionCode(versionCode[0], 0);
                            diversionShieldVersionMax = parserVersionCode(versionCode[1], Integer.MAX_VALUE);
                        }
                    }
                }
            }
        }
    }

    private int parserVersionCode(String commend, int defaultValue) {
        try {
            // Empty or non-numeric text yields the given default instead of throwing.
            return TextUtils.isEmpty(commend) ? defaultValue : Integer.valueOf(commend);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    @Override
    public boolean areItemsTheSame(FeedItem newItem) {
        if ((newItem instanceof AdItem) == false) {
            return false;
        }
        AdItem item = (AdItem) newItem;
        // Two items are the same feed entry when their adId strings match, two nulls included.
        return TextUtils.equals(adId, item.adId);
    }

    @Override
    public boolean areContentsTheSame(FeedItem newItem) {
        // The FeedItem check must pass first; then the type, exchange and all copied strings must
        // match.
        if (super.areContentsTheSame(newItem) == false) {
            return false;
        }
        if ((newItem instanceof AdItem) == false) {
            return false;
        }
        AdItem item = (AdItem) newItem;

        return type == item.type &&
                exchange == item.exchange &&
                TextUtils.equals(adId, item.adId) &&
                TextUtils.equals(title, item.title) &&
                TextUtils.equals(desc, item.desc) &&
                TextUtils.equals(id, item.id) &&
                TextUtils.equals(bannerUrl, item.bannerUrl) &&
                TextUtils.equals(track, item.track) &&
                TextUtils.equals(desc, item.desc);
    }

    @Override
    public String getTrackValue() {
        // For example, track "1.2", type 3 and trackId "/book/7" give "pos:1.2*cnt:3_/book/7".
        return "pos:" + track + "*cnt:" + String.valueOf(type) + '_' + trackId;
    }

    protected static String getExtraTrack(int id, int id1, int id2) {
        // For example, (2, 5, 9) yields ".2_5-9", formatted with the default locale.
        return String.format(Locale.getDefault(), ".%d_%d-%d", id, id1, id2);
    }

    @Override
    public String getClickTrack() {
        // Pairs the page track info with this ad's position; for example, page info "home" and
        // track "1.2" give "_r:home*pos:1.2".
        return"_r:" + pageTrackInfo + "*pos:" + track;
    }
}
