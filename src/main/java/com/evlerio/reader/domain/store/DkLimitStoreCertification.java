/*
 * Store certification that adds a DRM type, initialised to zero.
 */
package com.evlerio.reader.domain.store;

public class DkLimitStoreCertification extends DkStoreCertification {
    public int mDrmType;

    public DkLimitStoreCertification() {
        mDrmType = 0;
    }

}
