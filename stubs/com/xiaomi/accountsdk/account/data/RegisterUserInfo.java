// Stand-in for the Xiaomi account SDK: what a phone-user query tells of the phone's user.
package com.xiaomi.accountsdk.account.data;

public class RegisterUserInfo {
    public final String phone;
    public final String ticketToken;

    public RegisterUserInfo(String phone, String ticketToken) {
        this.phone = phone;
        this.ticketToken = ticketToken;
    }
}
