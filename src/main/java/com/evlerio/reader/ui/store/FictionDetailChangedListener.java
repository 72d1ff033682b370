/*
 * Callback interface with one method, which receives the changed DkStoreFictionDetail.
 */
package com.evlerio.reader.ui.store;

import com.evlerio.reader.domain.store.DkStoreFictionDetail;

public interface FictionDetailChangedListener {
    void fictionDetailChanged(DkStoreFictionDetail dkStoreFictionDetail);
}
