// Stand-in for the Xiaomi account SDK: the core profile of the signed-in user.
package com.xiaomi.accountsdk.account.data;

public class XiaomiUserCoreInfo {
    public enum Flag {
        BASE_INFO,
        BIND_ADDRESS
    }

    public final String userId;
    public final String userName;
    public final String avatarAddress;
    public final String safePhone;
    public final String emailAddress;

    public XiaomiUserCoreInfo(String userId, String userName, String avatarAddress, String safePhone, String emailAddress) {
        this.userId = userId;
        this.userName = userName;
        this.avatarAddress = avatarAddress;
        this.safePhone = safePhone;
        this.emailAddress = emailAddress;
    }
}
