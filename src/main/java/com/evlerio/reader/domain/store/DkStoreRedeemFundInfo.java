package com.evlerio.reader.domain.store;

/**
 * A gift the user bought to give away: the book and the link the receiver redeems it by.
 */
public class DkStoreRedeemFundInfo {
    public String mBookUuid = "";
    public String mBookTitle = "";
    public String mBookCover = "";
    public String mAuthor = "";
    public String mEditor = "";
    public String mWords = "";
    public String mLinkUrl = "";
    public long mCreateTime = 0;

    public DkStoreRedeemFundInfo() {
    }
}
