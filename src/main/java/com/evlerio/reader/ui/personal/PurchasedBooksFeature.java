/*
 * Page-level actions the purchased-books view can call through the feature system: reading and
 * storing the sort type, hiding books, opening detail, gift and subscription pages, and upgrading
 * all books.
 */
package com.evlerio.reader.ui.personal;

import com.evlerio.core.app.Feature;
import com.evlerio.reader.domain.cloud.DkCloudStoreBook;

import java.util.List;

public interface PurchasedBooksFeature extends Feature {
    PurchasedSortType getPurchasedSortType();

    void hideBook(Runnable onFinish, List<DkCloudStoreBook> data);

    void setPurchasedSortType(PurchasedSortType purchasedSortType);

    void showBookDetail(DkCloudStoreBook book);

    void showPersonalGiftController();

    void showPersonalSubscribeController();

    void upgradeAllBooks();
}
