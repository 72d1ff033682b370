/*
 * Sends plain requests through SimpleRequest and parses each string body into a JSONObject,
 * keeping the response headers on the result.
 */
package com.evlerio.reader.common.misdk;

import com.xiaomi.accountsdk.request.AccessDeniedException;
import com.xiaomi.accountsdk.request.AuthenticationFailureException;
import com.xiaomi.accountsdk.request.SimpleRequest;

import java.io.IOException;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SimpleRequestHelper {

    /**
     * Header-carrying response whose body is already parsed; the body is set once in the
     * constructor.
     */
    public static class JSONContent extends SimpleRequest.HeaderContent {
        private JSONObject body;

        public JSONContent(JSONObject body) {
            this.body = body;
        }

        public JSONObject getBody() {
            return this.body;
        }

        public String toString() {
            return "JSONContent{body='" + this.body.toString() + '\'' + '}';
        }
    }

    public static JSONContent getAsJSON(String url, Map<String, String> params, Map<String, String> cookies, boolean readBody) throws JSONException, IOException, AccessDeniedException, AuthenticationFailureException {
        return convertStringToJSON(SimpleRequest.getAsString(url, params, cookies, readBody));
    }

    public static JSONContent postAsJSON(String url, Map<String, String> params, Map<String, String> cookies, boolean readBody) throws JSONException, IOException, AccessDeniedException, AuthenticationFailureException {
        return convertStringToJSON(SimpleRequest.postAsString(url, params, cookies, readBody));
    }

    /**
     * Returns null when the request produced no content. Otherwise it parses the whole body as a
     * JSON object (a JSON array or non-JSON text throws JSONException) and copies the headers
     * across, so callers can read both. Shared with SecureRequestHelper through package access.
     */
    protected static JSONContent convertStringToJSON(SimpleRequest.StringContent stringContent) throws JSONException {
        if (stringContent == null) {
            return null;
        }
        JSONContent content = new JSONContent(new JSONObject(stringContent.getBody()));
        content.putHeaders(stringContent.getHeaders());
        return content;
    }
}
