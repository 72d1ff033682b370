package com.evlerio.reader.domain.account.oauth;

/**
 * A user of a third-party service bound to the reader account.
 */
public class ThirdOAuthUser {
    public String mThirdName = "";
    public String mUserId = "";
    public String mUserName = "";
}
