/*
 * Early-access flag for the discovery feed, keyed "feed"; the shared early-access manager decides
 * whether it is enabled.
 */
package com.evlerio.reader.ui.discovery;

import com.evlerio.reader.domain.user.DkEarlyAccessManager;

public class DiscoveryEarlyAccess implements DkEarlyAccessManager.EarlyAccessFeature {
    public static final String GROUP_NAME = "feed";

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
