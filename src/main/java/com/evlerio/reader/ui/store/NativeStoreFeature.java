/*
 * Feature callbacks for native stores: take an exchanged recommendation for a source module and
 * position, and report whether the store is active.
 */
package com.evlerio.reader.ui.store;

import com.evlerio.core.app.Feature;
import com.evlerio.reader.ui.store.data.cms.RecommendResponse;

public interface NativeStoreFeature extends Feature {
    void onExChangeRecommend(RecommendResponse ret, int srcModule, int srcPosition);
    boolean isStoreActive();
}
