/*
 * Adds a book's uuid, title, cover URI, authors, summary and tip flag to the serializable store
 * item info.
 */
package com.evlerio.home.domain.favorite;

public class DkStoreAbsBookInfo extends DkStoreItemInfo {
    public String mBookUuid;
    public String mTitle;
    public String mCoverUri;
    public String[] mAuthors;
    public String mSummary;
    public boolean mSupportTip;

}
