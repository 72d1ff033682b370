/*
 * Asks the app server to exchange a device id for a QTSDK token, returning the server's status
 * code and the parsed token.
 */
package com.evlerio.reader.abk;

import com.evlerio.reader.common.webservices.WebQueryResult;
import com.evlerio.reader.common.webservices.WebSession;
import com.evlerio.reader.domain.account.Account;
import com.evlerio.reader.domain.store.DkServerUriConfig;
import com.evlerio.reader.domain.store.DkWebService;

import org.json.JSONObject;

public class QingtingTokenService extends DkWebService {
    public QingtingTokenService(WebSession session, Account account) {
        super(session, account);
    }

    public WebQueryResult<QingtingToken> getToken(String deviceId) throws Exception {
        // POSTs device_id to the exchange path under the configured base URI and reads the reply
        // as JSON.
        JSONObject response = getJsonContent(execute(createPostRequest(true, DkServerUriConfig.get().getBaseUri() + "/audio/v0/qtfm/exchange", "device_id", deviceId)));
        WebQueryResult<QingtingToken> result = new WebQueryResult<>();
        // getInt throws if "result" is missing. mValue is null when "data" is absent or
        // unparseable, so callers check both fields.
        result.mStatusCode = response.getInt("result");
        result.mValue = QingtingToken.valueOf(response.optString("data"));
        return result;
    }
}
