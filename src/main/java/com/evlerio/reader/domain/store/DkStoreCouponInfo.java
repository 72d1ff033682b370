/*
 * Parses coupon JSON into objects and tells whether a coupon can be used now: it must be unused
 * and the current time must lie strictly between its start and expiry. Times arrive in seconds and
 * are stored in milliseconds.
 */
package com.evlerio.reader.domain.store;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class DkStoreCouponInfo {
    private int mStatus = 0;
    private long mStartTime = 0L;
    private long mExpireTime = 0L;
    private long mCreateTime = 0L;

    public DkStoreCouponInfo() {
    }

    /**
     * A null array gives null; an element that fails ends the loop and the coupons parsed before
     * it are returned.
     */
    public static List<DkStoreCouponInfo> fromJsonArray(JSONArray data) {
        if (data == null) {
            return null;
        } else {
            ArrayList coupons = new ArrayList();

            try {
                for (int i = 0; i < data.length(); ++i) {
                    coupons.add(fromJson(data.getJSONObject(i)));
                }
            } catch (Exception e) {
                // keep the coupons parsed so far
            }

            return coupons;
        }
    }

    public static DkStoreCouponInfo fromJson(JSONObject data) {
        if (data == null) {
            return null;
        } else {
            DkStoreCouponInfo couponInfo = new DkStoreCouponInfo();

            try {
                // optInt and optLong give 0 for missing keys, so a missing "used" counts as
                // unused, while a missing expiry stays 0 and makes isValidDuration false.
                couponInfo.mStatus = data.optInt("used");
                // Seconds times 1000 gives milliseconds; e.g. 1500 becomes 1,500,000.
                couponInfo.mStartTime = data.optLong("start") * 1000L;
                couponInfo.mExpireTime = data.optLong("expire") * 1000L;
                couponInfo.mCreateTime = data.optLong("create_time") * 1000L;
            } catch (Exception e) {
                return null;
            }

            return couponInfo;
        }
    }

    private boolean isValidDuration() {
        long now = System.currentTimeMillis();
        return this.getStartTime() < now && this.getExpireTime() > now;
    }

    private long getStartTime() {
        return this.mStartTime;
    }

    private long getExpireTime() {
        return this.mExpireTime;
    }

    private boolean hasUsed() {
        return this.mStatus != 0;
    }

    public boolean haveValidCoupons() {
        return !this.hasUsed() && this.isValidDuration();
    }

    public long getCreateTime() {
        return this.mCreateTime;
    }
}
