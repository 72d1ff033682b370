// Stand-in for the app's web API server: the store endpoints (channels, lists, ranks, details, search, hot words, categories).
package webapi;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Store endpoints. Pages follow the request's start/count (or fetch_pos for channels); searches
 * filter the catalogue by the query.
 */
public final class StoreApi {
    /**
     * Modules a channel's head page holds; the tail page holds the rest.
     */
    static final int CHANNEL_HEAD_MODULES = 3;

    private final WebApiServer mServer;
    private final Catalog mCatalog;

    private StoreApi(WebApiServer server) {
        mServer = server;
        mCatalog = server.catalog;
    }

    static void install(WebApiServer server) {
        StoreApi api = new StoreApi(server);
        server.route("/hs/v4/channel/query/", api::channel);
        server.route("/store/v0/android/list/", r -> api.list(r, "/store/v0/android/list/"));
        server.route("/store/v0/fiction/list/", r -> api.list(r, "/store/v0/fiction/list/"));
        server.route("/store/v0/comic/list/", r -> api.list(r, "/store/v0/comic/list/"));
        server.route("/store/v0/android/rank", api::bookRank);
        server.route("/store/v0/android/rank/fresh", api::freshRank);
        server.route("/store/v0/fiction/rank", api::fictionRank);
        server.route("/store/v0/android/book/", api::bookDetail);
        server.route("/store/v0/fiction/detail/", r -> api.serialDetail(r, "/store/v0/fiction/detail/"));
        server.route("/store/v0/comic/detail/", r -> api.serialDetail(r, "/store/v0/comic/detail/"));
        server.route("/store/v0/audio/detail/", r -> api.serialDetail(r, "/store/v0/audio/detail/"));
        server.route("/store/v0/android/author_info/", api::authorInfo);
        server.route("/rock/book/recommend/item_rec", api::similar);
        server.route("/rock/book/recommend", api::recommend);
        server.route("/store/v0/web/reader_editor", api::readerEditor);
        server.route("/hs/v4/search", api::search);
        server.route("/hs/v4/search/hint", api::searchHint);
        server.route("/finder/txt/analysis/search", r -> api.fullTextSearch(r, false));
        server.route("/finder/txt/analysis/teenager/search", r -> api.fullTextSearch(r, true));
        server.route("/store/v0/search/hot_words", api::hotWords);
        server.route("/hs/v4/market/category", api::categoryOverview);
        server.route("/store/v0/android/category/", r -> api.categoryBooks(r, "/store/v0/android/category/"));
        server.route("/store/v0/fiction/category/", r -> api.categoryBooks(r, "/store/v0/fiction/category/"));
        server.route("/store/v0/comic/category/", r -> api.categoryBooks(r, "/store/v0/comic/category/"));
        server.route("/hs/v0/android/store/category/", r -> api.subCategories(r, "/hs/v0/android/store/category/"));
        server.route("/hs/v0/android/fiction/category/", r -> api.subCategories(r, "/hs/v0/android/fiction/category/"));
        server.route("/hs/v0/android/comic/category/", r -> api.subCategories(r, "/hs/v0/android/comic/category/"));
        server.route("/store/v0/lib/exchange_id", api::exchangeId);
        server.route("/store/v0/ad/persistent", api::persistentAds);
        server.route("/discover/user/fav/promotion", api::favouritesOnSale);
        server.route("/api/ad/reader/tab/free/show", api::freeTab);
    }

    static Map<String, Object> ok(Object... pairs) {
        Map<String, Object> map = Json.obj("result", 0, "code", 0, "msg", "");
        map.putAll(Json.obj(pairs));
        return map;
    }

    static Map<String, Object> error(int code, String msg) {
        return Json.obj("result", code, "code", code, "msg", msg);
    }

    /**
     * The [start, start+count) slice of a list; count 0 or less means all.
     */
    static <T> List<T> page(List<T> list, int start, int count) {
        int from = Math.max(0, Math.min(start, list.size()));
        int to = count <= 0 ? list.size() : Math.min(list.size(), from + count);
        return new ArrayList<>(list.subList(from, to));
    }

    private List<Object> briefs(Request r, List<Catalog.Item> items) {
        List<Object> list = new ArrayList<>();
        for (Catalog.Item item : items) {
            list.add(Views.brief(r, mCatalog, item));
        }
        return list;
    }

