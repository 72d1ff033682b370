/*
 * Immutable pair of inclusive integer ranges, one for comment counts and one for hot counts, each
 * checked independently of the other.
 */
package com.evlerio.reader.domain.store;

public class DkCloudHotRange {
    private final int mCommentLowerBound;
    private final int mCommentUpperBound;
    private final int mHotLowerBound;
    private final int mHotUpperBound;

    /**
     * The bounds are not validated; if a lower bound exceeds its upper bound, the matching range
     * check returns false for every input.
     */
    public DkCloudHotRange(int commentLowerBound, int commentUpperBound, int hotLowerBound, int hotUpperBound) {
        mCommentLowerBound = commentLowerBound;
        mCommentUpperBound = commentUpperBound;
        mHotLowerBound = hotLowerBound;
        mHotUpperBound = hotUpperBound;
    }

    /**
     * Both ends are inclusive: with bounds 10 and 20, counts 10 and 20 pass and 21 fails.
     */
    public boolean inCommentRange(int commentCount) {
        return commentCount >= mCommentLowerBound && commentCount <= mCommentUpperBound;
    }

    public boolean inHotRange(int hotCount) {
        return hotCount >= mHotLowerBound && hotCount <= mHotUpperBound;
    }
}
