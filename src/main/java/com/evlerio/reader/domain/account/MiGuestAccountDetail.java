package com.evlerio.reader.domain.account;

import android.text.TextUtils;

import com.evlerio.reader.domain.social.user.UserInfo;
import com.evlerio.reader.domain.social.user.UserSummary;

import org.json.JSONObject;

/**
 * The profile of a guest (WeChat) account.
 */
public class MiGuestAccountDetail implements AccountDetail {
    private final UserInfo mUserInfo;

    public MiGuestAccountDetail(String userId) {
        mUserInfo = new UserInfo();
        mUserInfo.mUser = new User();
        mUserInfo.mUser.mUserId = userId;
        mUserInfo.mUserSummary = new UserSummary(userId);
    }

    public User getUser() {
        return mUserInfo.mUser;
    }

    public UserInfo getUserInfo() {
        return mUserInfo;
    }

    @Override
    public String getAliasName() {
        if (!TextUtils.isEmpty(mUserInfo.mUser.mNickName)) {
            return mUserInfo.mUser.mNickName;
        }
        return mUserInfo.mUser.mUserId;
    }

    @Override
    public String getSignature() {
        return mUserInfo.mUserSummary.mSignature == null ? "" : mUserInfo.mUserSummary.mSignature;
    }

    JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("user_id", mUserInfo.mUser.mUserId);
            json.put("nick_name", mUserInfo.mUser.mNickName);
            json.put("icon", mUserInfo.mUser.mIconUrl);
            json.put("is_vip", mUserInfo.mUser.mIsVip);
            json.put("signature", getSignature());
        } catch (Exception e) {
            // keeps what was put
        }
        return json;
    }

    static MiGuestAccountDetail fromJson(String userId, JSONObject json) {
        MiGuestAccountDetail detail = new MiGuestAccountDetail(userId);
        if (json != null) {
            detail.mUserInfo.mUser.mNickName = json.optString("nick_name");
            detail.mUserInfo.mUser.mIconUrl = json.optString("icon");
            detail.mUserInfo.mUser.mIsVip = json.optBoolean("is_vip");
            detail.mUserInfo.mUserSummary.mSignature = json.optString("signature");
        }
        return detail;
    }
}
