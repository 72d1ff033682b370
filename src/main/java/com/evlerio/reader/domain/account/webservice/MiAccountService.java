/*
 * Exchanges an access token for a login token through a JSON POST to the exchange URI taken from
 * DkServerUriConfig. Every request goes through the overridden execute, which adds an accept
 * header asking for JSON. login builds the request, runs it, reads the status object and reads the
 * token only when the code is 0.
 */
package com.evlerio.reader.domain.account.webservice;

import com.evlerio.reader.common.webservices.HttpRequest;
import com.evlerio.reader.common.webservices.HttpResponse;
import com.evlerio.reader.common.webservices.WebQueryResult;
import com.evlerio.reader.common.webservices.WebSession;
import com.evlerio.reader.domain.account.Account;
import com.evlerio.reader.domain.store.DkServerUriConfig;
import com.evlerio.reader.domain.store.DkWebService;

import org.json.JSONObject;

/**
 * 小米账号业务 web service. 这些业务逻辑在服务器端封装了对小米网络业务的访问
 */
public class MiAccountService extends DkWebService {
    public static final int GENDER_UNKNOWN = -1;
    public static final int GENDER_FEMALE = 0;
    public static final int GENDER_MALE = 1;

    public MiAccountService(WebSession session) {
        // The cast fixes which superclass constructor receives the null, so the service runs
        // without an Account.
        super(session, (Account) null);
    }

    public WebQueryResult<MiAccountInfo> login(String miAccessToken) throws Exception {
        DkServerUriConfig config = DkServerUriConfig.get();
        HttpRequest request = createPostRequest(true, config.getMiAccountExchangeUri(), "auth", miAccessToken);
        HttpResponse response = execute(request);
        JSONObject jexistRet = getJsonContent(response, "UTF-8");
        JSONObject jretstatus = jexistRet.getJSONObject("status");
        WebQueryResult<MiAccountInfo> result = new WebQueryResult<MiAccountInfo>();
        result.mValue = new MiAccountInfo();
        result.mStatusCode = jretstatus.getInt("code");
        result.mStatusMessage = jretstatus.optString("msg", "");
        // A non-zero code returns early with mValue present but mLoginToken still null. For a
        // response of {"status":{"code":0},"token":"t"} the result is code 0, message "" and token
        // "t". A missing status or code makes the org.json getters throw JSONException.
        if (result.mStatusCode != 0)
            return result;
        result.mValue.mLoginToken = jexistRet.getString("token");
        return result;
    }

    @Override
    public HttpResponse execute(HttpRequest request) throws Exception {
        request.addHeader("accept", "application/json");
        return super.execute(request);
    }
}
