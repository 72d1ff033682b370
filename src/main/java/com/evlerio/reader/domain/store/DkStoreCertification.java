/*
 * Plain data holder; by default the limited time is zero and free reading is allowed.
 */
package com.evlerio.reader.domain.store;

public class DkStoreCertification {
    public String mPart1;
    public String mPart2;
    public int mVersion;
    public long mBookLimitedTime = 0L;
    public boolean mAllowFreeRead = true;
}
