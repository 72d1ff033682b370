package com.evlerio.reader;

import com.evlerio.reader.common.webservices.WebSession;
import com.evlerio.reader.domain.account.LoginAccountInfo;
import com.evlerio.reader.domain.store.BaseServerUriConfig;

/**
 * Web API client for a signed-in user's requests: the device cookie and the user's login
 * info, against the configured server of the process.
 */
public class DkUserWebService extends com.evlerio.reader.domain.store.DkWebService {

    public DkUserWebService(WebSession session, LoginAccountInfo loginAccountInfo) {
        super(session, loginAccountInfo);
    }

    /**
     * Scheme and host of the configured web API server.
     */
    protected String getBaseUri() {
        return BaseServerUriConfig.get().getWebRootUrl();
    }
}
