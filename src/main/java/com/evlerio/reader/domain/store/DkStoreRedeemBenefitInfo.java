package com.evlerio.reader.domain.store;

import com.evlerio.reader.domain.account.User;

/**
 * A gift the user received: the book, who gave it and the giver's words.
 */
public class DkStoreRedeemBenefitInfo {
    public String mBookUuid = "";
    public String mLinkUrl = "";
    public String mWords = "";
    public long mReceiveTime = 0;
    public final User mGiver = new User();

    public DkStoreRedeemBenefitInfo() {
    }
}
