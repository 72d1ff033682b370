/*
 * Plain data holder for a prepurchase reply, adding to WebQueryResultBase a list of cost entries,
 * paid ids kept as strings, and an int pair in BC.
 */
package com.evlerio.reader.ui.personal.purchase.pojo;

import com.evlerio.reader.common.webservices.WebQueryResultBase;

import java.util.List;

public class PrepurchasePojo extends WebQueryResultBase {
	public List<Data> mData;
	public List<String> mPaid;
	public BC mBC;
	
	public static class BC{
		public int mDeduction;
		public int mCash;
	}

	public static class NextRequest {
		public String mUrl;
		public String mParams;
	}
	
	public static class Data{
		public int mCost;
		public int mAward;
		public int mBalance;
		public int mTotal;
		public String mConsumeType;
		public NextRequest mNextRequest;
	}
	
}
