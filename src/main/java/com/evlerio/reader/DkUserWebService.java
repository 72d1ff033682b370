package com.evlerio.reader;

import android.text.TextUtils;

import com.evlerio.reader.common.webservices.HttpRequest;
import com.evlerio.reader.common.webservices.WebQueryResult;
import com.evlerio.reader.common.webservices.WebSession;
import com.evlerio.reader.domain.store.BaseServerUriConfig;
import com.evlerio.reader.domain.store.DkServerUriConfig;
import com.evlerio.reader.domain.store.EvleRioWebService;
import com.evlerio.reader.services.LoginAccountInfo;
import com.evlerio.reader.services.LoginCookie;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Web API client for the requests of a signed-in user made by the home side: the user's login
 * info (handed over by the reader's account service) and the device identity ({@link LoginCookie},
 * whose {@link LoginCookie#genCsrfCode()} gives the csrf fields), against the configured server.
 */
public class DkUserWebService extends EvleRioWebService {
    protected final LoginAccountInfo mAccountInfo;
    protected final LoginCookie mLoginCookie;

    public DkUserWebService(WebSession session, LoginAccountInfo loginAccountInfo) {
        this(session, loginAccountInfo, null);
    }

    public DkUserWebService(WebSession session, LoginAccountInfo loginAccountInfo, LoginCookie loginCookie) {
        super(session);
        mAccountInfo = loginAccountInfo;
        mLoginCookie = loginCookie != null ? loginCookie : currentLoginCookie();
    }

    /**
     * The cookie the home account manager got from the reader, or one made from this process's
     * environment when there is none.
     */
    public static LoginCookie currentLoginCookie() {
        LoginCookie cookie = null;
        try {
            com.evlerio.home.domain.account.AccountManager am = com.evlerio.home.domain.account.AccountManager.get();
            if (am != null) {
                cookie = am.getLoginCookie();
            }
        } catch (Throwable ignored) {
        }
        if (cookie != null && !cookie.isEmpty()) {
            return cookie;
        }
        LoginCookie own = new LoginCookie();
        try {
            ReaderEnv env = ReaderEnv.get();
            if (env != null) {
                own.mDeviceId = nonNull(env.getDeviceId());
                own.mAppId = nonNull(env.getAppId());
                own.mVersionCode = String.valueOf(env.getVersionCode());
                own.mChannel = nonNull(env.getDistChannel());
                own.mEarlyAccessId = nonNull(env.getEarlyAccessId());
            }
        } catch (Throwable ignored) {
        }
        return own;
    }

    private static String nonNull(String s) {
        return s == null ? "" : s;
    }

    /**
     * Scheme and host of the configured web API server.
     */
    protected String getBaseUri() {
        return BaseServerUriConfig.get().getWebRootUrl();
    }

    /**
     * The store id a book id (an older or a share id) stands for now.
     */
    public WebQueryResult<String> getNewId(String id) throws Exception {
        JSONObject json = getJsonContent(execute(createGetRequest(true,
                DkServerUriConfig.get().getBaseUri() + "/store/v0/lib/exchange_id", "source_id", id)));
        WebQueryResult<String> result = new WebQueryResult<>();
        result.mStatusCode = json.optInt("result", -1);
        result.mStatusMessage = json.optString("msg");
        if (result.mStatusCode == 0) {
            result.mValue = json.optString("id");
        }
        return result;
    }

    @Override
    protected void patchUserInfo(HttpRequest request) throws Exception {
        Map<String, String> cookies = new LinkedHashMap<>();
        if (mAccountInfo != null) {
            if (!TextUtils.isEmpty(mAccountInfo.mAccountLoginName)) {
                cookies.put("user_id", mAccountInfo.mAccountLoginName);
            }
            if (!TextUtils.isEmpty(mAccountInfo.mAccountLoginToken)) {
                cookies.put("token", mAccountInfo.mAccountLoginToken);
            }
        }
        if (mLoginCookie != null && !TextUtils.isEmpty(mLoginCookie.mDeviceIdSet)) {
            cookies.put("device_id_set", mLoginCookie.mDeviceIdSet);
        }
        if (!cookies.isEmpty()) {
            addHeader(request, "Cookie", concatCookiePatch(cookies));
        }
    }
}
