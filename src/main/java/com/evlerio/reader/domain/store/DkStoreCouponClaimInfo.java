package com.evlerio.reader.domain.store;

import org.json.JSONObject;

/**
 * The coupons the user may claim now: the claim window (seconds) and how many.
 */
public class DkStoreCouponClaimInfo {
    private long mStartTime = 0;
    private long mEndTime = 0;
    private int mCount = 0;

    public DkStoreCouponClaimInfo() {
    }

    public static DkStoreCouponClaimInfo fromJson(JSONObject json) {
        if (json == null) {
            return null;
        }
        DkStoreCouponClaimInfo info = new DkStoreCouponClaimInfo();
        info.mStartTime = json.optLong("start_time");
        info.mEndTime = json.optLong("end_time");
        info.mCount = json.optInt("count");
        return info;
    }

    public long getStartTime() {
        return mStartTime;
    }

    public long getEndTime() {
        return mEndTime;
    }

    public int getCount() {
        return mCount;
    }
}
