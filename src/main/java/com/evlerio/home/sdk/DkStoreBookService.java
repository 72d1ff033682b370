/*
 * Store web-service client that DkHomeImpl.getRecommendBooks runs inside its WebSession. It
 * attaches the account's login cookie to requests and makes sure a login cookie exists before
 * cookies are generated. It posts the recommendation request, and the JSON result code and body
 * come back as a WebQueryResult.
 */
package com.evlerio.home.sdk;

import com.evlerio.home.domain.account.AccountManager;
import com.evlerio.reader.common.webservices.HttpRequest;
import com.evlerio.reader.common.webservices.WebQueryResult;
import com.evlerio.reader.common.webservices.WebSession;
import com.evlerio.reader.domain.account.BaseAccount;
import com.evlerio.reader.domain.account.BaseAccountManager;
import com.evlerio.reader.domain.store.CookieUtils;
import com.evlerio.reader.domain.store.EvleRioWebService;

import java.util.ArrayList;

import org.json.JSONObject;

public class DkStoreBookService extends EvleRioWebService {

    public DkStoreBookService(WebSession session) {
        super(session);
    }

    /**
     * Adds no Cookie header when no account is present.
     */
    @Override
    protected void patchUserInfo(HttpRequest request) throws Exception {
        BaseAccount account = BaseAccountManager.get().getAccount();
        if (account != null) {
            addHeader(request, "Cookie", concatCookiePatch(account.getLoginCookie()));
        }
    }

    @Override
    protected String getCookies() throws Exception {
        // An empty cached login cookie triggers a query for one before the cookie string is
        // generated.
        if (AccountManager.get().getLoginCookie().isEmpty()) {
            AccountManager.get().queryLoginCookie();
        }
        return CookieUtils.generateCookie();
    }

    public WebQueryResult<JSONObject> getRecommendBooks(int startIndex, int length) throws Exception {
        // Parameters go as alternating name and value strings; startIndex 20 and length 10 send
        // start=20, count=10, user_type=1, top_count=0, filter_count=6.
        ArrayList<String> arrayList = new ArrayList<>();
        arrayList.add("start");
        arrayList.add(String.valueOf(startIndex));
        arrayList.add("count");
        arrayList.add(String.valueOf(length));
        arrayList.add("user_type");
        arrayList.add(String.valueOf("1"));
        arrayList.add("top_count");
        arrayList.add(String.valueOf("0"));
        arrayList.add("filter_count");
        arrayList.add(String.valueOf("6"));
        HttpRequest request = createPostRequest(true, "www.bookstore.example/rock/book/recommend", arrayList.toArray(new String[0]));
        JSONObject content = getJsonContent(execute(request), "UTF-8");
        WebQueryResult<JSONObject> webQueryResult = new WebQueryResult<JSONObject>();
        // The "result" field becomes the status code DkHomeImpl checks for 0, and the whole JSON
        // is kept as the value so its "items" array can be read.
        webQueryResult.mStatusCode = content.getInt("result");
        webQueryResult.mValue = content;
        return webQueryResult;
    }

}
