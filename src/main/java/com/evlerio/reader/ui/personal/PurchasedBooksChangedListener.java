/*
 * Callback receiving the purchased, hidden and trial book lists, with books and fictions passed
 * separately, whenever the purchased set changes.
 */
package com.evlerio.reader.ui.personal;

import com.evlerio.reader.domain.cloud.DkCloudStoreBook;

import java.util.List;

public interface PurchasedBooksChangedListener {
    void onPurchasedBooksChanged(List<DkCloudStoreBook> purchasedBooksList, List<DkCloudStoreBook> purchasedFictionsList,
            List<DkCloudStoreBook> hiddenBooksList, List<DkCloudStoreBook> hiddenFictionsList, List<DkCloudStoreBook> trialBookList);
}
