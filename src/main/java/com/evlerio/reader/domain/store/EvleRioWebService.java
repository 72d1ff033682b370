package com.evlerio.reader.domain.store;

import android.net.Uri;
import android.text.TextUtils;

import com.evlerio.core.sys.NamedValue;
import com.evlerio.reader.common.webservices.HttpRequest;
import com.evlerio.reader.common.webservices.HttpResponse;
import com.evlerio.reader.common.webservices.WebService;
import com.evlerio.reader.common.webservices.WebSession;

import java.nio.charset.StandardCharsets;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Base of the app's web API clients. Requests carry the device cookie (getCookies) and, when asked,
 * the user's login info (patchUserInfo). Every address goes through DkServerUriConfig.mapUrl (in the
 * create*Request methods and again in execute), so the server setting applies to all of them.
 */
public class EvleRioWebService extends WebService {

    public EvleRioWebService(WebSession session) {
        super(session);
    }

    /**
     * The device cookie sent with every request.
     */
    protected String getCookies() throws Exception {
        return CookieUtils.generateCookie();
    }

    /**
     * Adds the user's login info to a request. The base class has no user.
     */
    protected void patchUserInfo(HttpRequest request) throws Exception {
    }

    /**
     * Adds a header; a second "Cookie" joins the one already there.
     */
    protected void addHeader(HttpRequest request, String name, String value) {
        if (request == null || value == null) {
            return;
        }
        request.addHeader(name, value);
    }

    /**
     * "k1=v1;k2=v2;" for the given cookie values, empty values left out.
     */
    protected String concatCookiePatch(Map<String, String> cookies) {
        StringBuilder builder = new StringBuilder();
        if (cookies == null) {
            return "";
        }
        for (Map.Entry<String, String> entry : cookies.entrySet()) {
            if (TextUtils.isEmpty(entry.getKey()) || TextUtils.isEmpty(entry.getValue())) {
                continue;
            }
            builder.append(entry.getKey()).append('=').append(entry.getValue()).append(';');
        }
        return builder.toString();
    }

    /**
     * Adds where the request comes from (the page's track info) as the "track" cookie; none when
     * empty.
     */
    protected void patchTrackInfo(HttpRequest request, String track) {
        if (TextUtils.isEmpty(track)) {
            return;
        }
        addHeader(request, "Cookie", "track=" + Uri.encode(track) + ";");
    }

    protected String mapUrl(String url) {
        return DkServerUriConfig.get().mapUrl(url);
    }

    /**
     * Sends a request to the configured server: one built outside the create*Request methods (a
     * plain HttpRequest.Builder, getStringContent(url) and the like) is pointed there first.
     */
    @Override
    public HttpResponse execute(HttpRequest request) throws Exception {
        String url = request.url();
        String mapped = mapUrl(url);
        if (TextUtils.isEmpty(url) || url.equals(mapped)) {
            return super.execute(request);
        }
        HttpRequest copy = new HttpRequest.Builder().method(request.method()).url(mapped)
                .body(request.body().isEmpty() ? null : request.body()).data(request.data()).build();
        for (String[] header : request.headers()) {
            copy.addHeader(header[0], header[1]);
        }
        return super.execute(copy);
    }

    private static List<NamedValue> toNamedValues(String... params) {
        List<NamedValue> list = new LinkedList<>();
        if (params == null) {
            return list;
        }
        for (int i = 0; i + 1 < params.length; i += 2) {
            list.add(new NamedValue(params[i], params[i + 1] == null ? "" : params[i + 1]));
        }
        return list;
    }

    private void patch(HttpRequest request, boolean withUserInfo) throws Exception {
        addHeader(request, "Cookie", getCookies());
        if (withUserInfo) {
            patchUserInfo(request);
        }
    }

    /**
     * A GET request; params are name/value pairs added to the query.
     */
    public HttpRequest createGetRequest(boolean withUserInfo, String url, String... params) throws Exception {
        Uri.Builder builder = Uri.parse(mapUrl(url)).buildUpon();
        if (params != null) {
            for (int i = 0; i + 1 < params.length; i += 2) {
                builder.appendQueryParameter(params[i], params[i + 1] == null ? "" : params[i + 1]);
            }
        }
        HttpRequest request = new HttpRequest.Builder().method("GET").url(builder.build().toString()).build();
        patch(request, withUserInfo);
        return request;
    }

    /**
     * A form POST request; params are name/value pairs.
     */
    public HttpRequest createPostRequest(boolean withUserInfo, String url, String... params) throws Exception {
        HttpRequest request = new HttpRequest.Builder().method("POST").url(mapUrl(url)).body(toNamedValues(params)).build();
        patch(request, withUserInfo);
        return request;
    }

    /**
     * A POST request with a JSON body.
     */
    public HttpRequest createPostJsonRequest(boolean withUserInfo, String url, String json) throws Exception {
        HttpRequest request = new HttpRequest.Builder().method("POST").url(mapUrl(url))
                .data((json == null ? "" : json).getBytes(StandardCharsets.UTF_8)).build();
        addHeader(request, "Content-Type", "application/json; charset=utf-8");
        patch(request, withUserInfo);
        return request;
    }
}
