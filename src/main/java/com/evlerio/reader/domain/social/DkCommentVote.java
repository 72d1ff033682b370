/*
 * Holds who cast a comment vote and when it was published, in seconds.
 */
package com.evlerio.reader.domain.social;

import com.evlerio.reader.domain.account.User;

public class DkCommentVote {
    public final User mUser = new User();
    public long mPublishTimeInSeconds;
}
