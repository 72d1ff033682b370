// Stand-in for the app's web API server: ideas (notes on a passage of a book), their replies and counts.
package webapi;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * An idea is the JSON the reader sends (BeginRefPos/EndRefPos = [chapterId, byteOffset, chapter,
 * paragraph, atom], Content, RefContent, Open, ...). Public ideas (Open = 1) are shown to every
 * reader of the book; replies to an idea are comments on "idea:<id>".
 */
public final class IdeaApi {
    /**
     * How many ideas make a passage show a count, and how many make it "hot" (from, to).
     */
    static final int[] COMMENT_RANGE = {1, 10};
    static final int[] HOT_RANGE = {3, 30};

    private final WebApiServer mServer;
    private final State mState;

    private IdeaApi(WebApiServer server) {
        mServer = server;
        mState = server.state;
    }

    static void install(WebApiServer server) {
        IdeaApi api = new IdeaApi(server);
        server.route("/discover/user/idea/create", api::create);
        server.route("/discover/user/idea/update", api::update);
        server.route("/discover/user/idea/remove", api::remove);
        server.route("/discover/user/idea/report", api::report);
        server.route("/discover/user/idea/list", api::userList);
        server.route("/discover/user/idea/book_list", api::bookList);
        server.route("/discover/user/idea/book_count", api::bookCount);
        server.route("/discover/user/idea/hot_range", r -> StoreApi.ok("COMMENT", Json.arr(COMMENT_RANGE[0], COMMENT_RANGE[1]),
                "HOT", Json.arr(HOT_RANGE[0], HOT_RANGE[1])));
        server.route("/discover/user/comment/idea/create", api::reply);
        server.route("/store/v0/comment/idea/", api::replies);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> parseIdea(String content) {
        try {
            Object json = Json.parse(content);
            if (json instanceof Map) {
                return (Map<String, Object>) json;
            }
        } catch (IllegalArgumentException e) {
            // a plain text idea has no position
        }
        return Json.obj("Content", content);
    }

    private static long pos(Map<String, Object> data, String key, int index) {
        Object ref = data.get(key);
        if (ref instanceof List && ((List<?>) ref).size() > index && ((List<?>) ref).get(index) instanceof Number) {
            return ((Number) ((List<?>) ref).get(index)).longValue();
        }
        return 0;
    }

    /**
     * Compares (chapter, paragraph, atom) of an idea's begin with a position.
     */
    private static int compareBegin(Map<String, Object> data, long chapter, long para, long atom) {
        long[] a = {pos(data, "BeginRefPos", 2), pos(data, "BeginRefPos", 3), pos(data, "BeginRefPos", 4)};
        long[] b = {chapter, para, atom};
        for (int i = 0; i < 3; i++) {
            if (a[i] != b[i]) {
                return a[i] < b[i] ? -1 : 1;
            }
        }
        return 0;
    }

    private int intParam(Request r, String name) {
        return r.intParam(name, -1);
    }

    private Object create(Request r) {
        if (!r.signedIn()) {
            return StoreApi.error(CommentApi.NOT_SIGNED_IN, "not signed in");
        }
        String bookId = r.param("uuid", "");
        if (bookId.isEmpty()) {
            return StoreApi.error(1, "no book");
        }
        Map<String, Object> data = parseIdea(r.param("content", ""));
        long now = mState.now();
        if (!data.containsKey("CreateTime")) {
            data.put("CreateTime", now);
        }
        data.put("LastModifyTime", now);
        State.Idea idea = mState.addIdea(bookId, r.user(), data);
        return StoreApi.ok("note_id", idea.id);
    }

    private Object update(Request r) {
        if (!r.signedIn()) {
            return StoreApi.error(CommentApi.NOT_SIGNED_IN, "not signed in");
        }
        State.Idea idea = mState.idea(intParam(r, "note_id"));
        if (idea == null || !idea.creator.equals(r.user())) {
            return StoreApi.error(1004, "no such idea of this user");
        }
        Map<String, Object> data = parseIdea(r.param("content", ""));
        data.put("CreateTime", idea.data.get("CreateTime"));
        data.put("LastModifyTime", mState.now());
        synchronized (mState) {
            idea.data = data;
        }
        return StoreApi.ok();
    }

    private Object remove(Request r) {
        if (!r.signedIn()) {
            return StoreApi.error(CommentApi.NOT_SIGNED_IN, "not signed in");
        }
        return mState.removeIdea(intParam(r, "note_id"), r.user()) ? StoreApi.ok() : StoreApi.error(1004, "no such idea of this user");
    }

    private Object report(Request r) {
        State.Idea idea = mState.idea(intParam(r, "note_id"));
        if (idea == null) {
            return StoreApi.error(1004, "no such idea");
        }
        synchronized (mState) {
            idea.reports.add(r.user());
        }
        return StoreApi.ok();
    }

    private Map<String, Object> ideaJson(State.Idea idea, boolean withCreator) {
        Map<String, Object> json = new LinkedHashMap<>(idea.data);
        json.put("note_id", String.valueOf(idea.id));
        if (withCreator) {
            json.put("creator", idea.creator);
            json.put("creator_nick", CommentApi.nick(idea.creator));
            json.put("creator_icon", "");
            json.put("is_vip", 0);
            json.put("like_count", mState.likeCount(String.valueOf(idea.id)));
            json.put("comment_count", mState.bookComments("idea:" + idea.id).size());
        }
        return json;
    }

    /**
     * The user's own ideas on a book, oldest first.
     */
    private Object userList(Request r) {
        List<Object> data = new ArrayList<>();
        for (State.Idea idea : mState.ideas(r.param("uuid", ""))) {
            if (idea.creator.equals(r.user())) {
                data.add(ideaJson(idea, false));
            }
        }
        return StoreApi.ok("data", StoreApi.page(data, r.intParam("offset", 0), r.intParam("count", 0)));
    }

    /**
     * Public ideas on a book (and the user's own), in a position range or from a chapter on; order 1
     * puts the most liked first, else the newest.
     */
    private Object bookList(Request r) {
        String bookId = r.param("uuid", "");
        long startChapter = r.intParam("start_chapter_index", 0);
        boolean range = r.has("end_chapter_index");
        List<State.Idea> hits = new ArrayList<>();
        for (State.Idea idea : mState.ideas(bookId)) {
            boolean visible = idea.creator.equals(r.user()) || ((Number) idea.data.getOrDefault("Open", 0)).intValue() == 1;
            if (!visible) {
                continue;
            }
            if (range) {
                if (compareBegin(idea.data, startChapter, r.intParam("start_para_index", 0), r.intParam("start_atom_index", 0)) < 0
                        || compareBegin(idea.data, r.intParam("end_chapter_index", 0), r.intParam("end_para_index", 0), r.intParam("end_atom_index", 0)) > 0) {
                    continue;
                }
            } else if (pos(idea.data, "BeginRefPos", 2) != startChapter) {
                continue;
            }
            hits.add(idea);
        }
        if (r.intParam("order", 0) == 1) {
            hits.sort(Comparator.comparingInt((State.Idea i) -> -mState.likeCount(String.valueOf(i.id))));
        } else {
            hits.sort(Comparator.comparingInt((State.Idea i) -> -i.id));
        }
        List<Object> data = new ArrayList<>();
        for (State.Idea idea : StoreApi.page(hits, r.intParam("start", 0), r.intParam("count", 0))) {
            data.add(ideaJson(idea, true));
        }
        return StoreApi.ok("data", data, "total", hits.size());
    }

    /**
     * Per paragraph of the chapter how many ideas begin there (the reader keys them by paragraph), and
     * each idea's begin position from that chapter on.
     */
    private Object bookCount(Request r) {
        long startChapter = r.intParam("start_chapter_index", 0);
        Map<String, Object> perPara = new LinkedHashMap<>();
        List<Object> positions = new ArrayList<>();
        for (State.Idea idea : mState.ideas(r.param("uuid", ""))) {
            boolean visible = idea.creator.equals(r.user()) || ((Number) idea.data.getOrDefault("Open", 0)).intValue() == 1;
            long chapter = pos(idea.data, "BeginRefPos", 2);
            if (!visible || chapter < startChapter) {
                continue;
            }
            if (chapter == startChapter) {
                String key = String.valueOf(pos(idea.data, "BeginRefPos", 3));
                perPara.put(key, ((Number) perPara.getOrDefault(key, 0)).intValue() + 1);
            }
            positions.add(Json.arr(chapter, pos(idea.data, "BeginRefPos", 3), pos(idea.data, "BeginRefPos", 4)));
        }
        return StoreApi.ok("data", Json.obj("COMMENT", perPara, "IDEA", positions));
    }

    private Object reply(Request r) {
        if (!r.signedIn()) {
            return StoreApi.error(CommentApi.NOT_SIGNED_IN, "not signed in");
        }
        State.Idea idea = mState.idea(intParam(r, "note_id"));
        String content = r.param("content", "").trim();
        if (idea == null) {
            return StoreApi.error(1004, "no such idea");
        }
        if (content.isEmpty()) {
            return StoreApi.error(1, "empty reply");
        }
        State.Comment c = mState.addComment("idea:" + idea.id, null, r.user(), r.param("reply", ""), content, 0);
        return StoreApi.ok("id", c.id);
    }

    /**
     * An idea's replies, oldest first.
     */
    private Object replies(Request r) {
        int id;
        try {
            id = Integer.parseInt(r.tail("/store/v0/comment/idea/"));
        } catch (NumberFormatException e) {
            return StoreApi.error(1, "bad idea id");
        }
        if (mState.idea(id) == null) {
            return StoreApi.error(1004, "no such idea");
        }
        List<State.Comment> all = new ArrayList<>(mState.bookComments("idea:" + id));
        java.util.Collections.reverse(all);
        List<Object> items = new ArrayList<>();
        for (State.Comment c : StoreApi.page(all, r.intParam("start", 0), r.intParam("count", 20))) {
            items.add(Json.obj("id", c.id, "author", c.author, "author_nick", CommentApi.nick(c.author), "content", c.content,
                    "create_time", c.createTime));
        }
        return StoreApi.ok("items", items, "total", all.size());
    }
}
