/*
 * Early-access entry that is turned off: support() is false, featureKey() is null and the default
 * value is 0.
 */
package com.evlerio.reader.ui.bookshelf;

import com.evlerio.reader.domain.user.DkEarlyAccessManager;

public class BookshelfInlineAdEarlyAccess implements DkEarlyAccessManager.EarlyAccessFeature {
    public static final int AD_INDEX = 0;

    @Override
    public String featureKey() {
        return null;
    }

    @Override
    public int defaultFeatureValue() {
        return 0;
    }

    @Override
    public boolean support() {
        return false;
    }
}
