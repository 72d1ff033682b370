/*
 * Callback reporting which store book item was tapped.
 */
package com.evlerio.home.store;

import com.evlerio.home.domain.store.StoreBookBaseInfo;

public interface StoreCellItemClickListener {
    public void onClick(StoreBookBaseInfo item);
}
