/*
 * Posts a Xiaomi-account cancellation request to the destroy-account URL with operate_type and
 * privacy_version, then returns the response body parsed as JSON, read as UTF-8. The caller
 * supplies the session.
 */
package com.evlerio.home.personal.privacy;

import com.evlerio.home.DkHomeEnv;
import com.evlerio.home.domain.store.HomeServerUriConfig;
import com.evlerio.reader.DkUserWebService;
import com.evlerio.reader.common.webservices.WebSession;
import com.evlerio.reader.services.LoginAccountInfo;

import org.json.JSONObject;

public class MiAccountLogoutService extends DkUserWebService {

    public MiAccountLogoutService(WebSession session, LoginAccountInfo info) {
        super(session, info);
    }

    public JSONObject logout(String type) throws Exception {
        // The privacy version is read from the environment on each call, so the request carries
        // whatever version is current when it is sent.
        return getJsonContent(execute(createPostRequest(true, HomeServerUriConfig.get().getDestroyMiAccountUrl(),
                "operate_type", type,
                "privacy_version", DkHomeEnv.get().getPrivacyProtctionVersion())), "UTF-8");
    }
}
