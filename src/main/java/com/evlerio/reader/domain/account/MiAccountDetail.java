package com.evlerio.reader.domain.account;

import android.text.TextUtils;

import com.evlerio.reader.domain.social.feeds.UserFeedsSummary;
import com.evlerio.reader.domain.social.user.UserInfo;
import com.evlerio.reader.domain.social.user.UserSummary;

import org.json.JSONObject;

/**
 * The profile of a Mi account: its user, contact data and the pass token of the SDK account.
 */
public class MiAccountDetail implements AccountDetail {
    public final String mAccountName;
    public UserInfo mUserInfo;
    public String mPhone = "";
    public String mEmail = "";
    public String mMiPassToken = "";
    public UserFeedsSummary mUserFeedsSummary = new UserFeedsSummary();

    public MiAccountDetail(String accountName) {
        mAccountName = accountName;
        mUserInfo = new UserInfo();
        mUserInfo.mUser = new User();
        mUserInfo.mUser.mUserId = accountName;
        mUserInfo.mUserSummary = new UserSummary(accountName);
    }

    @Override
    public String getAliasName() {
        if (mUserInfo != null && mUserInfo.mUser != null && !TextUtils.isEmpty(mUserInfo.mUser.mNickName)) {
            return mUserInfo.mUser.mNickName;
        }
        return mAccountName;
    }

    @Override
    public String getSignature() {
        if (mUserInfo != null && mUserInfo.mUserSummary != null && mUserInfo.mUserSummary.mSignature != null) {
            return mUserInfo.mUserSummary.mSignature;
        }
        return "";
    }

    JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            User user = mUserInfo != null && mUserInfo.mUser != null ? mUserInfo.mUser : new User();
            json.put("user_id", user.mUserId);
            json.put("nick_name", user.mNickName);
            json.put("icon", user.mIconUrl);
            json.put("is_vip", user.mIsVip);
            json.put("signature", getSignature());
            json.put("phone", mPhone);
            json.put("email", mEmail);
            json.put("pass_token", mMiPassToken);
        } catch (Exception e) {
            // keeps what was put
        }
        return json;
    }

    static MiAccountDetail fromJson(String accountName, JSONObject json) {
        MiAccountDetail detail = new MiAccountDetail(accountName);
        if (json == null) {
            return detail;
        }
        detail.mUserInfo.mUser.mUserId = json.optString("user_id", accountName);
        detail.mUserInfo.mUser.mNickName = json.optString("nick_name");
        detail.mUserInfo.mUser.mIconUrl = json.optString("icon");
        detail.mUserInfo.mUser.mIsVip = json.optBoolean("is_vip");
        detail.mUserInfo.mUserSummary.mSignature = json.optString("signature");
        detail.mPhone = json.optString("phone");
        detail.mEmail = json.optString("email");
        detail.mMiPassToken = json.optString("pass_token");
        return detail;
    }
}
