package com.evlerio.reader.domain.ad;

import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * One ad as the ad host sends it: what it shows (style, texts, images, icon, video), where it leads (a web
 * page, or an app to download and open) and the monitor URLs of its events.
 */
public class MimoAdInfo extends AdInfo {
    /**
     * Target types: the ad opens a web page, or downloads an app.
     */
    public static final int H5 = 1;
    public static final int DOWNLOAD = 2;

    public static class ImageInfo {
        public String mUrl;
        public int mWidth;
        public int mHeight;
    }

    public String mId;
    public String mTagId;
    public int mAdStyle;
    public int mTargetType;
    public String mBrand;
    public String mSummary;
    public List<ImageInfo> mImageUrls = new ArrayList<>();
    public String mIconUrl;
    public String mVideoUrl;
    public String mPackageName;
    public String mActionUrl;
    public String mDeepLink;
    public String mLandingPageUrl;
    public String mEx;
    public String mClientId;
    public String mRef;
    public String mChannel;
    public String mSign;
    public String mNonce;
    public List<String> mViewMonitorUrls = new ArrayList<>();
    public List<String> mClickMonitorUrls = new ArrayList<>();
    public List<String> mDownloadStartMonitorUrls = new ArrayList<>();
    public List<String> mDownloadSuccessUrls = new ArrayList<>();
    public List<String> mInstallStartUrls = new ArrayList<>();
    public List<String> mInstallSuccessUrls = new ArrayList<>();

    /**
     * Pixel height the ad takes on a page; set from its style when it is pooled.
     */
    public int height;
    /**
     * The app is on the device already.
     */
    public boolean mHasInstalled;
    /**
     * A download was asked for once.
     */
    public boolean mConsumed;
    private boolean mOptStyle;

    /**
     * Null for null input or an ad without id or style.
     */
    public static MimoAdInfo fromJson(JSONObject json) {
        if (json == null) {
            return null;
        }
        MimoAdInfo info = new MimoAdInfo();
        info.mId = json.optString("id");
        info.mTagId = json.optString("tagId");
        info.mAdStyle = json.optInt("adStyle", 0);
        info.mTargetType = json.optInt("targetType", H5);
        info.mBrand = json.optString("brand", json.optString("title"));
        info.mSummary = json.optString("summary");
        info.mIconUrl = emptyToNull(json.optString("iconUrl"));
        info.mVideoUrl = json.optString("videoUrl");
        info.mPackageName = json.optString("packageName");
        info.mActionUrl = json.optString("actionUrl");
        info.mDeepLink = json.optString("deeplink");
        info.mLandingPageUrl = emptyToNull(json.optString("landingPageUrl"));
        info.mEx = json.optString("ex");
        info.mClientId = json.optString("appClientId");
        info.mRef = json.optString("appRef");
        info.mChannel = json.optString("appChannel");
        info.mSign = json.optString("appSignature");
        info.mNonce = json.optString("nonce");
        info.mOptStyle = json.optBoolean("optStyle", false);
        info.height = json.optInt("height", 0);

        JSONArray images = json.optJSONArray("imgUrls");
        if (images != null) {
            for (int i = 0; i < images.length(); i++) {
                JSONObject image = images.optJSONObject(i);
                if (image == null || TextUtils.isEmpty(image.optString("url"))) {
                    continue;
                }
                ImageInfo imageInfo = new ImageInfo();
                imageInfo.mUrl = image.optString("url");
                imageInfo.mWidth = image.optInt("width");
                imageInfo.mHeight = image.optInt("height");
                info.mImageUrls.add(imageInfo);
            }
        }
        readUrls(json, "viewMonitorUrls", info.mViewMonitorUrls);
        readUrls(json, "clickMonitorUrls", info.mClickMonitorUrls);
        readUrls(json, "startDownloadMonitorUrls", info.mDownloadStartMonitorUrls);
        readUrls(json, "finishDownloadMonitorUrls", info.mDownloadSuccessUrls);
        readUrls(json, "startInstallMonitorUrls", info.mInstallStartUrls);
        readUrls(json, "finishInstallMonitorUrls", info.mInstallSuccessUrls);

        if (TextUtils.isEmpty(info.mId) || info.mAdStyle == 0) {
            return null;
        }
        return info;
    }

    /**
     * The full-screen info layout needs both a title and a summary.
     */
    public boolean hasValidTextInfo() {
        return !TextUtils.isEmpty(mBrand) && !TextUtils.isEmpty(mSummary);
    }

    /**
     * The host marks an ad that offers the ad-free experience instead of a download.
     */
    public boolean isOptStyle() {
        return mOptStyle;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof MimoAdInfo)) {
            return false;
        }
        MimoAdInfo other = (MimoAdInfo) o;
        return !TextUtils.isEmpty(mId) && TextUtils.equals(mId, other.mId) && TextUtils.equals(mTagId, other.mTagId);
    }

    @Override
    public int hashCode() {
        return mId == null ? 0 : mId.hashCode();
    }

    private static void readUrls(JSONObject json, String key, List<String> out) {
        JSONArray urls = json.optJSONArray(key);
        if (urls == null) {
            return;
        }
        for (int i = 0; i < urls.length(); i++) {
            String url = urls.optString(i);
            if (!TextUtils.isEmpty(url)) {
                out.add(url);
            }
        }
    }

    private static String emptyToNull(String value) {
        return TextUtils.isEmpty(value) ? null : value;
    }
}
