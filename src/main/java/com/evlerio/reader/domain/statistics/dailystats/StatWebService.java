package com.evlerio.reader.domain.statistics.dailystats;

import com.evlerio.core.sys.NamedValue;
import com.evlerio.reader.common.webservices.HttpRequest;
import com.evlerio.reader.common.webservices.HttpResponse;
import com.evlerio.reader.common.webservices.WebQueryResult;
import com.evlerio.reader.common.webservices.WebSession;
import com.evlerio.reader.domain.account.Account;
import com.evlerio.reader.domain.store.DkServerUriConfig;
import com.evlerio.reader.domain.store.DkWebService;

import java.util.LinkedList;
import java.util.List;

/**
 * Uploads the daily statistics records to the web API.
 */
public class StatWebService extends DkWebService {

    public StatWebService(WebSession session) {
        super(session, (Account) null);
    }

    /**
     * Posts the records (the JSON entries joined in one list text) as the form field "stats". The result's
     * status code is the HTTP code: 200 means the server kept them.
     */
    public WebQueryResult<Void> postStats(String stats) throws Exception {
        List<NamedValue> params = new LinkedList<>();
        params.add(new NamedValue("stats", stats));
        HttpResponse response = execute(new HttpRequest.Builder()
                .method("POST")
                .url(DkServerUriConfig.get().getBaseUri() + "/hs/stats/daily")
                .body(params).build());
        WebQueryResult<Void> result = new WebQueryResult<>();
        result.mStatusCode = response.code();
        return result;
    }
}
