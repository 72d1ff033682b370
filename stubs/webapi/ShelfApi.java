// Stand-in for the app's web API server: the cloud shelf and read history sync, and the net disc (OAuth, file listing, download links, files).
package webapi;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Shelf endpoints take "params", a JSON array with one entry per book source type, and answer
 * per type. A shelf upload must carry the version the client last saw: a stale one is refused
 * (result 209) and nothing of the upload is kept. The net disc holds the catalogue's books as
 * EPUB files under "/我的书"; its token comes from the OAuth endpoint.
 */
public final class ShelfApi {
    static final int STALE_VERSION = 209;
    static final int BAD_PARAMS = 1;
    static final long NET_DISC_TOKEN_SECONDS = 30L * 24L * 3600L;
    static final String NET_DISC_DIR = "/我的书";
    /**
     * The net disc's own file ids start here (fs_id = base + the book's place in the catalogue).
     */
    static final long FS_ID_BASE = 700000;

    private final WebApiServer mServer;
    private final UserState mUsers;

    private ShelfApi(WebApiServer server) {
        mServer = server;
        mUsers = server.users;
    }

    static void install(WebApiServer server) {
        ShelfApi api = new ShelfApi(server);
        server.route("/sync/bookshelf/sync_down", api::shelfDown);
        server.route("/sync/bookshelf/sync_up", api::shelfUp);
        server.route("/sync/readhistory/sync_down", api::historyDown);
        server.route("/sync/readhistory/sync_up", api::historyUp);
        server.route("/oauth/2.0/authorize", api::authorize);
        server.route("/rest/2.0/xpan/file", api::netDiscList);
        server.route("/rest/2.0/xpan/multimedia", api::netDiscMetas);
        server.route("/files/netdisc/", api::netDiscFile);
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> params(Request r) {
        try {
            Object json = Json.parse(r.param("params", "[]"));
            List<Map<String, Object>> list = new ArrayList<>();
            if (json instanceof List) {
                for (Object o : (List<Object>) json) {
                    if (o instanceof Map) {
                        list.add((Map<String, Object>) o);
                    }
                }
                return list;
            }
        } catch (RuntimeException ignored) {
            // not JSON
        }
        return null;
    }

    private static long num(Map<String, Object> map, String key) {
        Object v = map.get(key);
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? 1 : 0;
        }
        try {
            return Long.parseLong(String.valueOf(v));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static String str(Map<String, Object> map, String key) {
        Object v = map.get(key);
        return v == null ? "" : String.valueOf(v);
    }

    /**
     * Per type: the shelf's version and the entries changed after the given timestamp (all for 0).
     */
    private Object shelfDown(Request r) {
        List<Map<String, Object>> params = params(r);
        if (params == null) {
            return StoreApi.error(BAD_PARAMS, "bad params");
        }
        UserState.Owner o = mUsers.owner(r.owner());
        List<Object> data = new ArrayList<>();
        synchronized (mUsers) {
            for (Map<String, Object> p : params) {
                int type = (int) num(p, "book_source_type");
                long since = num(p, "timestamp");
                UserState.Shelf shelf = o.shelves.get(type);
                List<Object> items = new ArrayList<>();
                if (shelf != null) {
                    for (UserState.ShelfItem item : shelf.items.values()) {
                        if (item.modifiedTime > since) {
                            items.add(Json.obj("book_id", item.bookId, "category", item.category, "status", item.status,
                                    "modified_time", item.modifiedTime, "client_time", item.clientTime));
                        }
                    }
                }
                data.add(Json.obj("book_source_type", type, "version", shelf == null ? 0 : shelf.version, "items", items));
            }
        }
        return StoreApi.ok("data", data);
    }

    /**
     * Applies the changes of every type whose version is current; a stale version refuses all.
     */
    @SuppressWarnings("unchecked")
    private Object shelfUp(Request r) {
        List<Map<String, Object>> params = params(r);
        if (params == null) {
            return StoreApi.error(BAD_PARAMS, "bad params");
        }
        UserState.Owner o = mUsers.owner(r.owner());
        List<Object> data = new ArrayList<>();
        synchronized (mUsers) {
            for (Map<String, Object> p : params) {
                UserState.Shelf shelf = o.shelves.get((int) num(p, "book_source_type"));
                long current = shelf == null ? 0 : shelf.version;
                if (num(p, "version") != current) {
                    Map<String, Object> reply = StoreApi.error(STALE_VERSION, "version is stale");
                    reply.put("data", Json.arr(Json.obj("book_source_type", num(p, "book_source_type"), "version", current)));
                    return reply;
                }
            }
            long now = mUsers.now();
            for (Map<String, Object> p : params) {
                int type = (int) num(p, "book_source_type");
                UserState.Shelf shelf = o.shelves.computeIfAbsent(type, k -> new UserState.Shelf());
                Object changes = p.get("changes");
                if (changes instanceof List) {
                    for (Object c : (List<Object>) changes) {
                        if (!(c instanceof Map)) {
                            continue;
                        }
                        Map<String, Object> change = (Map<String, Object>) c;
                        String bookId = str(change, "book_id");
                        if (bookId.isEmpty()) {
                            continue;
                        }
                        UserState.ShelfItem item = shelf.items.computeIfAbsent(bookId, k -> new UserState.ShelfItem());
                        item.bookId = bookId;
                        item.category = str(change, "category");
                        item.status = (int) num(change, "status");
                        item.clientTime = num(change, "client_time");
                        item.modifiedTime = now;
                    }
                }
                shelf.version++;
                data.add(Json.obj("book_source_type", type, "version", shelf.version, "latest_modified_time", now));
            }
        }
        return StoreApi.ok("data", data);
    }

    /**
     * Per type: the latest read books, newest first, at most count.
     */
    private Object historyDown(Request r) {
        List<Map<String, Object>> params = params(r);
        if (params == null) {
            return StoreApi.error(BAD_PARAMS, "bad params");
        }
        UserState.Owner o = mUsers.owner(r.owner());
        List<Object> data = new ArrayList<>();
        synchronized (mUsers) {
            for (Map<String, Object> p : params) {
                int type = (int) num(p, "book_source_type");
                int count = (int) num(p, "count");
                List<UserState.HistoryItem> items = new ArrayList<>(o.history.getOrDefault(type,
                        new LinkedHashMap<String, UserState.HistoryItem>()).values());
                items.sort((a, b) -> Long.compare(b.readingTime, a.readingTime));
                List<Object> list = new ArrayList<>();
                for (UserState.HistoryItem item : StoreApi.page(items, 0, count)) {
                    list.add(Json.obj("book_id", item.bookId, "reading_time", item.readingTime, "deleted", item.deleted));
                }
                data.add(Json.obj("book_source_type", type, "items", list));
            }
        }
        return StoreApi.ok("data", data);
    }

    /**
     * Keeps the newest reading time of each book; a deletion marks the entry deleted.
     */
    @SuppressWarnings("unchecked")
    private Object historyUp(Request r) {
        List<Map<String, Object>> params = params(r);
        if (params == null) {
            return StoreApi.error(BAD_PARAMS, "bad params");
        }
        UserState.Owner o = mUsers.owner(r.owner());
        synchronized (mUsers) {
            for (Map<String, Object> p : params) {
                int type = (int) num(p, "book_source_type");
                Map<String, UserState.HistoryItem> history = o.history.computeIfAbsent(type, k -> new LinkedHashMap<>());
                Object changes = p.get("changes");
                if (!(changes instanceof List)) {
                    continue;
                }
                for (Object c : (List<Object>) changes) {
                    if (!(c instanceof Map)) {
                        continue;
                    }
                    Map<String, Object> change = (Map<String, Object>) c;
                    String bookId = str(change, "book_id");
                    if (bookId.isEmpty()) {
                        continue;
                    }
                    UserState.HistoryItem item = history.computeIfAbsent(bookId, k -> new UserState.HistoryItem());
                    item.bookId = bookId;
                    item.readingTime = Math.max(item.readingTime, num(change, "reading_time"));
                    item.deleted = num(change, "deleted") != 0;
                }
            }
        }
        return StoreApi.ok();
    }

    // --- net disc ---

    /**
     * The implicit-grant OAuth step: a client id gets a token for the asked scopes.
     */
    private Object authorize(Request r) {
        if (!"token".equals(r.param("response_type", "")) || r.param("client_id", "").isEmpty()) {
            return WebApiServer.json(400, Json.obj("error", "invalid_request", "error_description", "response_type=token and client_id are needed"));
        }
        String token = mUsers.issueNetDiscToken(NET_DISC_TOKEN_SECONDS);
        return Json.obj("access_token", token, "expires_in", NET_DISC_TOKEN_SECONDS, "scope", r.param("scope", "basic"));
    }

    private List<Catalog.Item> netDiscBooks() {
        List<Catalog.Item> books = new ArrayList<>();
        for (Catalog.Item item : mServer.catalog.items.values()) {
            if (item.kind == Catalog.Kind.BOOK) {
                books.add(item);
            }
        }
        return books;
    }

    private Map<String, Object> fileJson(long fsId, Catalog.Item item) {
        byte[] file = Epub.build(item);
        return Json.obj("fs_id", fsId, "server_filename", item.title + ".epub", "path", NET_DISC_DIR + "/" + item.title + ".epub",
                "isdir", 0, "size", file.length, "md5", Views.md5(file), "server_mtime", item.updated, "category", 4,
                "oper_id", 0);
    }

    private static long newest(List<Catalog.Item> items) {
        long newest = 0;
        for (Catalog.Item item : items) {
            newest = Math.max(newest, item.updated);
        }
        return newest;
    }

    private static Map<String, Object> netDiscError(int errno, String msg) {
        return Json.obj("errno", errno, "errmsg", msg);
    }

    /**
     * method=list: the root holds one folder, the folder the books.
     */
    private Object netDiscList(Request r) {
        if (!mUsers.netDiscTokenValid(r.param("access_token", ""))) {
            return netDiscError(-6, "access token invalid");
        }
        if (!"list".equals(r.param("method", ""))) {
            return netDiscError(2, "unknown method");
        }
        String dir = r.param("dir", "/");
        List<Object> list = new ArrayList<>();
        if (dir.isEmpty() || dir.equals("/")) {
            list.add(Json.obj("fs_id", FS_ID_BASE, "server_filename", NET_DISC_DIR.substring(1), "path", NET_DISC_DIR,
                    "isdir", 1, "size", 0, "md5", "", "server_mtime", newest(netDiscBooks()), "category", 6, "oper_id", 0));
        } else if (dir.equals(NET_DISC_DIR)) {
            List<Catalog.Item> books = netDiscBooks();
            for (int i = 0; i < books.size(); i++) {
                list.add(fileJson(FS_ID_BASE + 1 + i, books.get(i)));
            }
        } else {
            return netDiscError(-9, "file does not exist");
        }
        return Json.obj("errno", 0, "list", list, "guid", 0);
    }

    /**
     * method=filemetas&fsids=[..]&dlink=1: each file with its download link (the app adds the token).
     */
    private Object netDiscMetas(Request r) {
        if (!mUsers.netDiscTokenValid(r.param("access_token", ""))) {
            return netDiscError(-6, "access token invalid");
        }
        if (!"filemetas".equals(r.param("method", ""))) {
            return netDiscError(2, "unknown method");
        }
        List<Catalog.Item> books = netDiscBooks();
        List<Object> list = new ArrayList<>();
        String ids = r.param("fsids", "").replace("[", "").replace("]", "");
        for (String id : ids.split(",")) {
            long fsId;
            try {
                fsId = Long.parseLong(id.trim());
            } catch (NumberFormatException e) {
                continue;
            }
            int index = (int) (fsId - FS_ID_BASE - 1);
            if (index < 0 || index >= books.size()) {
                continue;
            }
            Map<String, Object> json = fileJson(fsId, books.get(index));
            if ("1".equals(r.param("dlink", "0"))) {
                json.put("dlink", r.root + "/files/netdisc/" + fsId + "?fid=" + fsId);
            }
            list.add(json);
        }
        if (list.isEmpty()) {
            return netDiscError(42211, "no such file");
        }
        return Json.obj("errno", 0, "list", list);
    }

    private Object netDiscFile(Request r) {
        if (!mUsers.netDiscTokenValid(r.param("access_token", ""))) {
            return WebApiServer.json(403, netDiscError(-6, "access token invalid"));
        }
        List<Catalog.Item> books = netDiscBooks();
        try {
            int index = (int) (Long.parseLong(r.tail("/files/netdisc/")) - FS_ID_BASE - 1);
            if (index >= 0 && index < books.size()) {
                return new WebApiServer.Reply(200, "application/epub+zip", Epub.build(books.get(index)));
            }
        } catch (NumberFormatException ignored) {
            // not a file id
        }
        return WebApiServer.json(404, netDiscError(31066, "file does not exist"));
    }
}
