/*
 * Plain holder for a parsed coin balance and its award entries, each with delay, countdown, expiry
 * and coin fields.
 */
package com.evlerio.home.domain.charge.detail;

import java.util.List;

public class BookCoinDetail {
    public int mBalance;

    public List<Award> mAwards;

    public static class Award {
        public int mDelay;
        public int mCountDown;
        public String mExpire;
        public int mCoin;
    }
}
