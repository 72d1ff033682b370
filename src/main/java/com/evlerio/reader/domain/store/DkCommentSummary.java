/*
 * Rating summary of a book: comment total, a float score, score count and separate counts for one
 * to five stars.
 */
package com.evlerio.reader.domain.store;

public class DkCommentSummary {
    public int mCommentTotal = 0;
    public float mScore = 0;
    public int mStarOne = 0;
    public int mStarTwo = 0;
    public int mStarThree = 0;
    public int mStarFour = 0;
    public int mStarFive = 0;
    public int mScoreCount = 0;
}
