/*
 * Holds a user's info together with the third-party OAuth user bound to it.
 */
package com.evlerio.reader.domain.social.user;

import com.evlerio.reader.domain.account.oauth.ThirdOAuthUser;

public class ThirdOAuthBoundUserInfo {
    public UserInfo mUserInfo;
    public ThirdOAuthUser mThirdOAuthUser;
}
