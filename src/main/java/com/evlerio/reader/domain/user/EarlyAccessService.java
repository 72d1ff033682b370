/*
 * Posts to the early-access URL and turns the JSON reply into a `WebQueryResult`, with the status
 * from "result" and the flag map from "data". If the reply cannot be read or parsed, the status
 * becomes -1 and the message records the HTTP code, e.g. "http_500". Exceptions thrown by
 * `execute` itself are not caught here and reach the calling session.
 */
package com.evlerio.reader.domain.user;

import com.evlerio.reader.common.webservices.HttpResponse;
import com.evlerio.reader.common.webservices.WebQueryResult;
import com.evlerio.reader.common.webservices.WebSession;
import com.evlerio.reader.domain.account.Account;
import com.evlerio.reader.domain.store.DkServerUriConfig;
import com.evlerio.reader.domain.store.DkWebService;

import org.json.JSONObject;

public class EarlyAccessService extends DkWebService {
    public EarlyAccessService(WebSession session, Account account) {
        super(session, account);
    }

    public WebQueryResult<EarlyAccessGroupData> getEarlyAccessData() throws Exception {
        WebQueryResult<EarlyAccessGroupData> result = new WebQueryResult<>();
        final HttpResponse response = execute(
                createPostRequest(true,
                        DkServerUriConfig.get().getEarlyAccessFeatureSetUrl()));
        try {
            JSONObject payloadJson = getJsonContent(response);
            // `getString` also accepts a numeric "result", so 0 and "0" both parse to status 0.
            result.mStatusCode = Integer.parseInt(payloadJson.getString("result"));
            // A missing "data" object gives null, which `from` turns into empty data, leaving the
            // status as parsed.
            result.mValue = EarlyAccessGroupData.from(payloadJson.optJSONObject("data"));
        } catch (Throwable throwable) {
            result.mStatusCode = -1;
            result.mStatusMessage = "http_" + response.code();
        }
        return result;
    }
}
