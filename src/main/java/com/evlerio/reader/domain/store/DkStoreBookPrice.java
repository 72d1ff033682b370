package com.evlerio.reader.domain.store;

import android.text.TextUtils;

/**
 * A book's price in an order, in cents: the list price and the price paid now.
 */
public class DkStoreBookPrice {
    public String mBookUuid = "";
    public String mBookTitle = "";
    public int mPrice = 0;
    public int mNewPrice = 0;

    public DkStoreBookPrice() {
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof DkStoreBookPrice)) {
            return false;
        }
        DkStoreBookPrice other = (DkStoreBookPrice) o;
        return TextUtils.equals(mBookUuid, other.mBookUuid) && mPrice == other.mPrice && mNewPrice == other.mNewPrice;
    }

    @Override
    public int hashCode() {
        return (mBookUuid == null ? 0 : mBookUuid.hashCode()) * 31 + mNewPrice;
    }
}
