/*
 * Supplies pages of redeemed gift books, adding entries from a start position into a caller-owned
 * list.
 */
package com.evlerio.reader.ui.bookshelf;

import com.evlerio.core.app.Feature;
import com.evlerio.reader.domain.cloud.DkCloudRedeemFund;

import java.util.List;

public interface GiftFeature extends Feature {

    public void getBookData(int fromPosition, int count, List<DkCloudRedeemFund> items);
}
