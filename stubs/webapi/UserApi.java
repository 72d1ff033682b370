// Stand-in for the app's web API server: a user's favourites, reading records, VIP claim and teenager-mode SMS codes.
package webapi;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * User endpoints of the home screen's jobs.
 */
public final class UserApi {
    static final int VIP_ALREADY_CLAIMED = 230001;
    static final int VIP_CLAIM_DAYS = 7;

    private final WebApiServer mServer;
    private final State mState;

    private UserApi(WebApiServer server) {
        mServer = server;
        mState = server.state;
    }

    static void install(WebApiServer server) {
        UserApi api = new UserApi(server);
        server.route("/discover/user/fav/status", api::favStatus);
        server.route("/discover/user/fav/add", r -> api.setFav(r, true));
        server.route("/discover/user/fav/remove", r -> api.setFav(r, false));
        server.route("/discover/user/fav/list", api::favList);
        server.route("/store/v0/voucher/reader/award_vip", api::claimVip);
        server.route("/sync/readstat/check_book", api::checkBook);
        server.route("/sync/readstat/upload", api::uploadProgress);
        server.route("/readstat/latest_books", api::latestBooks);
        server.route("/store/v0/authweight/send", api::sendSmsCode);
        server.route("/store/v0/authweight/check", api::checkSmsCode);
    }

    /**
     * Which of the comma-joined ids are the user's favourites.
     */
    private Object favStatus(Request r) {
        List<String> favourites = mState.favourites(r.user());
        List<String> hits = new ArrayList<>();
        for (String id : r.param("object_id", "").split(",")) {
            if (!id.isEmpty() && favourites.contains(id)) {
                hits.add(id);
            }
        }
        return StoreApi.ok("data", hits);
    }

    private Object setFav(Request r, boolean add) {
        if (!r.signedIn()) {
            return StoreApi.error(CommentApi.NOT_SIGNED_IN, "not signed in");
        }
        String id = r.param("object_id", "");
        if (mServer.catalog.item(id) == null) {
            return StoreApi.error(1004, "book not found");
        }
        mState.setFavourite(r.user(), id, add);
        return StoreApi.ok();
    }

    private Object favList(Request r) {
        List<Catalog.Item> items = new ArrayList<>();
        for (String id : mState.favourites(r.user())) {
            Catalog.Item item = mServer.catalog.item(id);
            if (item != null) {
                items.add(item);
            }
        }
        int start = r.intParam("start", 0);
        int count = r.intParam("count", 20);
        List<Object> list = new ArrayList<>();
        for (Catalog.Item item : StoreApi.page(items, start, count)) {
            list.add(Views.brief(r, mServer.catalog, item));
        }
        return StoreApi.ok("items", list, "total", items.size(), "more", start + list.size() < items.size());
    }

    /**
     * The one-time VIP days of a device, known by the md5 of its serial number.
     */
    private Object claimVip(Request r) {
        String sn = r.param("sn_code", "");
        if (sn.isEmpty()) {
            return StoreApi.error(1, "no device");
        }
        if (!mState.claimVip(sn)) {
            return StoreApi.error(VIP_ALREADY_CLAIMED, "already claimed");
        }
        return StoreApi.ok("vip_day", VIP_CLAIM_DAYS);
    }

    private Object checkBook(Request r) {
        String bookId = r.param("book_id", "");
        Map<String, Object> progress = mState.progress(r.user(), bookId);
        List<Object> data = new ArrayList<>();
        if (progress != null) {
            data.add(progress);
        }
        return StoreApi.ok("data", data, "more", false);
    }

    private Object uploadProgress(Request r) {
        String bookId = r.param("book_id", "");
        if (bookId.isEmpty()) {
            return StoreApi.error(1, "no book");
        }
        Map<String, Object> progress = new LinkedHashMap<>(r.params);
        progress.put("update_time", mState.now());
        mState.setProgress(r.user(), bookId, progress);
        return StoreApi.ok();
    }

    private Object latestBooks(Request r) {
        List<Object> items = new ArrayList<>();
        for (String id : mState.readBooks(r.user())) {
            Catalog.Item item = mServer.catalog.item(id);
            if (item != null) {
                Map<String, Object> json = Views.brief(r, mServer.catalog, item);
                json.put("progress", mState.progress(r.user(), id));
                items.add(json);
            }
        }
        return StoreApi.ok("items", items);
    }

    /**
     * Issues a code for a phone number; the code is in the reply's "sms_code" so a test (standing in
     * for the phone) can read it.
     */
    private Object sendSmsCode(Request r) {
        String phone = r.param("phone", r.param("mobile", ""));
        if (phone.isEmpty()) {
            return StoreApi.error(1, "no phone number");
        }
        return StoreApi.ok("sms_code", mState.issueSmsCode(phone));
    }

    private Object checkSmsCode(Request r) {
        String phone = r.param("phone", r.param("mobile", ""));
        String code = r.param("code", r.param("sms_code", ""));
        return mState.checkSmsCode(phone, code) ? StoreApi.ok() : StoreApi.error(1, "wrong code");
    }
}
