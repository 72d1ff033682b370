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
 * The guest (WeChat) account on the web API: signing in with a WeChat authorization code and
 * fetching the guest's cloud-storage token.
 */
public class MiGuestAccountService extends DkWebService {

    public static class GuestLoginInfo {
        public String mUserId = "";
        public String mToken = "";
        public String mNickName = "";
        public String mIconUrl = "";
    }

    public MiGuestAccountService(WebSession session) {
        super(session, (Account) null);
    }

    public MiGuestAccountService(WebSession session, Account account) {
        super(session, account);
    }

    /**
     * Signs in with the code WeChat handed over; the server answers with the guest user and the
     * token of its session.
     */
    public WebQueryResult<GuestLoginInfo> login(String wxCode) throws Exception {
        String url = DkServerUriConfig.get().getStoreBookServerBaseUri() + "/passport/v0/wechat/login";
        HttpRequest request = createPostRequest(true, url, "code", wxCode);
        JSONObject json = getJsonContent(execute(request));
        WebQueryResult<GuestLoginInfo> result = new WebQueryResult<>();
        result.mStatusCode = json.getInt("result");
        result.mStatusMessage = json.optString("msg", "");
        if (result.mStatusCode != 0) {
            return result;
        }
        JSONObject data = json.getJSONObject("data");
        GuestLoginInfo info = new GuestLoginInfo();
        info.mUserId = data.getString("user_id");
        info.mToken = data.getString("token");
        info.mNickName = data.optString("nick_name");
        info.mIconUrl = data.optString("icon");
        result.mValue = info;
        return result;
    }

    /**
     * The guest's cloud-storage token as "authToken,security" parts.
     */
    public WebQueryResult<String[]> queryMiCloudToken() throws Exception {
        String url = DkServerUriConfig.get().getStoreBookServerBaseUri() + "/passport/v0/wechat/cloud_token";
        HttpRequest request = createPostRequest(true, url);
        HttpResponse response = execute(request);
        JSONObject json = getJsonContent(response);
        WebQueryResult<String[]> result = new WebQueryResult<>();
        result.mStatusCode = json.getInt("result");
        result.mStatusMessage = json.optString("msg", "");
        if (result.mStatusCode == 0) {
            JSONObject data = json.getJSONObject("data");
            result.mValue = new String[]{data.getString("token"), data.optString("security")};
        }
        return result;
    }
}
