/*
 * Early-access feature keyed by the "vip" group name with default value 0; support() asks the
 * shared DkEarlyAccessManager whether this feature is enabled.
 */
package com.evlerio.reader.ui.store;

import com.evlerio.reader.domain.user.DkEarlyAccessManager;

public class VipStoreEarlyAccess implements DkEarlyAccessManager.EarlyAccessFeature{

    public static final String GROUP_NAME = "vip";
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
