/*
 * Pairs a total, which defaults to 0, with an item list that starts null.
 */
package com.evlerio.reader.domain.store;

import java.util.List;

public class UserRecommendResult {
	public int total = 0;
    public List<UserRecommendInfoItem> mUserRecommendInfoItemList;
}
