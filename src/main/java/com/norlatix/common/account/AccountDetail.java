/*
 * Holds a user's email, phone, nickname and user name as public mutable fields.
 */
package com.norlatix.common.account;

public final class AccountDetail {
    public String mEmail;
    public String mPhone;
    public String mNickName;
    public String mUserName;
}
