package com.evlerio.reader.domain.social.user;

import com.evlerio.reader.domain.account.User;

/**
 * A user as a profile shows it: who (mUser) and the profile counters (mUserSummary). Both may be
 * null until loaded.
 */
public class UserInfo {
    public User mUser = null;
    public UserSummary mUserSummary = null;

    public UserInfo() {
    }
}
