package com.evlerio.reader.domain.store;

import android.text.TextUtils;

import com.evlerio.reader.common.webservices.HttpRequest;
import com.evlerio.reader.common.webservices.WebQueryResult;
import com.evlerio.reader.common.webservices.WebSession;
import com.evlerio.reader.domain.account.Account;
import com.evlerio.reader.domain.account.LoginAccountInfo;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Web API client of the reader side: the device cookie plus the signed-in user's login name and
 * token.
 */
public class DkWebService extends EvleRioWebService {
    protected final LoginAccountInfo mLoginAccountInfo;

    public DkWebService(WebSession session, Account account) {
        this(session, account == null ? null : new LoginAccountInfo(account));
    }

    public DkWebService(WebSession session, LoginAccountInfo loginAccountInfo) {
        super(session);
        mLoginAccountInfo = loginAccountInfo;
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
        if (mLoginAccountInfo == null) {
            return;
        }
        Map<String, String> cookies = new LinkedHashMap<>();
        if (!TextUtils.isEmpty(mLoginAccountInfo.mAccountLoginName)) {
            cookies.put("user_id", mLoginAccountInfo.mAccountLoginName);
        }
        if (!TextUtils.isEmpty(mLoginAccountInfo.mAccountLoginToken)) {
            cookies.put("token", mLoginAccountInfo.mAccountLoginToken);
        }
        addHeader(request, "Cookie", concatCookiePatch(cookies));
    }
}
