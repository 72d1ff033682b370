package com.evlerio.reader.domain.account;

/**
 * The public face of a user: id, nickname, avatar and VIP flag.
 */
public class User {
    public String mUserId = "";
    public String mNickName = "";
    public String mIconUrl = "";
    public boolean mIsVip = false;

    public User() {
    }

    /**
     * The name to show: the nickname, or the user id when there is none.
     */
    public String getAliasForDisplay() {
        return mNickName == null || mNickName.isEmpty() ? mUserId : mNickName;
    }

    public void copy(User src) {
        copy(src, this);
    }

    /**
     * A null source leaves the destination as it is.
     */
    public static void copy(User src, User dest) {
        if (src == null || dest == null) {
            return;
        }
        dest.mUserId = src.mUserId;
        dest.mNickName = src.mNickName;
        dest.mIconUrl = src.mIconUrl;
        dest.mIsVip = src.mIsVip;
    }
}
