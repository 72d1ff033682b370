// Stand-in for the Xiaomi account SDK: the editable profile of the signed-in user.
package com.xiaomi.accountsdk.account.data;

public class XiaomiUserProfile {
    private final String mUserId;
    private String mUserName;

    public XiaomiUserProfile(String userId, String userName) {
        mUserId = userId;
        mUserName = userName;
    }

    public String getUserId() {
        return mUserId;
    }

    public String getUserName() {
        return mUserName;
    }

    public void setUserName(String userName) {
        mUserName = userName;
    }
}