    private Map<String, Object> module(Request r, Catalog.Module m) {
        List<Catalog.Item> items = mCatalog.itemsOf(m.itemIds);
        List<String> fullList = mCatalog.lists.get(m.listId);
        int total = fullList == null ? items.size() : Math.max(items.size(), fullList.size());
        String banner = "banner".equals(m.type) ? r.root + "/files/banner/" + m.adId + ".png" : "";
        return Json.obj(
                "ad_id", m.adId,
                "id", m.adId,
                "ad_name", m.title,
                "title", m.title,
                "description", "",
                "type", m.listType,
                "reference_id", m.listId,
                "track", m.adId,
                "banner", banner,
                "extend", Json.obj("type", m.type, "layout", m.layout, "hide_header", 0, "show_info", "",
                        "android_layout", "parallel".equals(m.layout) ? 1 : 0, "book_list_type", 0),
                "data", Json.obj("data", briefs(r, items), "count", items.size(), "total", total));
    }

    private static final Map<Integer, Integer> THEME_CHANNELS = new LinkedHashMap<>();

    static {
        // the theme lists of the first store version read the matching channels
        THEME_CHANNELS.put(1814, 2250);
        THEME_CHANNELS.put(1815, 2299);
        THEME_CHANNELS.put(2061, 2298);
        THEME_CHANNELS.put(2236, 2304);
    }

    /**
     * A channel page. fetch_pos=head gives the first modules, tail the rest; none gives all.
     * Channel 999 is the search page's hot words.
     */
    private Object channel(Request r) {
        int id;
        try {
            id = Integer.parseInt(r.tail("/hs/v4/channel/query/"));
        } catch (NumberFormatException e) {
            return error(1, "bad channel id");
        }
        if (id == 999) {
            List<Object> words = new ArrayList<>();
            for (String word : mCatalog.hotWords) {
                Catalog.Item hit = firstMatch(word);
                words.add(Json.obj("title", word, "book_id", hit == null ? "" : hit.id));
            }
            return ok("items", Json.arr(
                    Json.obj("ad_id", "hot_title", "ad_name", "热门搜索", "data", Json.obj("data", Json.arr(), "count", 0, "total", 0)),
                    Json.obj("ad_id", "hot_words", "ad_name", "热词", "data", Json.obj("data", words, "count", words.size(), "total", words.size()))));
        }
        if (id == 1477) {
            // the featured books of the first store version: one entry per book
            List<Object> items = new ArrayList<>();
            for (Catalog.Module m : mCatalog.channels.get(1477)) {
                for (Catalog.Item item : mCatalog.itemsOf(m.itemIds)) {
                    items.add(Json.obj("ad_id", m.adId + "_" + item.id, "desc", item.summary, "banner", Views.coverUrl(r, item),
                            "extend", Json.obj("show_style", 1), "data", Views.brief(r, mCatalog, item)));
                }
            }
            return ok("items", items);
        }
        Integer mapped = THEME_CHANNELS.get(id);
        List<Catalog.Module> modules = mCatalog.channels.get(mapped != null ? mapped : id);
        if (modules == null) {
            return error(1, "no such channel: " + id);
        }
        String pos = r.param("fetch_pos", "");
        List<Catalog.Module> selected;
        boolean more;
        if ("head".equals(pos)) {
            selected = page(modules, 0, CHANNEL_HEAD_MODULES);
            more = modules.size() > CHANNEL_HEAD_MODULES;
        } else if ("tail".equals(pos)) {
            selected = page(modules, CHANNEL_HEAD_MODULES, 0);
            more = false;
        } else {
            selected = modules;
            more = false;
        }
        List<Object> items = new ArrayList<>();
        for (Catalog.Module m : selected) {
            items.add(module(r, m));
        }
        return ok("items", items, "more", more, "page_track", "channel_" + id);
    }

    /**
     * Whether the store shows its free tab: when the catalogue holds the free channel with a book in it.
     */
    private Object freeTab(Request r) {
        boolean show = false;
        for (Catalog.Module m : mCatalog.channels.getOrDefault(Catalog.FREE_CHANNEL, new ArrayList<>())) {
            show |= !mCatalog.itemsOf(m.itemIds).isEmpty();
        }
        return ok("data", Json.obj("showFreeTab", show));
    }

    private Object listPage(Request r, List<Catalog.Item> all) {
        int start = r.intParam("start", 0);
        int count = r.intParam("count", 20);
        List<Catalog.Item> page = page(all, start, count);
        return ok("items", briefs(r, page), "book_count", all.size(), "total", all.size(),
                "more", start + page.size() < all.size());
    }

