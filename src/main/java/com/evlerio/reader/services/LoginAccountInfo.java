package com.evlerio.reader.services;

import android.os.Bundle;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The reader's logged-in account as home sees it, handed over by IDkAccountService as a Bundle
 * (assemble and the Bundle constructor). mAccountType is an AccountType ordinal; the reading
 * figures come from the reader's cloud statistics (mTotalReadTime in seconds).
 */
public class LoginAccountInfo {
    public UserBasicInfo mUserInfo = new UserBasicInfo();

    public String mAccountUuid = "";

    public int mAccountType = 0;

    public String mAccountLoginName = "";

    public String mAccountAliasName = "";

    public String mAccountLoginToken = "";

    public String mSignature = "";

    public UserVipStatus mVipStatus = new UserVipStatus();

    public UserLimitedFree mLimitedFree = new UserLimitedFree();

    public long mTotalReadTime = 0;

    public long mTotalCompletedBooks = 0;

    public long mTotalBook = 0;

    public long mNoteCount = 0;

    public LoginAccountInfo() {
    }

    public LoginAccountInfo(UserBasicInfo userInfo, String accountUuid, int accountType, String loginName,
                            String aliasName, String loginToken, String signature, String vipStatusJson,
                            String limitedFreeJson, long totalReadTime, long totalCompletedBooks,
                            long totalBook, long noteCount) {
        mUserInfo = userInfo == null ? new UserBasicInfo() : userInfo;
        mAccountUuid = accountUuid == null ? "" : accountUuid;
        mAccountType = accountType;
        mAccountLoginName = loginName;
        mAccountAliasName = aliasName;
        mAccountLoginToken = loginToken;
        mSignature = signature;
        mVipStatus = parseVipStatus(vipStatusJson);
        mLimitedFree = parseLimitedFree(limitedFreeJson);
        mTotalReadTime = totalReadTime;
        mTotalCompletedBooks = totalCompletedBooks;
        mTotalBook = totalBook;
        mNoteCount = noteCount;
    }

    public LoginAccountInfo(Bundle bundle) {
        Bundle user = bundle.getBundle("user_info");
        mUserInfo = user == null ? new UserBasicInfo() : new UserBasicInfo(user);
        mAccountUuid = bundle.getString("account_uuid", "");
        mAccountType = bundle.getInt("account_type", 0);
        mAccountLoginName = bundle.getString("login_name", "");
        mAccountAliasName = bundle.getString("alias_name", "");
        mAccountLoginToken = bundle.getString("login_token", "");
        mSignature = bundle.getString("signature", "");
        mVipStatus = parseVipStatus(bundle.getString("vip_status"));
        mLimitedFree = parseLimitedFree(bundle.getString("limited_free"));
        mTotalReadTime = bundle.getLong("total_read_time", 0);
        mTotalCompletedBooks = bundle.getLong("total_completed_books", 0);
        mTotalBook = bundle.getLong("total_book", 0);
        mNoteCount = bundle.getLong("note_count", 0);
    }

    public Bundle assemble() {
        Bundle bundle = new Bundle();
        bundle.putBundle("user_info", mUserInfo.assemble());
        bundle.putString("account_uuid", mAccountUuid);
        bundle.putInt("account_type", mAccountType);
        bundle.putString("login_name", mAccountLoginName);
        bundle.putString("alias_name", mAccountAliasName);
        bundle.putString("login_token", mAccountLoginToken);
        bundle.putString("signature", mSignature);
        bundle.putString("vip_status", mVipStatus.toJson());
        bundle.putString("limited_free", mLimitedFree.toJson());
        bundle.putLong("total_read_time", mTotalReadTime);
        bundle.putLong("total_completed_books", mTotalCompletedBooks);
        bundle.putLong("total_book", mTotalBook);
        bundle.putLong("note_count", mNoteCount);
        return bundle;
    }

    /**
     * True when no account is logged in.
     */
    public boolean isEmptyAccount() {
        return TextUtils.isEmpty(mAccountUuid);
    }

    private static UserVipStatus parseVipStatus(String json) {
        if (TextUtils.isEmpty(json)) {
            return new UserVipStatus();
        }
        try {
            return new UserVipStatus(new JSONObject(json));
        } catch (JSONException e) {
            return new UserVipStatus();
        }
    }

    private static UserLimitedFree parseLimitedFree(String json) {
        if (TextUtils.isEmpty(json)) {
            return new UserLimitedFree();
        }
        try {
            return UserLimitedFree.analyze(new JSONObject(json));
        } catch (JSONException e) {
            return new UserLimitedFree();
        }
    }
}
