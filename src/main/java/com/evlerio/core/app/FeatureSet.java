package com.evlerio.core.app;

import java.util.LinkedList;

/**
 * An ordered set of features. A query returns the latest registered feature of the asked type.
 */
class FeatureSet {
    private final LinkedList<Feature> mFeatures = new LinkedList<Feature>();

    public synchronized <T extends Feature> T queryFeature(Class<T> clazz) {
        if (clazz == null) {
            return null;
        }
        for (int i = mFeatures.size() - 1; i >= 0; --i) {
            Feature feature = mFeatures.get(i);
            if (clazz.isInstance(feature)) {
                return clazz.cast(feature);
            }
        }
        return null;
    }

    public synchronized boolean registerLocalFeature(Feature feature) {
        if (feature == null || mFeatures.contains(feature)) {
            return false;
        }
        mFeatures.add(feature);
        return true;
    }

    public synchronized boolean unregisterLocalFeature(Feature feature) {
        return mFeatures.remove(feature);
    }

    public synchronized void clear() {
        mFeatures.clear();
    }
}
