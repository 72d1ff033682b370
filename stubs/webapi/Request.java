// Stand-in for the app's web API server: one request as the handlers see it (path, parameters, cookies, body).
package webapi;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Query and form parameters are merged (form values win), cookies come from every Cookie header.
 */
public final class Request {
    public final String method;
    public final String path;
    public final Map<String, String> params = new LinkedHashMap<>();
    public final Map<String, String> cookies = new LinkedHashMap<>();
    public final byte[] body;
    public final String contentType;
    /**
     * Scheme and host the client used ("http://127.0.0.1:port"), for links to the server's own files.
     */
    public final String root;
    private final com.sun.net.httpserver.Headers mHeaders;

    Request(HttpExchange exchange) throws IOException {
        method = exchange.getRequestMethod().toUpperCase();
        mHeaders = exchange.getRequestHeaders();
        String host = exchange.getRequestHeaders().getFirst("Host");
        if (host == null || host.isEmpty()) {
            host = "127.0.0.1:" + exchange.getLocalAddress().getPort();
        }
        root = "http://" + host;
        path = exchange.getRequestURI().getRawPath() == null ? "/" : decode(exchange.getRequestURI().getRawPath());
        parseQuery(exchange.getRequestURI().getRawQuery());
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        contentType = type == null ? "" : type.toLowerCase();
        body = readAll(exchange.getRequestBody());
        if (body.length > 0 && (contentType.isEmpty() || contentType.contains("application/x-www-form-urlencoded"))) {
            parseQuery(new String(body, StandardCharsets.UTF_8));
        }
        if (body.length > 0 && contentType.contains("application/json")) {
            try {
                Object json = Json.parse(new String(body, StandardCharsets.UTF_8));
                if (json instanceof Map) {
                    for (Map.Entry<?, ?> e : ((Map<?, ?>) json).entrySet()) {
                        if (e.getValue() != null && !(e.getValue() instanceof Map) && !(e.getValue() instanceof List)) {
                            params.put(String.valueOf(e.getKey()), String.valueOf(e.getValue()));
                        }
                    }
                }
            } catch (IllegalArgumentException ignored) {
                // a body that is not JSON adds no parameters
            }
        }
        List<String> cookieHeaders = exchange.getRequestHeaders().get("Cookie");
        if (cookieHeaders != null) {
            for (String header : cookieHeaders) {
                for (String part : header.split(";")) {
                    int eq = part.indexOf('=');
                    if (eq > 0) {
                        cookies.put(part.substring(0, eq).trim(), part.substring(eq + 1).trim());
                    }
                }
            }
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s.replace("+", "%2B"), "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    private void parseQuery(String query) {
        if (query == null || query.isEmpty()) {
            return;
        }
        for (String pair : query.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            try {
                params.put(URLDecoder.decode(name, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
            } catch (Exception e) {
                params.put(name, value);
            }
        }
    }

    public String param(String name, String defaultValue) {
        String value = params.get(name);
        return value == null ? defaultValue : value;
    }

    public int intParam(String name, int defaultValue) {
        try {
            return Integer.parseInt(params.get(name).trim());
        } catch (Exception e) {
            return defaultValue;
        }
    }

    public boolean has(String name) {
        return params.containsKey(name);
    }

    /**
     * Who is asking: the login token or user id when signed in, else the device, else "anonymous".
     */
    public String user() {
        String token = cookies.get("token");
        if (token != null && !token.isEmpty()) {
            String userId = cookies.get("user_id");
            return userId != null && !userId.isEmpty() ? userId : "token:" + token;
        }
        String userId = cookies.get("user_id");
        if (userId != null && !userId.isEmpty()) {
            return userId;
        }
        return "anonymous";
    }

    /**
     * Whose data a request reads and writes: the signed-in user, else the device (its device_hash
     * cookie, "device:<hash>": the anonymous data a later sign-in may merge), else "anonymous".
     */
    public String owner() {
        if (signedIn()) {
            return user();
        }
        String hash = cookies.get("device_hash");
        return hash == null || hash.isEmpty() ? "anonymous" : "device:" + hash;
    }

    public String header(String name) {
        return mHeaders.getFirst(name);
    }

    public boolean signedIn() {
        return !"anonymous".equals(user());
    }

    /**
     * The path segment after the given prefix ("/store/v0/android/book/" -> the id).
     */
    public String tail(String prefix) {
        String rest = path.substring(Math.min(prefix.length(), path.length()));
        int slash = rest.indexOf('/');
        return slash < 0 ? rest : rest.substring(0, slash);
    }
}
