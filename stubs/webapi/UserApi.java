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
        server.route("/sync/readstat/latest_books", api::latestBooks);
        server.route("/store/v0/authweight/send", api::sendSmsCode);
        server.route("/store/v0/authweight/check", api::checkSmsCode);
        server.route("/store/v0/teenagers/query", api::teenagerQuery);
        server.route("/store/v0/teenagers/mobile/bind", r -> api.teenagerBind(r, true));
        server.route("/store/v0/teenagers/mobile/unbind", r -> api.teenagerBind(r, false));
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
        // the app reads the favourites' total count from msg
        return StoreApi.ok("items", list, "total", items.size(), "msg", String.valueOf(items.size()),
                "more", start + list.size() < items.size());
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
        Map<String, Object> progress = mState.progress(r.owner(), bookId);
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
        mState.setProgress(r.owner(), bookId, progress);
        mServer.users.addReading(r.owner(), bookId, r.intParam("read_time", 0), r.intParam("progress", 0));
        return StoreApi.ok();
    }

    /**
     * The books the user read, newest first (count of them, read before "before" seconds when given).
     */
    private Object latestBooks(Request r) {
        List<Object> items = new ArrayList<>();
        long before = Long.parseLong(r.param("before", "0").isEmpty() ? "0" : r.param("before", "0"));
        int count = r.intParam("count", 50);
        for (String id : mState.readBooks(r.owner())) {
            Catalog.Item item = mServer.catalog.item(id);
            Map<String, Object> progress = mState.progress(r.owner(), id);
            long readTime = progress == null ? 0 : ((Number) progress.getOrDefault("update_time", 0L)).longValue();
            if (item == null || (before > 0 && readTime >= before)) {
                continue;
            }
            Map<String, Object> json = Views.searchHit(r, mServer.catalog, item);
            json.put("read_time", readTime);
            json.put("progress", progress == null ? "" : progress.getOrDefault("progress", ""));
            // The book's detail, which the shelf puts back when the user restores recent books.
            json.put("detail_data", Json.write(item.kind == Catalog.Kind.BOOK ? Views.bookDetail(r, mServer.catalog, item, false)
                    : Views.serialDetail(r, mServer.catalog, item, false, r.owner(), mState)));
            items.add(json);
            if (items.size() >= count) {
                break;
            }
        }
        return StoreApi.ok("items", items, "data", items, "more", items.size() >= count);
    }

    /**
     * Sends a code to a phone (the stand-in's "SMS" is its log line and its state) and answers the
     * token the code is checked with.
     */
    private Object sendSmsCode(Request r) {
        String phone = r.param("phone", "");
        if (!phone.matches("1\\d{10}")) {
            return StoreApi.error(1, "手机号码不正确");
        }
        String token = mState.newId("auth");
        String code = mState.issueSmsCode(token + "|" + phone);
        System.out.println("webapi: SMS code for " + phone + ": " + code);
        System.out.flush();
        return StoreApi.ok("data", Json.obj("auth_token", token));
    }

    private static String tokenPhone(String token, String phone) {
        return token + "|" + phone;
    }

    /**
     * Checks a code against the token it was sent with; a right code marks the token checked.
     */
    private Object checkSmsCode(Request r) {
        String token = r.param("authToken", "");
        String code = r.param("code", "");
        String phone = mState.phoneOfToken(token);
        boolean ok = phone != null && mState.checkSmsCode(tokenPhone(token, phone), code);
        if (ok) {
            mState.markTokenChecked(token);
        }
        return StoreApi.ok("data", Json.obj("check", ok));
    }

    private Object teenagerQuery(Request r) {
        return StoreApi.ok("data", Json.obj("phone", mState.teenagerPhone(r.param("sn_code", ""))));
    }

    /**
     * Turns teenager mode on for the device (bound to the phone) or off; the token must have passed
     * the code check, and serves once; unbinding takes the bound phone's code.
     */
    private Object teenagerBind(Request r, boolean bind) {
        String token = r.param("authToken", "");
        if (!mState.useCheckedToken(token)) {
            return StoreApi.error(1, "验证码未通过");
        }
        String sn = r.param("sn_code", "");
        String phone = mState.phoneOfToken(token);
        if (bind) {
            if (!phone.equals(r.param("phone", phone))) {
                return StoreApi.error(1, "手机号码不一致");
            }
            mState.setTeenagerPhone(sn, phone);
        } else {
            String bound = mState.teenagerPhone(sn);
            if (!bound.isEmpty() && !bound.equals(phone)) {
                return StoreApi.error(1, "不是绑定的手机号码");
            }
            mState.setTeenagerPhone(sn, "");
        }
        return StoreApi.ok("data", Json.obj("user_info", Json.obj("sn_code", sn, "phone", bind ? phone : "", "teenager", bind)));
    }
}
