/*
 * Wraps one chapter entry with its optional time-limited discount and the book's ad flag, and
 * answers price and purchase-eligibility queries.
 */
package com.evlerio.reader.ui.personal.purchase.pojo;

import java.util.Set;

/**
 * 章节的详细信息，包括它的价格，是否受限免、打折影响。
 */
public class TocDetail {
	private final ChapterPojo.Toc mToc;
	private final ChapterPojo.DiscountChapter mDiscountInfo;
	private final boolean mHasAd;
	public TocDetail(ChapterPojo.Toc info, ChapterPojo.DiscountChapter discountInfo, boolean hasAd) {
		mToc = info;
		mDiscountInfo = discountInfo;
		mHasAd = hasAd;
	}
	
	public int getChapterId() {
		return mToc.mChapterId;
	}
	
	/**
	 * 有广告时不计价格；限时折扣未过期时取折后价
	 */
	public int getPrice() {
		if (mHasAd)
			return 0;
		if (mDiscountInfo != null) {
			long nowInSec = System.currentTimeMillis() / 1000;
			if (mDiscountInfo.mExpiredTimestamp > nowInSec) {
				return mDiscountInfo.mDiscountPrice;
			}
		}
		return mToc.mPrice;
	}
	
	/**
	 * Checks the raw list price rather than getPrice, so ads or discounts don't change
	 * eligibility; ids are matched as decimal strings, so chapter 42 matches "42", and a null set
	 * throws.
	 */
	public boolean isValid(Set<String> excludeChapterIds) {
		return !mToc.isHidden && !mToc.isDummy && !mToc.isFree
				&& !excludeChapterIds.contains(mToc.mChapterId + "") && mToc.mPrice != 0;
	}
}
