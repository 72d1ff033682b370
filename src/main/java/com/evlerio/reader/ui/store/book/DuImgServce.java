/*
 * Web service that asks the store server for a discount image URL for a given du value. Its
 * requests carry a cookie from CookieUtils and have no user info patched in, and getImgUrl returns
 * the url field of the JSON reply.
 */
package com.evlerio.reader.ui.store.book;

import com.evlerio.reader.common.webservices.HttpRequest;
import com.evlerio.reader.common.webservices.WebSession;
import com.evlerio.reader.domain.store.BaseServerUriConfig;
import com.evlerio.reader.domain.store.CookieUtils;
import com.evlerio.reader.domain.store.EvleRioWebService;

import org.json.JSONObject;

public class DuImgServce extends EvleRioWebService {

    public DuImgServce(WebSession webSession) {
        super(webSession);
    }

    @Override
    protected void patchUserInfo(final HttpRequest request) throws Exception {
    }

    @Override
    protected String getCookies() throws Exception {
        return CookieUtils.generateCookie();
    }

    /**
     * Runs the HTTP call synchronously; a network failure, a reply that is not JSON or a missing
     * url field all reach the caller as exceptions.
     */
    public String getImgUrl(String du) throws Exception {
        final StringBuilder sb = new StringBuilder(BaseServerUriConfig.get().getWebRootUrl())
                .append("/store/v0/android/book/discount_image?du=" + du)
                .append("&color=ffffff&size=27");
        final HttpRequest request = createGetRequest(true, sb.toString());
        final String json = getStringContent(execute(request), "UTF-8");
        final JSONObject jsonObj = new JSONObject(json);
        return jsonObj.getString("url");
    }
}
