package com.evlerio.reader.ui.personal.purchase.pojo;

import android.util.SparseArray;
import android.util.SparseIntArray;

import java.util.ArrayList;

/**
 * Plain data holder for a book's chapter listing: per-chapter entries, per-chapter time-limited
 * discounts and a tiered bulk-purchase discount.
 */
public class ChapterPojo {
	public static class Toc{
		public int mChapterId;
		public boolean isFree;
		/**
		 * TocDetail uses this as the list price, and a zero value makes a chapter ineligible in
		 * TocDetail.isValid.
		 */
		public int mPrice;
		public String mTitle;
		public boolean isDummy;
		public int mWordCount;
		public boolean isHidden;
	}
	
	public static class DiscountChapter {
		public int mChapterId;
		
		/**
		 * 折扣
		 */
		public int mDiscount;
		
		/**
		 * 原价
		 */
		public int mOriginPrice;
		
		/**
		 * 折后价
		 */
		public int mDiscountPrice;
		
		public long mCreateTimestamp;
		/**
		 * TocDetail compares this against the current time in seconds.
		 */
		public long mExpiredTimestamp;
	}
	
	public static class DiscountStrategy {
		/**
		 * 购买章节的数量分组，以递增方式排列
		 */
		public SparseIntArray mMultiChaptersToDiscount;
		
		/**
		 * 折扣截止时间
		 */
		public long mExpiredTimestamp;
	}
	public static class Item{
		public String mTitle;
		public boolean mHasAd;
		public int mTotalChapterCount;
		public int mLatestChapterId;
		
		// 批量购买的折扣策略
		public DiscountStrategy mDiscountStrategy;
		
		public SparseArray<DiscountChapter> mDiscountChapters;
		
		public ArrayList<Toc> mTocs;
	}
	
	public int mCode;
	public Item mItem;
}
