package com.evlerio.reader.services;

import android.os.Bundle;

/**
 * The user's public profile part of LoginAccountInfo.
 */
public class UserBasicInfo {
    public String mUserId = "";

    public String mNickName = "";

    public String mIconUrl = "";

    public UserBasicInfo() {
    }

    UserBasicInfo(Bundle bundle) {
        mUserId = bundle.getString("user_id", "");
        mNickName = bundle.getString("nick_name", "");
        mIconUrl = bundle.getString("icon_url", "");
    }

    Bundle assemble() {
        Bundle bundle = new Bundle();
        bundle.putString("user_id", mUserId);
        bundle.putString("nick_name", mNickName);
        bundle.putString("icon_url", mIconUrl);
        return bundle;
    }
}
