/*
 * Mutable record of a reply: author, content, reply type defaulting to 2, object id, referenced
 * comment and publish time.
 */
package com.evlerio.reader.domain.store;

import com.evlerio.reader.domain.account.User;

public class DkCommentAllReply {
    public User mUser = new User();
    public String mContent = null;
    public int mReplyType = 2;
    public String mObjectId = null;
    public String mRefComment = null;
    public long mPublishTimeInSeconds = 0L;//精确到秒
}
