// Stand-in for the app's web API server: book reviews, replies, likes and reports, kept while it runs.
package webapi;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Review endpoints. Posting, liking, deleting and reporting need a signed-in user (result 1002
 * otherwise); a posted review or reply is in the next list.
 */
public final class CommentApi {
    static final int NOT_SIGNED_IN = 1002;

    private final WebApiServer mServer;
    private final State mState;

    private CommentApi(WebApiServer server) {
        mServer = server;
        mState = server.state;
    }

    static void install(WebApiServer server) {
        CommentApi api = new CommentApi(server);
        server.route("/store/v0/comment/book/", api::bookComments);
        server.route("/store/v0/comment/reply/", api::replies);
        server.route("/discover/user/comment/book/create", api::create);
        server.route("/discover/user/comment/book/recomment", api::reply);
        server.route("/discover/user/comment/get_book", api::own);
        server.route("/discover/user/comment/remove", api::remove);
        server.route("/discover/user/comment/report", api::report);
        server.route("/discover/user/like", r -> api.like(r, true));
        server.route("/discover/user/unlike", r -> api.like(r, false));
        server.route("/discover/user/like/status", api::likeStatus);
    }

    static String nick(String user) {
        if ("anonymous".equals(user)) {
            return "游客";
        }
        String tail = user.length() > 4 ? user.substring(user.length() - 4) : user;
        return "读者" + tail;
    }

    private Map<String, Object> commentJson(Request r, State.Comment c) {
        return Json.obj(
                "id", c.id,
                "book_id", c.bookId,
                "author", c.author,
                "author_nick", nick(c.author),
                "author_icon", "",
                "title", c.title,
                "content", c.content,
                "rate", c.rate,
                "like_count", c.likedBy.size(),
                "liked", c.likedBy.contains(r.user()),
                "create_time", c.createTime,
                "is_vip", false,
                "status", false,
                "comment_count", c.replies.size(),
                "reply_count", c.replies.size());
    }

    private Object listPage(Request r, List<State.Comment> all) {
        int start = r.intParam("start", 0);
        int count = r.intParam("count", 20);
        List<State.Comment> page = StoreApi.page(all, start, count);
        List<Object> items = new ArrayList<>();
        for (State.Comment c : page) {
            items.add(commentJson(r, c));
        }
        return StoreApi.ok("items", items, "total", all.size(), "more", start + page.size() < all.size());
    }

    private Object bookComments(Request r) {
        String bookId = r.tail("/store/v0/comment/book/");
        if (mServer.catalog.item(bookId) == null) {
            return StoreApi.error(1004, "book not found");
        }
        return listPage(r, mState.bookComments(bookId));
    }

    private Object replies(Request r) {
        String commentId = r.tail("/store/v0/comment/reply/");
        if (mState.comment(commentId) == null) {
            return StoreApi.error(1004, "comment not found");
        }
        return listPage(r, mState.replies(commentId));
    }

    private Object create(Request r) {
        if (!r.signedIn()) {
            return StoreApi.error(NOT_SIGNED_IN, "not signed in");
        }
        String bookId = r.param("book_id", "");
        String content = r.param("content", "").trim();
        int rate = r.intParam("rate", 0);
        if (mServer.catalog.item(bookId) == null) {
            return StoreApi.error(1004, "book not found");
        }
        if (content.isEmpty() || rate < 1 || rate > 5) {
            return StoreApi.error(1, "a review needs a text and 1 to 5 stars");
        }
        State.Comment own = mState.ownComment(bookId, r.user());
        if (own != null) {
            // a second review of the same book replaces the text and stars of the first
            own.title = r.param("title", "");
            own.content = content;
            own.rate = rate;
            return StoreApi.ok("id", own.id);
        }
        State.Comment c = mState.addComment(bookId, null, r.user(), r.param("title", ""), content, rate);
        return StoreApi.ok("id", c.id);
    }

    private Object reply(Request r) {
        if (!r.signedIn()) {
            return StoreApi.error(NOT_SIGNED_IN, "not signed in");
        }
        State.Comment parent = mState.comment(r.param("comment_id", ""));
        String content = r.param("content", "").trim();
        if (parent == null) {
            return StoreApi.error(1004, "comment not found");
        }
        if (content.isEmpty()) {
            return StoreApi.error(1, "empty reply");
        }
        State.Comment c = mState.addComment(parent.bookId, parent.id, r.user(), "", content, 0);
        if (!parent.author.equals(r.user())) {
            Catalog.Item book = mServer.catalog.item(parent.bookId);
            mState.addMessage(parent.author, Json.obj("message_type", 5, "title", nick(r.user()), "message", content,
                    "create_time", c.createTime, "start_time", c.createTime,
                    "action_params", Json.obj("book_id", parent.bookId, "book_title", book == null ? "" : book.title,
                            "comment_content", parent.content, "user_id", r.user(), "user_nick", nick(r.user()),
                            "user_icon", "", "content", content, "reply_id", c.id, "time", c.createTime)));
        }
        return StoreApi.ok("id", c.id, "data", commentJson(r, c));
    }

    private Object own(Request r) {
        State.Comment own = mState.ownComment(r.param("book_id", ""), r.user());
        if (own == null || !r.signedIn()) {
            return StoreApi.ok();
        }
        return StoreApi.ok("data", Json.obj("id", own.id, "title", own.title, "content", own.content, "rate", own.rate));
    }

    private Object remove(Request r) {
        if (!r.signedIn()) {
            return StoreApi.error(NOT_SIGNED_IN, "not signed in");
        }
        return mState.removeComment(r.param("comment_id", ""), r.user()) ? StoreApi.ok()
                : StoreApi.error(1, "no such comment of this user");
    }

    private Object report(Request r) {
        return mState.report(r.param("comment_id", ""), r.user(), r.param("type", "0")) ? StoreApi.ok()
                : StoreApi.error(1004, "comment not found");
    }

    private Object like(Request r, boolean like) {
        if (!r.signedIn()) {
            return StoreApi.error(NOT_SIGNED_IN, "not signed in");
        }
        String objectId = r.param("object_id", "");
        if (objectId.isEmpty()) {
            return StoreApi.error(1, "no object");
        }
        mState.setLike(r.user(), objectId, like);
        return StoreApi.ok("like_count", mState.likeCount(objectId));
    }

    /**
     * Which of the comma-joined ids the user likes.
     */
    private Object likeStatus(Request r) {
        List<String> ids = new ArrayList<>(Arrays.asList(r.param("object_id", "").split(",")));
        ids.removeIf(String::isEmpty);
        return StoreApi.ok("data", mState.liked(r.user(), ids));
    }
}
