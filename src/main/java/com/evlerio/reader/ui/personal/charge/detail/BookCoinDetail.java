/*
 * Plain data for a book-coin detail page: the current coin balance plus a list of reward grants,
 * each with its coin amount and expiry countdown.
 */
package com.evlerio.reader.ui.personal.charge.detail;

import java.util.List;

public class BookCoinDetail {
    public int mBalance;
    public List<Award> mAwards;

    public static class Award {
        public String mExpire;
        public int mCoin;
        public int mDelay;
        public int mCountDown; // -1 为永久有效
    }
}
