package com.evlerio.reader.domain.cloud;

import android.text.TextUtils;

import com.evlerio.reader.domain.account.User;
import com.evlerio.reader.domain.store.DkStoreRedeemFundInfo;

import java.util.Date;

/**
 * A gift the user bought for someone: the book, the words sent with it and the link the receiver
 * redeems it by. The store's record tells nothing of a redemption yet, so it counts as not used,
 * with no receiver.
 */
public class DkCloudRedeemFund {
    public static final int STATUS_UNUSED = 0;
    public static final int STATUS_USED = 1;

    private final DkStoreRedeemFundInfo mInfo;
    private final User mReceivedUser = new User();

    public DkCloudRedeemFund(DkStoreRedeemFundInfo info) {
        mInfo = info;
    }

    public String getBookUuid() {
        return mInfo.mBookUuid;
    }

    public String getTitle() {
        return mInfo.mBookTitle;
    }

    public String getBookCoverUrl() {
        return mInfo.mBookCover;
    }

    public String getBookAuthor() {
        return mInfo.mAuthor;
    }

    public String getBookEditor() {
        return mInfo.mEditor;
    }

    /**
     * The author, or the editor when the book has no author.
     */
    public String getNameLine() {
        return TextUtils.isEmpty(mInfo.mAuthor) ? mInfo.mEditor : mInfo.mAuthor;
    }

    public String getMessage() {
        return mInfo.mWords;
    }

    public void setMessage(String message) {
        mInfo.mWords = message == null ? "" : message;
    }

    public String getLinkUrl() {
        return mInfo.mLinkUrl;
    }

    public Date getWordUpdatedTime() {
        return new Date(mInfo.mCreateTime);
    }

    /**
     * When the gift was bought.
     */
    public Date getReceivedTime() {
        return new Date(mInfo.mCreateTime);
    }

    public User getReceivedUser() {
        return mReceivedUser;
    }

    public boolean isUsed() {
        return getStatus() == STATUS_USED;
    }

    public int getStatus() {
        return STATUS_UNUSED;
    }
}
