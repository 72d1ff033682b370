/*
 * Registers an early-access feature keyed "list_bs"; its support check goes to the shared
 * early-access manager and its default value is 0.
 */
package com.evlerio.reader.ui.bookshelf;

import com.evlerio.reader.domain.user.DkEarlyAccessManager;

public class BookshelfListStyleEarlyAccess implements DkEarlyAccessManager.EarlyAccessFeature {
    public static final String GROUP_NAME = "list_bs";

    @Override
    public boolean support() {
        return DkEarlyAccessManager.get().support(this);
    }

    @Override
    public int defaultFeatureValue() {
        return 0;
    }

    @Override
    public String featureKey() {
        return GROUP_NAME;
    }
}
