package com.evlerio.reader.domain.social.feeds;

/**
 * How many feeds of each kind a user has posted.
 */
public class UserFeedsSummary {
    public int mCommentCount = 0;
    public int mNoteCount = 0;
    public int mBookCount = 0;

    public UserFeedsSummary() {
    }

    public int getTotalCount() {
        return mCommentCount + mNoteCount + mBookCount;
    }
}
