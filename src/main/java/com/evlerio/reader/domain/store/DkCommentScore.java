/*
 * Mutable record of a user's last score for a book, with the publish date defaulting to
 * construction time.
 */
package com.evlerio.reader.domain.store;

import java.util.Date;

public class DkCommentScore {
    public String mBookUuid = null;
    public String mBookName = null;
    public Date mPublicTime = new Date();
    public int mLastScore = 0;
    public String mDeviceType = null;
}
