package com.evlerio.reader.domain.store;

import com.evlerio.reader.common.webservices.WebQueryResult;
import com.evlerio.reader.common.webservices.WebSession;
import com.evlerio.reader.domain.account.LoginAccountInfo;

import org.json.JSONObject;

/**
 * Client of the statistics endpoints of the privacy dialog: shown, agreed, left.
 */
public class DkStatService extends DkWebService {

    public DkStatService(WebSession session, LoginAccountInfo loginAccountInfo) {
        super(session, loginAccountInfo);
    }

    private WebQueryResult<Void> report(String event, String from) throws Exception {
        JSONObject json = getJsonContent(execute(createPostRequest(true, DkServerUriConfig.get().getBaseUri() + "/stat/privacy/event",
                "event", event, "from", from == null ? "" : from, "time", String.valueOf(System.currentTimeMillis() / 1000L))));
        WebQueryResult<Void> result = new WebQueryResult<>();
        result.mStatusCode = json.optInt("result", -1);
        result.mStatusMessage = json.optString("msg");
        return result;
    }

    public WebQueryResult<Void> reportPrivacyShow(String from) throws Exception {
        return report("show", from);
    }

    public WebQueryResult<Void> reportPrivacyAgree(String from) throws Exception {
        return report("agree", from);
    }

    public WebQueryResult<Void> reportHomeQuit(String from) throws Exception {
        return report("quit", from);
    }
}
