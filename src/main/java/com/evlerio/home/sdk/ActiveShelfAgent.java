/*
 * Supplies the IShelfAgent instance that DkHomeSecurityLayer is built over in DkHomeImpl.
 */
package com.evlerio.home.sdk;

import com.evlerio.common.permission.IActiveProxy;
import com.evlerio.reader.services.IShelfAgent;

public class ActiveShelfAgent implements IActiveProxy<IShelfAgent> {
    @Override
    public IShelfAgent getActiveProxyInstance() {
        return null;
    }
}
