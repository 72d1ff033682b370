/*
 * Mutable record of a pinned comment: author, title, content, object id and publish time in
 * seconds.
 */
package com.evlerio.reader.domain.store;

import com.evlerio.reader.domain.account.User;

public class DkCommentAllOnTop {
    public User mUser = new User();
    public String mContent = null;
    public String mTitle = null;
    public String mObjectId = null;
    public long mPublishTimeInSeconds = 0L;//精确到秒
}
