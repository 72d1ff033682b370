// Stand-in for the cloud SDK: a plain HTTP GET with cookies (the stand-in server answers in clear text).
package com.xiaomi.micloudsdk.request;

import com.xiaomi.micloudsdk.exception.CloudServerException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Stand-in for the cloud SDK's HTTP helper. It sends a plain GET with the given cookies and
 * returns the body as text. The stand-in server answers in clear text, so there is nothing to
 * decrypt with the security key; it is accepted and unused.
 */
public class CloudRequestHelper {
    private static final int TIMEOUT_MS = 15000;

    private CloudRequestHelper() {
    }

    public static String httpGetRequestWithDecodeData(String url, Map<String, String> cookies, String security)
            throws IOException, CloudServerException {
        return httpGetRequest(url, cookies);
    }

    private static String httpGetRequest(String url, Map<String, String> cookies)
            throws IOException, CloudServerException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            conn.setRequestMethod("GET");
            String cookie = toCookieHeader(cookies);
            if (cookie.length() > 0) {
                conn.setRequestProperty("Cookie", cookie);
            }
            int status = conn.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                throw new CloudServerException(status);
            }
            try (InputStream in = conn.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                }
                return new String(out.toByteArray(), StandardCharsets.UTF_8);
            }
        } finally {
            conn.disconnect();
        }
    }

    private static String toCookieHeader(Map<String, String> cookies) {
        if (cookies == null || cookies.isEmpty()) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : cookies.entrySet()) {
            if (e.getKey() == null || e.getValue() == null) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append("; ");
            }
            sb.append(e.getKey()).append('=').append(e.getValue());
        }
        return sb.toString();
    }
}
