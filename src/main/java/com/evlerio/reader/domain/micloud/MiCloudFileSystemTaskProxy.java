/*
 * Wraps a stub storage task through AsyncWorkProxy so callers can use it as an
 * IMiCloudFileSystemTask typed on the item.
 */
package com.evlerio.reader.domain.micloud;

import com.evlerio.reader.common.async.work.AsyncWorkProxy;

public class MiCloudFileSystemTaskProxy<TItem extends MiCloudFileSystemTaskItem, TStubItem extends TItem, TStubWork extends IMiCloudFileSystemTask<TStubItem>> extends AsyncWorkProxy<TItem, TStubItem, TStubWork> implements IMiCloudFileSystemTask<TItem> {
    public MiCloudFileSystemTaskProxy(final TStubWork stubWork) {
        super(stubWork);
    }
}
