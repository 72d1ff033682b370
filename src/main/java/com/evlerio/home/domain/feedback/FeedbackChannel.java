/*
 * One feedback category: a secondary id and title plus those of its primary group; every field
 * starts as an empty string.
 */
package com.evlerio.home.domain.feedback;

public class FeedbackChannel {
    public String mPrimaryId;
    public String mSecondaryId;
    public String mPrimaryTitle;
    public String mSecondaryTitle;

    public FeedbackChannel() {
        mPrimaryId = "";
        mSecondaryId = "";
        mPrimaryTitle = "";
        mSecondaryTitle = "";
    }
}
