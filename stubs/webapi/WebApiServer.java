// Stand-in for the app's web API server: a small working replacement for the app's web API on 127.0.0.1.
package webapi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

/**
 * The app's web API, served from the shipped catalogue (Catalog) and what users post (State).
 * Start: {@code java -cp <classes> webapi.WebApiServer [port]} (0 or none = any free port; it prints
 * "webapi listening on 127.0.0.1:<port>"), or {@link #start(int)} in-process. The app is pointed at
 * it by the pref "server_config_url" = "127.0.0.1:<port>" (see DkServerUriConfig and
 * HomeServerUriConfig). Endpoint groups install their routes in {@link #install}.
 */
public final class WebApiServer {

    /**
     * Answers one request: a Map or List is sent as JSON, a Reply as it is.
     */
    public interface Handler {
        Object handle(Request request) throws Exception;
    }

    /**
     * A non-JSON reply (files) or a JSON reply with another status.
     */
    public static final class Reply {
        public final int status;
        public final String contentType;
        public final byte[] body;

        public Reply(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }
    }

    private static final Map<Integer, WebApiServer> sServers = new ConcurrentHashMap<>();

    public final Catalog catalog = new Catalog();
    public final State state = new State();
    public final UserState users = new UserState();
    private final Map<String, Handler> mExact = new LinkedHashMap<>();
    private final Map<String, Handler> mPrefix = new LinkedHashMap<>();
    private final List<String> mUnknown = new ArrayList<>();
    private HttpServer mHttpServer;

    private WebApiServer() {
        install();
    }

    private void install() {
        StoreApi.install(this);
        CommentApi.install(this);
        UserApi.install(this);
        FileApi.install(this);
        OrderApi.install(this);
        SyncApi.install(this);
        MessageApi.install(this);
        PageApi.install(this);
        IdeaApi.install(this);
        AccountApi.install(this);
        RewardApi.install(this);
        CoinApi.install(this);
        ShelfApi.install(this);
        MediaApi.install(this);
        MiCloudApi.install(this);
        ContentApi.install(this);
        DiscoveryApi.install(this);
        StatsApi.install(this);
    }

    /**
     * Routes a path; a path ending in "/" routes every path under it (the longest prefix wins).
     */
    public void route(String path, Handler handler) {
        if (path.endsWith("/")) {
            mPrefix.put(path, handler);
        } else {
            mExact.put(path, handler);
        }
    }

    /**
     * Starts a server on 127.0.0.1 and returns the port it listens on (port 0 = any free port).
     */
    public static int start(int port) throws IOException {
        WebApiServer server = new WebApiServer();
        server.mHttpServer = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.mHttpServer.createContext("/", server::serve);
        server.mHttpServer.setExecutor(Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "webapi");
            t.setDaemon(true);
            return t;
        }));
        server.mHttpServer.start();
        int bound = server.mHttpServer.getAddress().getPort();
        sServers.put(bound, server);
        return bound;
    }

    /**
     * The running server on a port (for tests that look at its state), or null.
     */
    public static WebApiServer get(int port) {
        return sServers.get(port);
    }

    public static void stop(int port) {
        WebApiServer server = sServers.remove(port);
        if (server != null) {
            server.mHttpServer.stop(0);
        }
    }

    /**
     * Paths asked for that no route answers, in order (for finding missing endpoints).
     */
    public synchronized List<String> unknownPaths() {
        return new ArrayList<>(mUnknown);
    }

    private Handler find(String path) {
        Handler handler = mExact.get(path);
        if (handler != null) {
            return handler;
        }
        String best = null;
        for (String prefix : mPrefix.keySet()) {
            if (path.startsWith(prefix) && (best == null || prefix.length() > best.length())) {
                best = prefix;
            }
        }
        return best == null ? null : mPrefix.get(best);
    }

    private void serve(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            Request request = new Request(exchange);
            String path = request.path;
            while (path.length() > 1 && path.endsWith("/") && !mPrefix.containsKey(path)) {
                path = path.substring(0, path.length() - 1);
            }
            Handler handler = find(path);
            if (handler == null) {
                synchronized (this) {
                    mUnknown.add(request.method + " " + request.path);
                }
                System.err.println("webapi: no endpoint for " + request.method + " " + request.path);
                reply = json(404, Json.obj("result", 404, "code", 404, "msg", "no such endpoint: " + request.path));
            } else {
                Object result = handler.handle(request);
                reply = result instanceof Reply ? (Reply) result : json(200, result);
            }
        } catch (Exception e) {
            e.printStackTrace();
            reply = json(500, Json.obj("result", 500, "code", 500, "msg", String.valueOf(e)));
        }
        exchange.getResponseHeaders().set("Content-Type", reply.contentType);
        exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        if (reply.body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply.body);
            }
        }
        exchange.close();
    }

    public static Reply json(int status, Object value) {
        return new Reply(status, "application/json; charset=utf-8", Json.write(value).getBytes(StandardCharsets.UTF_8));
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        int bound = start(port);
        System.out.println("webapi listening on 127.0.0.1:" + bound);
        System.out.flush();
        Thread.currentThread().join();
    }
}
