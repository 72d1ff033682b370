/*
 * Audio-store variant of StoreControllerCore that supplies a fixed store-type code and loads the
 * audio home page into the inherited web controller.
 */
package com.evlerio.reader.ui.store;

import com.evlerio.core.app.ManagedContextBase;
import com.evlerio.reader.domain.statistics.DkReporter;
import com.evlerio.reader.domain.store.DkServerUriConfig;

public class AudioStoreControllerCore extends StoreControllerCore {
    public AudioStoreControllerCore(ManagedContextBase managedContextBase, StorePageScrollListener storePageScrollListener) {
        super(managedContextBase, storePageScrollListener);
    }

    @Override
    protected int getStoreType() {
        return 7;
    }

    @Override
    protected void loadHome() {
        // The home URL is read from the DkServerUriConfig singleton on each call, and the
        // cold-start stage is then logged under the label audio_store.
        this.mWebController.loadUrl(DkServerUriConfig.get().getAudioStoreHomeUrl());
        DkReporter.get().logColdStartStage("audio_store", 3);
    }
}