    private Object list(Request r, String prefix) {
        String listId = r.tail(prefix);
        List<String> ids = mCatalog.lists.get(listId);
        if (ids == null) {
            return error(1, "no such list: " + listId);
        }
        List<Catalog.Item> items = mCatalog.itemsOf(ids);
        if (prefix.contains("/fiction/")) {
            items.removeIf(i -> i.kind != Catalog.Kind.FICTION);
        } else if (prefix.contains("/comic/")) {
            items.removeIf(i -> i.kind != Catalog.Kind.COMIC);
        }
        return listPage(r, items);
    }

    /**
     * Book ranks by their rt code: 502 best rated, 902 best rated VIP books, 200 lowest price,
     * 210 longest, 220 most rated, 230 newest; any other code ranks by popularity.
     */
    private Object bookRank(Request r) {
        List<Catalog.Item> books = mCatalog.byKind(Catalog.Kind.BOOK);
        Comparator<Catalog.Item> order;
        switch (r.param("rt", "")) {
            case "502":
                order = Comparator.comparingDouble((Catalog.Item i) -> -i.score);
                break;
            case "902":
                books.removeIf(i -> !i.vip);
                order = Comparator.comparingDouble((Catalog.Item i) -> -i.score);
                break;
            case "200":
                order = Comparator.comparingInt((Catalog.Item i) -> i.newPrice);
                break;
            case "210":
                order = Comparator.comparingInt((Catalog.Item i) -> -i.wordCount());
                break;
            case "220":
                order = Comparator.comparingInt((Catalog.Item i) -> -i.scoreCount);
                break;
            case "230":
                order = Comparator.comparingLong((Catalog.Item i) -> -i.updated);
                break;
            default:
                order = Comparator.comparingInt((Catalog.Item i) -> -i.hot);
        }
        return listPage(r, Catalog.sorted(books, order));
    }

    private Object freshRank(Request r) {
        return listPage(r, Catalog.sorted(mCatalog.byKind(Catalog.Kind.BOOK), Comparator.comparingLong((Catalog.Item i) -> -i.updated)));
    }

    /**
     * Fiction ranks: r=11002 the male channel's, 11012 the female channel's, by popularity.
     */
    private Object fictionRank(Request r) {
        String group = "11012".equals(r.param("r", "")) ? "female" : "male";
        List<Catalog.Item> fictions = new ArrayList<>();
        for (Catalog.Item item : mCatalog.byKind(Catalog.Kind.FICTION)) {
            Catalog.Category c = mCatalog.categories.get(item.categoryId);
            if (c != null && c.group.equals(group)) {
                fictions.add(item);
            }
        }
        return listPage(r, Catalog.sorted(fictions, Comparator.comparingInt((Catalog.Item i) -> -i.hot)));
    }

    private List<Catalog.Item> similarItems(Catalog.Item item) {
        List<Catalog.Item> same = new ArrayList<>();
        List<Catalog.Item> other = new ArrayList<>();
        Catalog.Category c = mCatalog.categories.get(item.categoryId);
        for (Catalog.Item candidate : mCatalog.items.values()) {
            if (candidate == item) {
                continue;
            }
            Catalog.Category cc = mCatalog.categories.get(candidate.categoryId);
            if (candidate.kind == item.kind && c != null && cc != null && c.group.equals(cc.group)) {
                same.add(candidate);
            } else if (candidate.kind == item.kind) {
                other.add(candidate);
            }
        }
        same.addAll(other);
        return same;
    }

