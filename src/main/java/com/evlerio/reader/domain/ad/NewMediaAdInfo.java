/*
 * Parses one ad from a JSON object. The ad is rejected unless title, description, jump id and
 * banner are all present. Two instances are equal when their ad ids match.
 */
package com.evlerio.reader.domain.ad;

import android.text.TextUtils;

import org.json.JSONObject;

public class NewMediaAdInfo extends AdInfo {
    private String mAdId;
    public String mTitle;
    public String mDesc;
    public String mBanner;
    public String mJumpId;
    private String mTrack;

    private NewMediaAdInfo() {
    }

    public static NewMediaAdInfo fromJson(JSONObject json) {
        if (json == null) {
            return null;
        }
        NewMediaAdInfo ad = new NewMediaAdInfo();
        // optString returns an empty string for a missing key, so the isEmpty check below catches
        // absent fields as well as blank ones.
        ad.mAdId = json.optString("ad_id");
        ad.mTitle = json.optString("title");
        ad.mDesc = json.optString("desc");
        ad.mBanner = json.optString("banner");
        ad.mJumpId = json.optString("id");
        ad.mTrack = json.optString("track");

        if (TextUtils.isEmpty(ad.mTitle) || TextUtils.isEmpty(ad.mDesc) || TextUtils.isEmpty(ad.mJumpId) || TextUtils.isEmpty(ad.mBanner)) {
            return null;
        }
        return ad;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof NewMediaAdInfo)) {
            return false;
        }
        NewMediaAdInfo other = (NewMediaAdInfo) o;
        // Only the ad id is compared. Two ads parsed without an ad_id key both hold empty strings
        // and so compare equal.
        return TextUtils.equals(mAdId, other.mAdId);
    }


    public final String getTag() {
        return  "92452_1610";
    }

    public final String getChannel() {
        // Example: a track of "12" gives "pos:12*cnt:0_0". A missing track key gives
        // "pos:*cnt:0_0".
        return "pos:" + mTrack + "*cnt:0_0";
    }
}
