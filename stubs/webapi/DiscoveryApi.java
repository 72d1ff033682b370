// Stand-in for the app's web API server: the discovery feed (books, excerpts, readers' reviews and public ideas).
package webapi;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * GET /discover/feed/flow/list with one cursor per kind (title, excerpt, comment, idea, feed: how
 * many of that kind the client has had). Each page takes the next PER_KIND entries of each kind,
 * and answers {status, data, end_pos} where end_pos is the JSON object of the next cursors. The
 * entries come from the catalogue (books, the first paragraph of each chapter) and from what
 * readers posted (reviews, public ideas), so a new review shows in the next page.
 */
public final class DiscoveryApi {
    static final int PER_KIND = 2;
    static final String[] KINDS = {"title", "excerpt", "comment", "idea", "feed"};

    private final WebApiServer mServer;

    private DiscoveryApi(WebApiServer server) {
        mServer = server;
    }

    static void install(WebApiServer server) {
        DiscoveryApi api = new DiscoveryApi(server);
        server.route("/discover/feed/flow/list", api::list);
    }

    private static Map<String, Object> book(Request r, Catalog.Item item, String type) {
        return Json.obj("type", type, "book_id", item.id, "book_title", item.title, "book_author", item.authorLine(),
                "cover", Views.coverUrl(r, item), "book_score", item.score, "category", "");
    }

    private List<Map<String, Object>> entries(Request r, String kind) {
        List<Map<String, Object>> list = new ArrayList<>();
        Catalog catalog = mServer.catalog;
        for (Catalog.Item item : catalog.items.values()) {
            if (item.kind == Catalog.Kind.AUDIO) {
                continue;
            }
            switch (kind) {
                case "title": {
                    Map<String, Object> e = book(r, item, kind);
                    e.put("title", item.summary);
                    e.put("ad_id", "discover_" + item.id);
                    e.put("pic_type", list.size() % 3 == 0 ? "yuedu-big" : "");
                    list.add(e);
                    break;
                }
                case "excerpt":
                    for (int i = 0; i < item.chapters.size(); i++) {
                        Catalog.Chapter c = item.chapters.get(i);
                        if (c.price > 0 || c.paragraphs.length == 0) {
                            continue;
                        }
                        Map<String, Object> e = book(r, item, kind);
                        e.put("ref_content", c.paragraphs[0]);
                        e.put("begin_ref_pos", Json.arr(0, 0, i, 0, 0));
                        e.put("end_ref_pos", Json.arr(0, 0, i, 0, c.paragraphs[0].length()));
                        list.add(e);
                    }
                    break;
                case "comment":
                    for (State.Comment c : mServer.state.bookComments(item.id)) {
                        Map<String, Object> e = book(r, item, kind);
                        e.put("content", c.content);
                        e.put("book_score", c.rate * 2);
                        e.put("comment_id", c.id);
                        list.add(e);
                    }
                    break;
                case "idea":
                    for (State.Idea idea : mServer.state.ideas(item.id)) {
                        Object open = idea.data.get("Open");
                        if (!(open instanceof Number) || ((Number) open).intValue() != 1) {
                            continue;
                        }
                        Map<String, Object> e = book(r, item, kind);
                        e.put("content", String.valueOf(idea.data.getOrDefault("Content", "")));
                        e.put("ref_content", String.valueOf(idea.data.getOrDefault("RefContent", "")));
                        e.put("begin_ref_pos", idea.data.getOrDefault("BeginRefPos", Json.arr()));
                        e.put("end_ref_pos", idea.data.getOrDefault("EndRefPos", Json.arr()));
                        e.put("idea_id", idea.id);
                        list.add(e);
                    }
                    break;
                default:
                    break;
            }
        }
        return list;
    }

    private Object list(Request r) {
        List<Object> data = new ArrayList<>();
        Map<String, Object> next = Json.obj();
        for (String kind : KINDS) {
            int cursor = Math.max(0, r.intParam(kind, 0));
            List<Map<String, Object>> page = StoreApi.page(entries(r, kind), cursor, PER_KIND);
            data.addAll(page);
            next.put(kind, String.valueOf(cursor + page.size()));
        }
        return Json.obj("status", 0, "message", "", "data", data, "end_pos", Json.write(next));
    }
}
