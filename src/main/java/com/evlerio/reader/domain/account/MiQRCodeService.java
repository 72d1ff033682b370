/*
 * Makes the HTTP calls for a QR-code login. queryLoginUrl fetches the URL to show together with a
 * polling address. getLoginResult queries such an address and, when a result arrives, follows the
 * returned location with a POST. Both expect the response body to start with "&&&START&&&" and
 * otherwise return a result with nothing filled in.
 */
package com.evlerio.reader.domain.account;

import com.evlerio.core.sys.NamedValue;
import com.evlerio.reader.common.webservices.HttpRequest;
import com.evlerio.reader.common.webservices.HttpResponse;
import com.evlerio.reader.common.webservices.WebQueryResult;
import com.evlerio.reader.common.webservices.WebService;
import com.evlerio.reader.common.webservices.WebSession;
import com.evlerio.reader.domain.store.DkServerUriConfig;

import java.util.LinkedList;

import org.json.JSONObject;

public class MiQRCodeService extends WebService {
    public MiQRCodeService(WebSession session) {
        super(session);
    }

    /**
     * Returns a two-element list in the order [loginUrl, lp] when the marker is present, and an
     * empty list with the status code left unset when it is not.
     */
    public WebQueryResult<LinkedList<String>> queryLoginUrl() throws Exception {
        LinkedList<NamedValue> paramList = new LinkedList<>();
        paramList.add(new NamedValue("sid", "DKREADER"));
        paramList.add(new NamedValue("callback", ""));

        WebQueryResult<LinkedList<String>> result = new WebQueryResult<>();
        HttpResponse response = this.execute(
                new HttpRequest.Builder().method("GET").url(DkServerUriConfig.get().getMiQRCodeUrl()).body(paramList).build());
        String jsonStr = this.getStringContent(response, "utf-8");
        result.mValue = new LinkedList<>();
        // Note that replace strips every occurrence of the marker, not only the prefix, before the
        // rest is parsed as JSON.
        if (jsonStr.startsWith("&&&START&&&")) {
            jsonStr = jsonStr.replace("&&&START&&&", "");
            JSONObject jObj = new JSONObject(jsonStr);
            result.mStatusCode = jObj.optInt("code");
            // optString yields "" for a missing key, so the list always has exactly two entries
            // once the marker matched.
            result.mValue.add(jObj.optString("loginUrl"));
            result.mValue.add(jObj.optString("lp"));
        }

        return result;

    }

    /**
     * Expects lp to be a full URL, such as the second entry returned by queryLoginUrl. Only the
     * status code is filled in; the value stays unset.
     */
    public WebQueryResult<String> getLoginResult(String lp) throws Exception {
        WebQueryResult<String> result = new WebQueryResult<>();
        HttpResponse response = this.execute(new HttpRequest.Builder().method("GET").url(lp).build());
        String jsonStr = this.getStringContent(response, "utf-8");
        if (jsonStr.startsWith("&&&START&&&")) {
            jsonStr = jsonStr.replace("&&&START&&&", "");
            JSONObject jObj = new JSONObject(jsonStr);
            result.mStatusCode = jObj.optInt("code");
            String qrLoginUrl = jObj.optString("location");
            // The POST to the returned location is sent, and its body is read and discarded.
            response = this.execute(new HttpRequest.Builder().method("POST").url(qrLoginUrl).build());
            this.getStringContent(response, "utf-8");
        }
        return result;
    }
}
