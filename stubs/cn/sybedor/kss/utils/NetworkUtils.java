// Stand-in for the KSS cloud-storage SDK's network helpers. The stand-in encrypts nothing: data
// is only Base64 encoded, and the signature is a plain SHA-1 digest of the request.
package cn.sybedor.kss.utils;

import android.accounts.Account;
import android.util.Base64;

import com.norlatix.common.account.ExtendedAuthToken;

import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NetworkUtils {
    public enum HttpMethod {
        GET,
        POST
    }

    public static HttpClient getHttpClient() {
        return new DefaultHttpClient();
    }

    public static String encodeData(String security, String data) {
        return Base64.encodeToString(data.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    public static String getSignature(HttpMethod method, String url, List<NameValuePair> params, String security) {
        StringBuilder sb = new StringBuilder(method.name()).append('&').append(url);
        for (NameValuePair pair : params) {
            sb.append('&').append(pair.getName()).append('=').append(pair.getValue());
        }
        sb.append('&').append(security);
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(sb.toString().getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static String appendUrl(String url, List<NameValuePair> params) {
        StringBuilder sb = new StringBuilder(url);
        boolean first = !url.contains("?");
        for (NameValuePair pair : params) {
            try {
                sb.append(first ? '?' : '&').append(URLEncoder.encode(pair.getName(), "UTF-8"))
                        .append('=').append(URLEncoder.encode(pair.getValue(), "UTF-8"));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            first = false;
        }
        return sb.toString();
    }

    public static Map<String, String> getCookies(Account account, ExtendedAuthToken token) {
        Map<String, String> cookies = new HashMap<>();
        cookies.put("userId", account.name);
        cookies.put("serviceToken", token.authToken);
        return cookies;
    }
}
