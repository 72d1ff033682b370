/*
 * Fetches one page of the discovery feed from the store server and wraps the JSON reply with its
 * status code and message.
 */
package com.evlerio.reader.ui.discovery;

import com.evlerio.reader.common.webservices.WebQueryResult;
import com.evlerio.reader.common.webservices.WebSession;
import com.evlerio.reader.domain.account.Account;
import com.evlerio.reader.domain.store.DkServerUriConfig;
import com.evlerio.reader.domain.store.DkWebService;

import org.json.JSONObject;

public class DiscoveryService extends DkWebService {
    public DiscoveryService(WebSession session, Account account) {
        super(session, account);
    }

    public WebQueryResult<JSONObject> queryDataList(String[] param) throws Exception {
        // Sends a GET to the base URI plus the feed path with the given parameters, and reads the
        // body as UTF-8 JSON.
        JSONObject json = getJsonContent(execute(createGetRequest(true, getQueryUri(), param)), "UTF-8");

        WebQueryResult<JSONObject> result = new WebQueryResult<>();
        // getInt throws JSONException when status is missing. On 0 the whole reply becomes the
        // value; otherwise only the message is kept.
        result.mStatusCode = json.getInt("status");
        if (result.mStatusCode != 0) {
            result.mStatusMessage = json.optString("message");
        } else {
            result.mValue = json;
        }
        return result;
    }


    private String getQueryUri() {
        return DkServerUriConfig.get().getBaseUri() + "/discover/feed/flow/list";
    }
}
