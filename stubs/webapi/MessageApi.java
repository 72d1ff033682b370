// Stand-in for the app's web API server: the user's message box and feedback threads.
package webapi;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Messages are made by the server when others reply to or like a user's review (CommentApi);
 * feedback threads are the user's own.
 */
public final class MessageApi {
    private final WebApiServer mServer;
    private final State mState;

    private MessageApi(WebApiServer server) {
        mServer = server;
        mState = server.state;
    }

    static void install(WebApiServer server) {
        MessageApi api = new MessageApi(server);
        server.route("/message/v0/list", api::list);
        server.route("/message/v0/read", api::read);
        server.route("/message/v0/delete", api::delete);
        server.route("/feedback/v0/nickname", api::nickname);
        server.route("/feedback/v0/thread/create", api::createThread);
        server.route("/feedback/v0/thread/view", api::viewThread);
        server.route("/feedback/v0/thread/reply", api::replyThread);
    }

    private Object list(Request r) {
        if (!r.signedIn()) {
            return StoreApi.error(CommentApi.NOT_SIGNED_IN, "not signed in");
        }
        List<String> types = new ArrayList<>(Arrays.asList(r.param("types", "").split(",")));
        types.removeIf(String::isEmpty);
        List<Map<String, Object>> all = new ArrayList<>();
        for (Map<String, Object> m : mState.messages(r.user())) {
            if (types.isEmpty() || types.contains(String.valueOf(m.get("message_type")))) {
                all.add(m);
            }
        }
        int start = r.intParam("start", 0);
        int count = r.intParam("count", 20);
        List<Map<String, Object>> page = StoreApi.page(all, start, count);
        return StoreApi.ok("items", page, "more", start + page.size() < all.size());
    }

    private Object read(Request r) {
        if (!r.signedIn()) {
            return StoreApi.error(CommentApi.NOT_SIGNED_IN, "not signed in");
        }
        mState.markRead(r.user(), r.param("message_id", ""));
        return StoreApi.ok();
    }

    private Object delete(Request r) {
        if (!r.signedIn()) {
            return StoreApi.error(CommentApi.NOT_SIGNED_IN, "not signed in");
        }
        int removed = mState.deleteMessages(r.user(), Arrays.asList(r.param("message_ids", "").split(",")));
        return StoreApi.ok("count", removed);
    }

    private Object nickname(Request r) {
        if (!r.signedIn()) {
            return StoreApi.error(CommentApi.NOT_SIGNED_IN, "not signed in");
        }
        if (r.has("nickname")) {
            String nickname = r.param("nickname", "").trim();
            if (nickname.isEmpty()) {
                return StoreApi.error(1, "empty nickname");
            }
            mState.setNickname(r.user(), nickname);
        }
        return StoreApi.ok("nickname", mState.nickname(r.user()));
    }

    private Object createThread(Request r) {
        if (!r.signedIn()) {
            return StoreApi.error(CommentApi.NOT_SIGNED_IN, "not signed in");
        }
        String message = r.param("message", "").trim();
        if (message.isEmpty()) {
            return StoreApi.error(1, "empty feedback");
        }
        return StoreApi.ok("thread_id", mState.openThread(r.user(), r.param("subject", ""), message));
    }

    private Object viewThread(Request r) {
        List<Map<String, Object>> posts = mState.thread(r.param("thread_id", ""));
        if (posts == null) {
            return StoreApi.error(1004, "no such thread");
        }
        return StoreApi.ok("items", StoreApi.page(posts, r.intParam("start", 0), 0));
    }

    private Object replyThread(Request r) {
        if (!r.signedIn()) {
            return StoreApi.error(CommentApi.NOT_SIGNED_IN, "not signed in");
        }
        String message = r.param("message", "").trim();
        if (message.isEmpty()) {
            return StoreApi.error(1, "empty reply");
        }
        return mState.replyThread(r.param("thread_id", ""), r.user(), message, r.param("reply_to", ""))
                ? StoreApi.ok() : StoreApi.error(1004, "no such thread");
    }
}
