package com.evlerio.reader.services;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A user's VIP state as the store reports it: the user it belongs to, whether the user is a VIP and
 * the expiry time in seconds since the epoch. The JSON form (toJson and the JSONObject
 * constructor) uses the keys "user_id", "is_vip" and "expire_time".
 */
public class UserVipStatus {
    public String mUserId = "";

    public boolean mIsVip = false;

    /**
     * Seconds since the epoch.
     */
    public long mVipExpireTime = 0;

    public UserVipStatus() {
    }

    public UserVipStatus(JSONObject json) {
        if (json == null) {
            return;
        }
        mUserId = json.optString("user_id", "");
        // "is_vip" may come as a boolean or as 0/1.
        Object isVip = json.opt("is_vip");
        if (isVip instanceof Boolean) {
            mIsVip = (Boolean) isVip;
        } else {
            mIsVip = json.optInt("is_vip", 0) != 0;
        }
        mVipExpireTime = json.optLong("expire_time", 0);
    }

    public String toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("user_id", mUserId);
            json.put("is_vip", mIsVip);
            json.put("expire_time", mVipExpireTime);
        } catch (JSONException e) {
            // put only fails on non-finite numbers, which none of these are.
        }
        return json.toString();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof UserVipStatus)) {
            return false;
        }
        UserVipStatus other = (UserVipStatus) o;
        return mIsVip == other.mIsVip && mVipExpireTime == other.mVipExpireTime
                && TextUtils.equals(mUserId, other.mUserId);
    }

    @Override
    public int hashCode() {
        int result = mUserId == null ? 0 : mUserId.hashCode();
        result = 31 * result + (mIsVip ? 1 : 0);
        result = 31 * result + (int) (mVipExpireTime ^ (mVipExpireTime >>> 32));
        return result;
    }
}
