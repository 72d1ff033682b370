// Stand-in for the app's web API server: sign-in token exchange, WeChat guest and QR sign-in, anonymous data merge, privacy versions and account deletion.
package webapi;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;

/**
 * Account endpoints. A sign-in hands out a token for a user id; the user is known afterwards by
 * the user_id and token cookies. A device not signed in keeps its data under its device_hash
 * cookie until a sign-in merges it.
 */
public final class AccountApi {
    static final int BAD_AUTH = 1001;
    static final int NO_ANONYMOUS_DATA = 1002;
    static final int CODE_USED = 40163;
    static final int DESTROY_REFUSED = 1907;
    static final String PRIVACY_VERSION = "20250601";
    /**
     * The key the app signs its privacy requests with (PrivacyVersionService).
     */
    static final String PRIVACY_APP_KEY = "YOUR_APP_KEY";

    static final String QR_MARK = "&&&START&&&";
    static final int QR_WAITING = 1;
    static final int QR_EXPIRED = 2;
    static final long QR_SECONDS = 300;
    /**
     * The secret the app signs its WeChat QR request with (WxQRCodeService).
     */
    static final String WX_SIGN_SECRET = "YOUR_SIGN_SECRET";

    private final WebApiServer mServer;
    private final UserState mUsers;
    /**
     * QR sign-ins: id -> {created, user (once scanned)}.
     */
    private final Map<String, String[]> mQrLogins = new java.util.LinkedHashMap<>();
    /**
     * WeChat QR sign-ins: uuid -> {created, sign-in code (once confirmed)}; issued signatures -> "nonce&timestamp".
     */
    private final Map<String, String[]> mWxQrs = new java.util.LinkedHashMap<>();
    private final Map<String, String> mWxSignatures = new java.util.concurrent.ConcurrentHashMap<>();

    private AccountApi(WebApiServer server) {
        mServer = server;
        mUsers = server.users;
    }

    static void install(WebApiServer server) {
        AccountApi api = new AccountApi(server);
        server.route("/dk_id/api/exchange", api::exchange);
        server.route("/dk_id/api/UDRC/unregister", api::destroy);
        server.route("/dk_id/api/wx/unregister", api::destroy);
        server.route("/store/v0/passport/v0/wechat/login", api::wechatLogin);
        server.route("/store/v0/passport/v0/wechat/cloud_token", api::cloudToken);
        server.route("/store/v0/anonymous/assets/check", api::anonymousCheck);
        server.route("/store/v0/anonymous/assets/merge/check", api::mergeCheck);
        server.route("/store/v0/anonymous/assets/merge", api::merge);
        server.route("/api/system/privacy/update", api::privacyVersion);
        server.route("/api/system/privacy/agree", api::privacyAgree);
        server.route("/stat/privacy/", api::privacyReport);
        server.route("/files/avatar/", api::avatar);
        server.route("/dk_id/api/qrcode/login", api::qrLogin);
        server.route("/dk_id/api/qrcode/scan", api::qrScan);
        server.route("/dk_id/api/qrcode/lp", api::qrPoll);
        server.route("/dk_id/api/qrcode/confirm", api::qrConfirm);
        server.route("/dk_id/api/wx/qrcode/signature", api::wxSignature);
        server.route("/wx/qrauth", api::wxQr);
        server.route("/wx/qrauth/scan", api::wxQrScan);
        server.route("/wx/qrauth/poll", api::wxQrPoll);
    }

    private static Map<String, Object> status(int code, String msg) {
        return Json.obj("status", Json.obj("code", code, "msg", msg));
    }

    /**
     * Exchanges the account SDK's "<userId>:<secret>" for the web API's token of that user.
     */
    private Object exchange(Request r) {
        String auth = r.param("auth", "");
        int colon = auth.indexOf(':');
        if (colon <= 0 || colon == auth.length() - 1) {
            return status(BAD_AUTH, "invalid auth");
        }
        String userId = auth.substring(0, colon);
        Map<String, Object> reply = status(0, "");
        reply.put("token", mUsers.issueLoginToken(userId));
        reply.put("user_id", userId);
        return reply;
    }

