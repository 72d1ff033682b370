/*
 * Calls three endpoints on a fixed HTTP DNS host. Switch status and MD5 use POST, the mapping uses
 * GET, and each body is parsed as UTF-8 JSON. Each method returns a new WebQueryResult whose
 * status code is set to 0 only when the response's data field is non-empty. Requests run inside
 * the caller's WebSession.
 */
package com.evlerio.reader.domain.httpdns;

import android.text.TextUtils;

import com.evlerio.reader.common.webservices.WebQueryResult;
import com.evlerio.reader.common.webservices.WebSession;
import com.evlerio.reader.domain.account.Account;
import com.evlerio.reader.domain.store.DkWebService;

import org.json.JSONObject;

public class HttpDnsService extends DkWebService {

    private static final String DEFAULT_HOST = "httpdns.reader.example";

    public HttpDnsService(final WebSession session) {
        // The cast selects the constructor taking an Account, so requests carry no user account.
        super(session, (Account) null);
    }

    public WebQueryResult<String> getSwitchStatus() throws Exception {
        JSONObject jsonObject = getJsonContent(execute(createPostRequest(true, DEFAULT_HOST + "/dns/v1/getConInfo")), "UTF-8");
        WebQueryResult<String> statusMapping = new WebQueryResult<>();
        // JSONObject.getString throws when data is absent, so such a response aborts the caller's
        // session try instead of returning an unset result.
        String data = jsonObject.getString("data");
        if (!TextUtils.isEmpty(data)) {
            statusMapping.mStatusCode = 0;
            statusMapping.mValue = data;
            return statusMapping;
        }
        return statusMapping;
    }

    public WebQueryResult<String> getIpMapping() throws Exception {
        JSONObject jsonObject = getJsonContent(execute(createGetRequest(true, DEFAULT_HOST + "/dns/v1/getMapInfo/ipList")), "UTF-8");
        WebQueryResult<String> statusMapping = new WebQueryResult<>();
        String data = jsonObject.getString("data");
        if (!TextUtils.isEmpty(data)) {
            statusMapping.mStatusCode = 0;
            // Unlike the other two methods, this stores the whole response JSON rather than just
            // data. HttpDnsManager saves and hashes that full text.
            statusMapping.mValue = jsonObject.toString();
            return statusMapping;
        }
        return statusMapping;
    }

    public WebQueryResult<String> getRemoteIpMd5() throws Exception {
        JSONObject jsonObject = getJsonContent(execute(createPostRequest(true, DEFAULT_HOST + "/dns/v1/getMd5Info")), "UTF-8");
        WebQueryResult<String> md5Info = new WebQueryResult<>();
        String data = jsonObject.getString("data");
        if (!TextUtils.isEmpty(data)) {
            md5Info.mStatusCode = 0;
            md5Info.mValue = data;
            return md5Info;
        }
        return md5Info;
    }
}
