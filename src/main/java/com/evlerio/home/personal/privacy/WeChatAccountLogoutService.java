/*
 * Asks the home server to cancel the WeChat-linked account by posting the operate_type action and
 * the current privacy protection version to the destroy URL.
 */
package com.evlerio.home.personal.privacy;

import com.evlerio.home.DkHomeEnv;
import com.evlerio.home.domain.store.HomeServerUriConfig;
import com.evlerio.reader.DkUserWebService;
import com.evlerio.reader.common.webservices.WebSession;
import com.evlerio.reader.services.LoginAccountInfo;

import org.json.JSONObject;

public class WeChatAccountLogoutService extends DkUserWebService {

    public WeChatAccountLogoutService(WebSession session, LoginAccountInfo loginAccountInfo) {
        super(session, loginAccountInfo);
    }

    /**
     * 登录态下注销
     */
    public JSONObject logout(String action) throws Exception {
        // The response body is decoded as UTF-8 JSON and returned as is; network or parse
        // exceptions propagate to the caller.
        JSONObject obj = getJsonContent(execute(createPostRequest(
                true,
                HomeServerUriConfig.get().getDestroyWeChatAccountUrl(),
                "operate_type", action,
                "privacy_version", DkHomeEnv.get().getPrivacyProtctionVersion()
        )), "UTF-8");
        return obj;
    }

}