    /**
     * Signs a WeChat guest in: each code signs in once; the same WeChat user (the code's account
     * part before its last "_", or the whole code) always gets the same user id.
     */
    private Object wechatLogin(Request r) {
        String code = r.param("code", "");
        if (code.isEmpty()) {
            return StoreApi.error(BAD_AUTH, "no code");
        }
        if (!mUsers.useWxCode(code)) {
            return StoreApi.error(CODE_USED, "code been used");
        }
        int bar = code.lastIndexOf('_');
        String account = bar > 0 ? code.substring(0, bar) : code;
        String userId = "wx" + Views.md5(account.getBytes(StandardCharsets.UTF_8)).substring(0, 12);
        UserState.Owner owner = mUsers.owner(userId);
        if (owner.nickName.isEmpty()) {
            owner.nickName = "微信用户" + userId.substring(userId.length() - 4);
        }
        owner.icon = r.root + "/files/avatar/" + userId + ".png";
        String token = mUsers.issueLoginToken(userId);
        return StoreApi.ok("data", Json.obj("user_id", userId, "token", token, "nick_name", owner.nickName, "icon", owner.icon));
    }

    private Object cloudToken(Request r) {
        if (!r.signedIn()) {
            return StoreApi.error(CommentApi.NOT_SIGNED_IN, "not signed in");
        }
        String[] token = mUsers.cloudToken(r.user());
        return StoreApi.ok("data", Json.obj("token", token[0], "security", token[1]));
    }

    private static String deviceKey(Request r) {
        String hash = r.cookies.get("device_hash");
        return hash == null || hash.isEmpty() ? null : "device:" + hash;
    }

    /**
     * Whether the device holds data of its own that a sign-in could take over.
     */
    private Object anonymousCheck(Request r) {
        String key = deviceKey(r);
        if (key == null || !mUsers.hasData(key)) {
            return StoreApi.error(NO_ANONYMOUS_DATA, "no anonymous assets");
        }
        return StoreApi.ok("data", true);
    }

    /**
     * merge: the device has data; silent: the user has none yet, so nothing needs asking.
     */
    private Object mergeCheck(Request r) {
        if (!r.signedIn()) {
            return StoreApi.error(CommentApi.NOT_SIGNED_IN, "not signed in");
        }
        String key = deviceKey(r);
        boolean merge = key != null && mUsers.hasData(key);
        boolean silent = merge && !mUsers.hasData(r.user());
        return StoreApi.ok("data", Json.obj("merge", merge, "silent", silent));
    }

    private Object merge(Request r) {
        if (!r.signedIn()) {
            return StoreApi.error(CommentApi.NOT_SIGNED_IN, "not signed in");
        }
        String key = deviceKey(r);
        if (key == null || !mUsers.merge(key, r.user())) {
            return StoreApi.error(NO_ANONYMOUS_DATA, "no anonymous assets");
        }
        return StoreApi.ok();
    }

