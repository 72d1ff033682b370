// Stand-in for the Xiaomi account SDK's plain HTTP requests: GET/POST with parameters and
// cookies over HttpURLConnection.
package com.xiaomi.accountsdk.request;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class SimpleRequest {

    public static class HeaderContent {
        private final Map<String, String> mHeaders = new HashMap<>();

        public void putHeaders(Map<String, String> headers) {
            if (headers != null) {
                mHeaders.putAll(headers);
            }
        }

        public Map<String, String> getHeaders() {
            return mHeaders;
        }

        public String getHeader(String name) {
            return mHeaders.get(name);
        }
    }

    public static class StringContent extends HeaderContent {
        private final String mBody;

        public StringContent(String body) {
            mBody = body;
        }

        public String getBody() {
            return mBody;
        }
    }

    public static class MapContent extends HeaderContent {
        private final Map<String, Object> mBody;

        public MapContent(Map<String, Object> body) {
            mBody = body;
        }

        public Map<String, Object> getBody() {
            return mBody;
        }

        public Object getFromBody(String key) {
            return mBody.get(key);
        }
    }

    public static StringContent getAsString(String url, Map<String, String> params, Map<String, String> cookies, boolean readBody)
            throws IOException, AccessDeniedException, AuthenticationFailureException {
        String query = encode(params);
        String full = query.isEmpty() ? url : url + (url.contains("?") ? "&" : "?") + query;
        return request("GET", full, null, cookies, readBody);
    }

    public static StringContent postAsString(String url, Map<String, String> params, Map<String, String> cookies, boolean readBody)
            throws IOException, AccessDeniedException, AuthenticationFailureException {
        return request("POST", url, encode(params), cookies, readBody);
    }

    public static MapContent getAsMap(String url, Map<String, String> params, Map<String, String> cookies, boolean readBody)
            throws IOException, AccessDeniedException, AuthenticationFailureException {
        return toMap(getAsString(url, params, cookies, readBody));
    }

    public static MapContent postAsMap(String url, Map<String, String> params, Map<String, String> cookies, boolean readBody)
            throws IOException, AccessDeniedException, AuthenticationFailureException {
        return toMap(postAsString(url, params, cookies, readBody));
    }

    static MapContent toMap(StringContent content) throws IOException {
        if (content == null) {
            return null;
        }
        Map<String, Object> map = new HashMap<>();
        try {
            JSONObject json = new JSONObject(content.getBody());
            java.util.Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String k = keys.next();
                map.put(k, json.get(k));
            }
        } catch (Exception e) {
            throw new IOException("not a JSON object", e);
        }
        MapContent mapContent = new MapContent(map);
        mapContent.putHeaders(content.getHeaders());
        return mapContent;
    }

    static String encode(Map<String, String> params) throws IOException {
        StringBuilder sb = new StringBuilder();
        if (params != null) {
            for (Map.Entry<String, String> e : params.entrySet()) {
                if (e.getValue() == null) {
                    continue;
                }
                if (sb.length() > 0) {
                    sb.append('&');
                }
                sb.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(e.getValue(), "UTF-8"));
            }
        }
        return sb.toString();
    }

    static StringContent request(String method, String url, String body, Map<String, String> cookies, boolean readBody)
            throws IOException, AccessDeniedException, AuthenticationFailureException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setRequestMethod(method);
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            if (cookies != null && !cookies.isEmpty()) {
                StringBuilder sb = new StringBuilder();
                for (Map.Entry<String, String> e : cookies.entrySet()) {
                    if (sb.length() > 0) {
                        sb.append("; ");
                    }
                    sb.append(e.getKey()).append('=').append(e.getValue());
                }
                conn.setRequestProperty("Cookie", sb.toString());
            }
            if (body != null) {
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                OutputStream out = conn.getOutputStream();
                out.write(body.getBytes(StandardCharsets.UTF_8));
                out.close();
            }
            int code = conn.getResponseCode();
            if (code == 403) {
                throw new AccessDeniedException("access denied: " + url);
            }
            if (code == 401) {
                throw new AuthenticationFailureException("authentication failed: " + url);
            }
            if (code != 200) {
                throw new IOException("HTTP " + code + ": " + url);
            }
            StringContent content = new StringContent(readBody ? read(conn.getInputStream()) : "");
            Map<String, String> headers = new HashMap<>();
            for (Map.Entry<String, List<String>> e : conn.getHeaderFields().entrySet()) {
                if (e.getKey() != null && e.getValue() != null && !e.getValue().isEmpty()) {
                    headers.put(e.getKey(), e.getValue().get(0));
                }
            }
            content.putHeaders(headers);
            return content;
        } finally {
            conn.disconnect();
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        in.close();
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}
