/*
 * Reports a privacy event to the home server as a GET request whose path carries the version and
 * whose from parameter carries the action.
 */
package com.evlerio.home.personal.privacy;

import com.evlerio.home.domain.store.HomeServerUriConfig;
import com.evlerio.reader.DkUserWebService;
import com.evlerio.reader.common.webservices.WebSession;
import com.evlerio.reader.services.LoginAccountInfo;

public class ReportPrivacyService extends DkUserWebService {

    public ReportPrivacyService(WebSession session, LoginAccountInfo loginAccountInfo) {
        super(session, loginAccountInfo);
    }

    public void report(String version, String action) throws Exception {
        // The ts millisecond timestamp makes each request URL distinct.
        String uri = HomeServerUriConfig.get().getBaseUri() + "/stat/privacy/" + version
                + "?from=" + action + "&ts=" + System.currentTimeMillis();
        execute(createGetRequest(true, uri));
    }
}
