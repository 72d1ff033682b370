package com.evlerio.reader.domain.store;

/**
 * The facts every store book record has.
 */
public class DkStoreAbsBookInfo extends DkStoreItemInfo {
    private static final long serialVersionUID = 1L;
    public String mBookUuid = "";
    public String mTitle = "";
    public String mCoverUri = "";
    public String[] mAuthors = new String[0];
    public String mSummary = "";
    public boolean mSupportTip = false;
}
