package com.evlerio.reader.domain.cloud;

import com.evlerio.reader.domain.account.User;
import com.evlerio.reader.domain.store.DkStoreRedeemBenefitInfo;

import java.util.Date;

/**
 * A book the user received as a gift: who gave it, their words and when.
 */
public class DkCloudRedeemBenefit {
    private final DkStoreRedeemBenefitInfo mInfo;

    public DkCloudRedeemBenefit(DkStoreRedeemBenefitInfo info) {
        mInfo = info;
    }

    public String getBookUuid() {
        return mInfo.mBookUuid;
    }

    public User getGiver() {
        return mInfo.mGiver;
    }

    public String getMessage() {
        return mInfo.mWords;
    }

    public String getLinkUrl() {
        return mInfo.mLinkUrl;
    }

    /**
     * When the giver's words were written (the gift's receive time).
     */
    public Date getWordUpdatedTime() {
        return new Date(mInfo.mReceiveTime);
    }
}
