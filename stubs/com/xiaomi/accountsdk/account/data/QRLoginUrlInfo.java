// Stand-in for the Xiaomi account SDK: a QR sign-in session (the URL the code shows).
package com.xiaomi.accountsdk.account.data;

public class QRLoginUrlInfo {
    public final String loginUrl;
    public final String lp;
    public final String serviceId;

    public QRLoginUrlInfo(String loginUrl, String lp, String serviceId) {
        this.loginUrl = loginUrl;
        this.lp = lp;
        this.serviceId = serviceId;
    }
}