    private Object bookDetail(Request r) {
        String rest = r.path.substring("/store/v0/android/book/".length());
        String[] parts = rest.split("/");
        Catalog.Item item = mCatalog.item(parts[0]);
        if (item == null || item.kind != Catalog.Kind.BOOK) {
            return error(1004, "book not found: " + parts[0]);
        }
        if (parts.length > 1 && "changelog".equals(parts[1])) {
            List<Object> log = Json.arr(Json.obj("revision", Views.revision(item), "updated",
                    new java.text.SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date(item.updated * 1000L)), "log", "首次上架"));
            return ok("items", page(log, r.intParam("start", 0), r.intParam("count", 20)), "total", log.size());
        }
        Map<String, Object> reply = ok("book", Views.bookDetail(r, mCatalog, item, "1".equals(r.param("toc", "0"))));
        if ("1".equals(r.param("related", "0"))) {
            reply.put("related", briefs(r, page(similarItems(item), 0, 4)));
        }
        return reply;
    }

    private Object serialDetail(Request r, String prefix) {
        Catalog.Item item = mCatalog.item(r.tail(prefix));
        Catalog.Kind kind = prefix.contains("/comic/") ? Catalog.Kind.COMIC : prefix.contains("/audio/") ? Catalog.Kind.AUDIO : Catalog.Kind.FICTION;
        if (item == null || item.kind != kind) {
            return error(1004, "item not found: " + r.tail(prefix));
        }
        // The chapter list comes with toc=0 too: the app's serial refresh (toc=0) builds a book's chapters from it.
        Map<String, Object> reply = ok("item", Views.serialDetail(r, mCatalog, item, true, r.user(), mServer.state));
        if ("1".equals(r.param("related", "0"))) {
            reply.put("related", briefs(r, page(similarItems(item), 0, 4)));
        }
        return reply;
    }

    private Object authorInfo(Request r) {
        String id = r.tail("/store/v0/android/author_info/");
        Catalog.Item item = mCatalog.item(id);
        if (item == null && id.startsWith("a_")) {
            // an author id of a book detail ("a_" and the start of the book's id)
            for (Catalog.Item candidate : mCatalog.items.values()) {
                if (candidate.id.startsWith(id.substring(2))) {
                    item = candidate;
                    break;
                }
            }
        }
        if (item == null) {
            return error(1004, "book not found");
        }
        return ok("name", item.authorLine(), "intro", item.authorIntro);
    }

    private Object similar(Request r) {
        Catalog.Item item = mCatalog.item(r.param("item_id", ""));
        if (item == null) {
            return error(1004, "item not found");
        }
        return ok("items", Json.arr(Json.obj("items", briefs(r, page(similarItems(item), 0, r.intParam("count", 6))))));
    }

    /**
     * Books recommended to the user: not yet read ones first, then by popularity.
     */
    private Object recommend(Request r) {
        List<String> read = mServer.state.readBooks(r.user());
        List<Catalog.Item> books = Catalog.sorted(mCatalog.byKind(Catalog.Kind.BOOK),
                Comparator.comparingInt((Catalog.Item i) -> read.contains(i.id) ? 1 : 0).thenComparingInt(i -> -i.hot));
        return listPage(r, books);
    }

    private Object readerEditor(Request r) {
        List<Catalog.Item> fictions = Catalog.sorted(mCatalog.byKind(Catalog.Kind.FICTION), Comparator.comparingInt((Catalog.Item i) -> -i.hot));
        int count = r.intParam("count", 0);
        return ok("data", briefs(r, page(fictions, 0, count)));
    }

    private static boolean contains(String text, String query) {
        return text != null && text.toLowerCase(Locale.ROOT).contains(query);
    }

    /**
     * Items whose title, authors, summary or tags contain the query (case-insensitive); title hits
     * first.
     */
    List<Catalog.Item> match(String query) {
        String q = query == null ? "" : query.trim().toLowerCase(Locale.ROOT);
        List<Catalog.Item> titleHits = new ArrayList<>();
        List<Catalog.Item> otherHits = new ArrayList<>();
        if (q.isEmpty()) {
            return titleHits;
        }
        for (Catalog.Item item : mCatalog.items.values()) {
            if (contains(item.title, q)) {
                titleHits.add(item);
            } else if (contains(item.authorLine(), q) || contains(item.summary, q) || contains(String.join(",", item.tags), q)) {
                otherHits.add(item);
            }
        }
        titleHits.addAll(otherHits);
        return titleHits;
    }

    private Catalog.Item firstMatch(String query) {
        List<Catalog.Item> hits = match(query);
        return hits.isEmpty() ? null : hits.get(0);
    }

    private Object search(Request r) {
        List<Catalog.Item> hits = match(r.param("s", ""));
        int start = r.intParam("start", 0);
        int count = r.intParam("count", r.intParam("size", 20));
        List<Catalog.Item> page = page(hits, start, count);
        List<Object> items = new ArrayList<>();
        for (Catalog.Item item : page) {
            items.add(Views.searchHit(r, mCatalog, item));
        }
        return ok("items", items, "total", hits.size(), "more", start + page.size() < hits.size());
    }

    /**
     * Search in the books' texts as well: items whose chapters contain the query follow the
     * catalogue hits. The teenager search keeps to the books for young readers and pages by
     * "form"/"size".
     */
    private Object fullTextSearch(Request r, boolean teenager) {
        String q = r.param("s", "").trim().toLowerCase(Locale.ROOT);
        List<Catalog.Item> hits = new ArrayList<>(match(q));
        if (!q.isEmpty()) {
            for (Catalog.Item item : mCatalog.items.values()) {
                if (hits.contains(item)) {
                    continue;
                }
                for (Catalog.Chapter c : item.chapters) {
                    boolean found = false;
                    for (String p : c.paragraphs) {
                        if (contains(p, q)) {
                            found = true;
                            break;
                        }
                    }
                    if (found) {
                        hits.add(item);
                        break;
                    }
                }
            }
        }
        if (teenager) {
            hits.removeIf(i -> !i.teen);
        }
        int start = r.intParam("start", r.intParam("form", 0));
        int count = r.intParam("count", r.intParam("size", 20));
        List<Catalog.Item> page = page(hits, start, count);
        List<Object> items = new ArrayList<>();
        for (Catalog.Item item : page) {
            items.add(Views.searchHit(r, mCatalog, item));
        }
        return ok("items", items, "total", hits.size(), "more", start + page.size() < hits.size());
    }

    private Object searchHint(Request r) {
        List<Object> items = new ArrayList<>();
        for (Catalog.Item item : page(match(r.param("s", "")), 0, 8)) {
            items.add(Json.obj("title", item.title, "source_id", item.id, "authors", item.authorLine()));
        }
        return ok("items", items);
    }

    private Object hotWords(Request r) {
        List<Object> items = new ArrayList<>();
        for (String word : mCatalog.hotWords) {
            Catalog.Item hit = firstMatch(word);
            items.add(Json.obj("title", word, "source_id", hit == null ? "" : hit.id, "source", hit == null ? 0 : hit.kind.ordinal() + 1));
        }
        return ok("items", items);
    }

    private Object categoryOverview(Request r) {
        Map<String, Object> reply = ok();
        for (String group : new String[]{"book", "male", "female", "comic"}) {
            List<Object> items = new ArrayList<>();
            for (Catalog.Category c : mCatalog.topCategories(group)) {
                items.add(Json.obj("category_id", String.valueOf(c.id), "label", c.label,
                        "new_image2", r.root + "/files/category/" + c.id + ".png",
                        "book_count", mCatalog.inCategory(c.id).size()));
            }
            reply.put(group, Json.obj("count", items.size(), "items", items));
        }
        return reply;
    }

    /**
     * A category's books, sorted by the rule the request names: click (popularity), latest
     * (newest), finish (finished ones only, popular first).
     */
    private Object categoryBooks(Request r, String prefix) {
        int categoryId;
        try {
            categoryId = Integer.parseInt(r.tail(prefix));
        } catch (NumberFormatException e) {
            return error(1, "bad category id");
        }
        if (!mCatalog.categories.containsKey(categoryId)) {
            return error(1004, "no such category");
        }
        List<Catalog.Item> items = mCatalog.inCategory(categoryId);
        Comparator<Catalog.Item> order = Comparator.comparingInt((Catalog.Item i) -> -i.hot);
        if (r.has("latest")) {
            order = Comparator.comparingLong((Catalog.Item i) -> -i.updated);
        }
        if (r.has("finish")) {
            items.removeIf(i -> !i.finish);
        }
        int start = r.intParam("start", 0);
        int count = r.intParam("count", 20);
        List<Catalog.Item> sorted = Catalog.sorted(items, order);
        List<Catalog.Item> page = page(sorted, start, count);
        return ok("items", briefs(r, page), "total", sorted.size(), "more", start + page.size() < sorted.size());
    }

    private Object subCategories(Request r, String prefix) {
        int categoryId;
        try {
            categoryId = Integer.parseInt(r.tail(prefix));
        } catch (NumberFormatException e) {
            return error(1, "bad category id");
        }
        Catalog.Category c = mCatalog.categories.get(categoryId);
        if (c == null) {
            return error(1004, "no such category");
        }
        List<Object> children = new ArrayList<>();
        for (Catalog.Category child : mCatalog.children(categoryId)) {
            children.add(Json.obj("category_id", String.valueOf(child.id), "label", child.label));
        }
        return ok("cate", Json.obj("category_id", String.valueOf(c.id), "label", c.label, "children", children));
    }

    private Object exchangeId(Request r) {
        Catalog.Item item = mCatalog.item(r.param("source_id", ""));
        if (item == null) {
            return error(1004, "unknown source id");
        }
        return ok("id", item.id);
    }

    /**
     * The user's favourites that sell below their list price now.
     */
    private Object favouritesOnSale(Request r) {
        List<Object> data = new ArrayList<>();
        for (String id : mServer.state.favourites(r.user())) {
            Catalog.Item item = mCatalog.item(id);
            if (item != null && item.kind == Catalog.Kind.BOOK && item.newPrice < item.price) {
                data.add(Views.brief(r, mCatalog, item));
            }
        }
        return ok("data", data);
    }

    /**
     * The infinite stream's persistent ad slots: the catalogue ships none.
     */
    private Object persistentAds(Request r) {
        return ok("items", Json.arr(), "more", false);
    }
}
