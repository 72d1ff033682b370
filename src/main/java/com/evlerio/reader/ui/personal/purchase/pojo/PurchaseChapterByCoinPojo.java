/*
 * Plain data holder; BC repeats PrepurchasePojo.BC's fields as a separate type.
 */
package com.evlerio.reader.ui.personal.purchase.pojo;

public class PurchaseChapterByCoinPojo {
	public BC mBC;
	public int mChapterCount;
	public int mEntire;
	public String mPaymentName;
	public int mPrice;	
	
	public static class BC{
		public int mDeduction;
		public int mCash;
	}
}
