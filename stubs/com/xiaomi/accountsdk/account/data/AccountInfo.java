// Stand-in for the Xiaomi account SDK: the result of a sign-in (user, service token, pass token).
package com.xiaomi.accountsdk.account.data;

public class AccountInfo {
    public final String userId;
    public final String serviceId;
    public final String serviceToken;
    public final String passToken;
    public final String security;
    public final String psecurity;

    public AccountInfo(String userId, String serviceId, String serviceToken, String passToken,
                       String security, String psecurity) {
        this.userId = userId;
        this.serviceId = serviceId;
        this.serviceToken = serviceToken;
        this.passToken = passToken;
        this.security = security;
        this.psecurity = psecurity;
    }

    public String getUserId() {
        return userId;
    }

    public String getPassToken() {
        return passToken;
    }

    public String getPsecurity() {
        return psecurity;
    }
}
