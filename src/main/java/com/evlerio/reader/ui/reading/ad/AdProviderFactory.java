/*
 * Picks the ad provider from privacy consent. Once PrivacyManager reports agreement, it builds a
 * full AdProvider from the counter and resource provider; before that, it returns a
 * PrivacyFreeAdProvider whose methods do nothing.
 */
package com.evlerio.reader.ui.reading.ad;

import androidx.annotation.NonNull;

import com.evlerio.reader.PrivacyManager;
import com.evlerio.reader.ui.reading.AdFreeCounter;
import com.evlerio.reader.ui.reading.AdResourceProvider;

public class AdProviderFactory {
    public BaseAdProvider build(@NonNull PrivacyManager pManager, AdFreeCounter freeCounter, AdResourceProvider resourceProvider) {
        if (pManager.isPrivacyAgreed()) {
            return new AdProvider(freeCounter, resourceProvider);
        } else {
            return new PrivacyFreeAdProvider();
        }
    }
}
