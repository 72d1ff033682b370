/*
 * A theme info whose checkHasListInfo always returns true, whatever the builder held.
 */
package com.evlerio.home.domain.store;

public class StoreFreeThemeInfo extends StoreThemeInfo {
    public StoreFreeThemeInfo(StoreThemeInfo.Builder builder) {
        super(builder);
    }

    @Override
    public boolean checkHasListInfo() {
        return true;
    }
}
