/*
 * Turns a chapter count into a price multiplier from tiered percent discounts that hold until an
 * expiry given in seconds.
 */
package com.evlerio.reader.ui.personal.purchase.pojo;

import android.util.SparseIntArray;

/**
 * 批量购买章节打包优惠及限时折扣策略
 */
public class ChapterDiscountStrategy {

	/**
	 * 购买章节的数量分组，以递增方式排列
	 */
	private int[] mChapterCount;
	
	/**
	 * 根据章节数量对应的折扣（百分比）
	 */
	private int[] mDiscount;
	
	/**
	 * 限时折扣的截止时间戳（秒）
	 */
	private final long mExpiredTimestamp;
	
	public ChapterDiscountStrategy(SparseIntArray discountArr, long expiredTimestamp) {
		mExpiredTimestamp = expiredTimestamp;
		init(discountArr);
	}
	
	private void init(SparseIntArray discountArr){
		if (discountArr != null) {
			final int size = discountArr.size();
			mChapterCount = new int[size];
			mDiscount = new int[size];
			for (int i = 0;i < mChapterCount.length; ++i) {
				mChapterCount[i] = discountArr.keyAt(i);
				mDiscount[i] = discountArr.valueAt(i);
			}
		}
	}
	
	/**
	 * 根据购买章节的数量，获取对应的折扣
	 */
	public float getDiscount(int chapterCount) {
		if (mChapterCount == null || !isValid())
			return 1f;
		// Scans from the largest threshold down, relying on SparseIntArray's ascending key order;
		// with tiers 10→10% and 50→20%, 30 chapters gives 0.9 and 5 chapters gives 1.
		for (int i = mChapterCount.length -1; i >= 0; --i) {
			if (chapterCount >= mChapterCount[i])
				return (100 - mDiscount[i]) / 100f;
		}
		return 1f;
	}
	
	private boolean isValid() {
		long now = System.currentTimeMillis();
		// Seconds are scaled to milliseconds before comparing with the clock.
		return mExpiredTimestamp * 1000L > now;
	}
	
}
