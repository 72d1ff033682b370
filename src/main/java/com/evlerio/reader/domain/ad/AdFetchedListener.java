/*
 * Callback interface with a single no-argument method, onAdFetched.
 */
package com.evlerio.reader.domain.ad;

public interface AdFetchedListener {
    public void onAdFetched();
}
