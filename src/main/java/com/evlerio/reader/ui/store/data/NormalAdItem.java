/*
 * An abstract ad item that makes each subclass supply its action URL.
 */
package com.evlerio.reader.ui.store.data;

import androidx.annotation.NonNull;

import com.evlerio.reader.ui.store.data.cms.Advertisement;

public abstract class NormalAdItem extends AdItem {

    public NormalAdItem(@NonNull Advertisement ad, String trackId) {
        super(ad, trackId);
    }

    public abstract String getActionUrl();
}
