/*
 * Mutable record of a vote: voter, vote type defaulting to 2, object id, reference and publish
 * time in seconds.
 */
package com.evlerio.reader.domain.store;

import com.evlerio.reader.domain.account.User;

public class DkCommentAllVote {
    public User mUser = new User();
    public int mVoteType = 2;
    public String mObjectId = null;
    public String mRef = null;
    public long mPublishTimeInSeconds = 0L;//精确到秒
}