    private static String md5(String s) {
        return Views.md5(s.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The app signs the body: md5(the body's characters sorted + time + app key).
     */
    private static boolean signed(Request r) {
        String time = r.header("time");
        String sign = r.header("sign");
        if (time == null || sign == null) {
            return false;
        }
        char[] chars = new String(r.body, StandardCharsets.UTF_8).toCharArray();
        Arrays.sort(chars);
        return sign.equalsIgnoreCase(md5(new String(chars) + time + PRIVACY_APP_KEY));
    }

    /**
     * The JSON object the request carries as its body (empty when it carries none).
     */
    @SuppressWarnings("unchecked")
    static Map<String, Object> body(Request r) {
        try {
            Object json = Json.parse(new String(r.body, StandardCharsets.UTF_8).trim());
            if (json instanceof Map) {
                return (Map<String, Object>) json;
            }
        } catch (RuntimeException ignored) {
            // not JSON
        }
        return Json.obj();
    }

    private static Map<String, Object> privacyReply(int code, String msg, Object data) {
        return Json.obj("code", code, "message", msg, "data", data);
    }

    /**
     * The current privacy policy version and the text of its update notice (a JSON text the
     * app's dialog reads: two sections, each with links filled in for its %s marks).
     */
    private Object privacyVersion(Request r) {
        if (!signed(r)) {
            return privacyReply(401, "bad sign", null);
        }
        String current = String.valueOf(body(r).getOrDefault("currVersion", ""));
        String content = Json.write(Json.obj(
                "firstSection", Json.obj("content", "我们更新了%s，请阅读后继续使用。",
                        "links", Json.arr(Json.obj("text", "《隐私政策》", "url", r.root + "/reader/zh_CN/"))),
                "secondSection", Json.obj("content", "使用前请同意%s。",
                        "links", Json.arr(Json.obj("text", "《用户协议》", "url", r.root + "/c/permit")))));
        Map<String, Object> info = Json.obj("code", "0", "message", current.compareTo(PRIVACY_VERSION) < 0 ? "update" : "",
                "uiStyle", "dialog", "data", Json.obj("version", PRIVACY_VERSION, "content", content));
        return privacyReply(0, "", info);
    }

    private Object privacyAgree(Request r) {
        if (!signed(r)) {
            return privacyReply(401, "bad sign", null);
        }
        Map<String, Object> body = body(r);
        String userId = String.valueOf(body.getOrDefault("userId", ""));
        String version = String.valueOf(body.getOrDefault("remarks", ""));
        if (userId.isEmpty() || version.isEmpty()) {
            return privacyReply(0, "", Json.obj("code", "1", "message", "no user or version"));
        }
        mUsers.agreePrivacy(userId, version);
        return privacyReply(0, "", Json.obj("code", "0", "message", ""));
    }

    private Object privacyReport(Request r) {
        String version = r.tail("/stat/privacy/");
        if (version.isEmpty()) {
            return StoreApi.error(1, "no version");
        }
        mUsers.privacyEvent(r.owner() + " " + version + " " + r.param("from", "") + " " + r.param("ts", ""));
        return StoreApi.ok();
    }

    /**
     * Deletes the signed-in account (or withdraws its privacy consent): its data here goes.
     */
    private Object destroy(Request r) {
        if (!r.signedIn()) {
            return StoreApi.error(DESTROY_REFUSED, "请先登录");
        }
        String type = r.param("operate_type", "");
        if (!"account_cancellation".equals(type) && !"privacy_withdraw".equals(type)) {
            return StoreApi.error(DESTROY_REFUSED, "未知的操作");
        }
        mUsers.destroy(r.user());
        for (String id : mServer.state.favourites(r.user())) {
            mServer.state.setFavourite(r.user(), id, false);
        }
        return StoreApi.ok();
    }

    private Object avatar(Request r) {
        String id = r.tail("/files/avatar/");
        int color = 0xFF000000 | (id.hashCode() & 0x5F5F5F);
        return new WebApiServer.Reply(200, "image/png", Epub.cover(color, 96, 96));
    }

    private static WebApiServer.Reply marked(Map<String, Object> json) {
        return new WebApiServer.Reply(200, "text/plain; charset=utf-8",
                (QR_MARK + Json.write(json)).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Starts a QR sign-in: loginUrl is what the QR code shows (a signed-in phone opens it), lp the
     * address the app polls.
     */
    private Object qrLogin(Request r) {
        if (r.param("sid", "").isEmpty()) {
            return marked(Json.obj("code", BAD_AUTH, "desc", "no sid"));
        }
        String id = mUsers.random(8);
        synchronized (mQrLogins) {
            mQrLogins.put(id, new String[]{String.valueOf(mUsers.now()), null});
        }
        return marked(Json.obj("code", 0, "loginUrl", r.root + "/dk_id/api/qrcode/scan?id=" + id,
                "lp", r.root + "/dk_id/api/qrcode/lp?id=" + id));
    }

    private String[] qr(String id) {
        return liveQr(mQrLogins, id);
    }

    /** A QR sign-in's entry (time made, confirmed value) while it has not expired; an expired one is dropped. */
    private String[] liveQr(Map<String, String[]> qrs, String id) {
        synchronized (qrs) {
            String[] entry = qrs.get(id);
            if (entry != null && mUsers.now() - Long.parseLong(entry[0]) > QR_SECONDS) {
                qrs.remove(id);
                return null;
            }
            return entry;
        }
    }

    /**
     * The signed-in user who opens the QR code's address confirms the sign-in.
     */
    private Object qrScan(Request r) {
        String[] entry = qr(r.param("id", ""));
        if (entry == null) {
            return StoreApi.error(QR_EXPIRED, "expired");
        }
        if (!r.signedIn()) {
            return StoreApi.error(CommentApi.NOT_SIGNED_IN, "not signed in");
        }
        synchronized (mQrLogins) {
            entry[1] = r.user();
        }
        return StoreApi.ok();
    }

    private Object qrPoll(Request r) {
        String id = r.param("id", "");
        String[] entry = qr(id);
        if (entry == null) {
            return marked(Json.obj("code", QR_EXPIRED, "desc", "expired"));
        }
        if (entry[1] == null) {
            return marked(Json.obj("code", QR_WAITING, "desc", "waiting for the scan"));
        }
        return marked(Json.obj("code", 0, "location", r.root + "/dk_id/api/qrcode/confirm?id=" + id));
    }

    /**
     * Ends a confirmed QR sign-in: the scanning user's token (once).
     */
    private Object qrConfirm(Request r) {
        String id = r.param("id", "");
        String[] entry = qr(id);
        if (entry == null || entry[1] == null) {
            return status(QR_EXPIRED, "not confirmed");
        }
        synchronized (mQrLogins) {
            mQrLogins.remove(id);
        }
        Map<String, Object> reply = status(0, "");
        reply.put("user_id", entry[1]);
        reply.put("token", mUsers.issueLoginToken(entry[1]));
        return reply;
    }

    private static String sha1(String text) {
        try {
            byte[] d = java.security.MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.ISO_8859_1));
            StringBuilder b = new StringBuilder();
            for (byte x : d) {
                b.append(String.format("%02x", x));
            }
            return b.toString();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * The signature a WeChat QR sign-in page needs, for a correctly signed request.
     */
    private Object wxSignature(Request r) {
        String pkg = r.param("package", "");
        String timestamp = r.param("timestamp", "");
        String sign = sha1(String.format("package=%s&timestamp=%s&%s", pkg, timestamp, WX_SIGN_SECRET));
        if (pkg.isEmpty() || timestamp.isEmpty() || !sign.equalsIgnoreCase(r.param("sign", ""))) {
            return StoreApi.error(BAD_AUTH, "bad sign");
        }
        String nonce = mUsers.random(8);
        String ts = String.valueOf(mUsers.now());
        String signature = sha1("noncestr=" + nonce + "&package=" + pkg + "&timestamp=" + ts);
        mWxSignatures.put(signature, nonce + "&" + ts);
        return StoreApi.ok("data", Json.obj("nonce", nonce, "timestamp", ts, "signature", signature));
    }

    /**
     * Starts a WeChat QR sign-in (the WeChat SDK stand-in's call) for a signature issued here:
     * qrcode is what the QR code shows, the address the phone side opens.
     */
    private Object wxQr(Request r) {
        String signed = mWxSignatures.remove(r.param("signature", ""));
        if (r.param("appid", "").isEmpty() || !(r.param("noncestr", "") + "&" + r.param("timestamp", "")).equals(signed)) {
            return StoreApi.error(BAD_AUTH, "bad signature");
        }
        String uuid = mUsers.random(8);
        synchronized (mWxQrs) {
            mWxQrs.put(uuid, new String[]{String.valueOf(mUsers.now()), null});
        }
        return StoreApi.ok("uuid", uuid, "qrcode", r.root + "/wx/qrauth/scan?uuid=" + uuid);
    }

    private String[] wxQrEntry(String uuid) {
        return liveQr(mWxQrs, uuid);
    }

    /**
     * The phone side: the WeChat user (account) who opens the QR code's address confirms the
     * sign-in; its code signs that user in at /store/v0/passport/v0/wechat/login.
     */
    private Object wxQrScan(Request r) {
        String[] entry = wxQrEntry(r.param("uuid", ""));
        String account = r.param("account", "");
        if (entry == null) {
            return StoreApi.error(QR_EXPIRED, "expired");
        }
        if (account.isEmpty()) {
            return StoreApi.error(BAD_AUTH, "no WeChat account");
        }
        synchronized (mWxQrs) {
            entry[1] = account + "_" + mUsers.random(8);
        }
        return StoreApi.ok();
    }

    private Object wxQrPoll(Request r) {
        String uuid = r.param("uuid", "");
        String[] entry = wxQrEntry(uuid);
        if (entry == null) {
            return StoreApi.error(QR_EXPIRED, "expired");
        }
        if (entry[1] == null) {
            return StoreApi.error(QR_WAITING, "waiting for the scan");
        }
        synchronized (mWxQrs) {
            mWxQrs.remove(uuid);
        }
        return StoreApi.ok("auth_code", entry[1]);
    }
}
