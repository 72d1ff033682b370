// Stand-in for the app's web API server: the audio programme addresses and files (for the audio SDK stand-in), and the feedback backend.
package webapi;

import java.io.ByteArrayOutputStream;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Audio: an audio item's chapters are programmes; a free one gets a link to a short WAV the
 * server makes (a tone whose pitch follows the chapter), a paid one is refused (10013: it must be
 * bought first, and nothing is bought here). Feedback: the kinds, the report itself (kept, and
 * shown in the user's feedback list), and log uploads to the slot the server hands out.
 */
public final class MediaApi {
    static final int QT_NEED_PURCHASE = 10013;
    static final int QT_NOT_FOUND = 10004;
    static final int SAMPLE_RATE = 8000;
    static final int AUDIO_SECONDS = 2;
    static final Object[][] FEEDBACK_KINDS = {
            {"1", "阅读", new String[][]{{"101", "排版显示"}, {"102", "翻页"}, {"103", "朗读"}}},
            {"2", "书城", new String[][]{{"201", "购买"}, {"202", "下载"}}},
            {"3", "账号", new String[][]{{"301", "登录"}, {"302", "同步"}}},
            {"4", "其他", new String[][]{{"401", "建议"}}},
    };

    private final WebApiServer mServer;
    private final UserState mUsers;

    private MediaApi(WebApiServer server) {
        mServer = server;
        mUsers = server.users;
    }

    static void install(WebApiServer server) {
        MediaApi api = new MediaApi(server);
        server.route("/qtsdk/program_url", api::programUrl);
        server.route("/audio/v0/qtfm/exchange", api::qtExchange);
        server.route("/files/audio/", api::audioFile);
        server.route("/sync/report_bug/feedback/kind/list", api::feedbackKinds);
        server.route("/sync/report_bug/feedback/create", api::feedbackCreate);
        server.route("/sync/report_bug/feedback/file/url/get", api::uploadUrl);
        server.route("/sync/report_bug/feedback/file/url/upload", api::upload);
        server.route("/files/feedback/", api::upload);
    }

    private static Map<String, Object> qtError(int errorNo, String msg) {
        return Json.obj("errorno", errorNo, "errormsg", msg);
    }

    private Catalog.Chapter chapter(Catalog.Item item, String id) {
        for (Catalog.Chapter c : item.chapters) {
            if (c.id.equals(id)) {
                return c;
            }
        }
        return null;
    }

    private Object programUrl(Request r) {
        Catalog.Item item = mServer.catalog.item(r.param("program_id", ""));
        if (item == null || item.kind != Catalog.Kind.AUDIO) {
            return qtError(QT_NOT_FOUND, "no such programme");
        }
        Catalog.Chapter c = chapter(item, r.param("chapter_id", ""));
        if (c == null) {
            return qtError(QT_NOT_FOUND, "no such chapter");
        }
        if (c.price > 0) {
            return qtError(QT_NEED_PURCHASE, "需要购买");
        }
        String url = r.root + "/files/audio/" + item.id + "/" + c.id + ".wav";
        return Json.obj("errorno", 0, "data", Json.obj("editions", Json.arr(
                Json.obj("bitrate", SAMPLE_RATE * 16 / 1000, "urls", Json.arr(url)))));
    }

    /**
     * The audio SDK's token of a device (the app keeps the data text as it is).
     */
    private Object qtExchange(Request r) {
        String device = r.param("device_id", "");
        if (device.isEmpty()) {
            return StoreApi.error(1, "no device");
        }
        String user = mUsers.qtUser(device);
        String token = Json.write(Json.obj("access_token", mUsers.random(12), "refresh_token", mUsers.random(12),
                "expire", 7200, "qt_user_id", user));
        return StoreApi.ok("data", token);
    }

    private Object audioFile(Request r) {
        String[] parts = r.path.substring("/files/audio/".length()).split("/");
        Catalog.Item item = parts.length < 2 ? null : mServer.catalog.item(parts[0]);
        String chapterId = parts.length < 2 ? "" : parts[1].replace(".wav", "");
        Catalog.Chapter c = item == null ? null : chapter(item, chapterId);
        if (c == null || item.kind != Catalog.Kind.AUDIO) {
            return WebApiServer.json(404, StoreApi.error(404, "no such audio"));
        }
        if (c.price > 0) {
            return WebApiServer.json(403, StoreApi.error(QT_NEED_PURCHASE, "not purchased"));
        }
        return new WebApiServer.Reply(200, "audio/wav", wav(440.0 * Math.pow(2, item.chapters.indexOf(c) / 12.0)));
    }

    /**
     * A mono 16-bit PCM WAV of a soft tone, faded in and out.
     */
    static byte[] wav(double frequency) {
        int samples = SAMPLE_RATE * AUDIO_SECONDS;
        ByteArrayOutputStream out = new ByteArrayOutputStream(44 + samples * 2);
        int dataSize = samples * 2;
        writeAscii(out, "RIFF");
        writeInt(out, 36 + dataSize);
        writeAscii(out, "WAVE");
        writeAscii(out, "fmt ");
        writeInt(out, 16);
        writeShort(out, 1);
        writeShort(out, 1);
        writeInt(out, SAMPLE_RATE);
        writeInt(out, SAMPLE_RATE * 2);
        writeShort(out, 2);
        writeShort(out, 16);
        writeAscii(out, "data");
        writeInt(out, dataSize);
        int fade = SAMPLE_RATE / 10;
        for (int i = 0; i < samples; i++) {
            double envelope = Math.min(1.0, Math.min(i, samples - 1 - i) / (double) fade);
            int v = (int) (Math.sin(2 * Math.PI * frequency * i / SAMPLE_RATE) * 8000 * envelope);
            writeShort(out, v);
        }
        return out.toByteArray();
    }

    private static void writeAscii(ByteArrayOutputStream out, String s) {
        for (int i = 0; i < s.length(); i++) {
            out.write(s.charAt(i));
        }
    }

    private static void writeInt(ByteArrayOutputStream out, int v) {
        out.write(v & 0xFF);
        out.write((v >> 8) & 0xFF);
        out.write((v >> 16) & 0xFF);
        out.write((v >> 24) & 0xFF);
    }

    private static void writeShort(ByteArrayOutputStream out, int v) {
        out.write(v & 0xFF);
        out.write((v >> 8) & 0xFF);
    }

    // --- feedback ---

    private Object feedbackKinds(Request r) {
        List<Object> data = new java.util.ArrayList<>();
        for (Object[] kind : FEEDBACK_KINDS) {
            List<Object> secondary = new java.util.ArrayList<>();
            for (String[] s : (String[][]) kind[2]) {
                secondary.add(Json.obj("id", s[0], "name", s[1]));
            }
            data.add(Json.obj("id", kind[0], "name", kind[1], "data", secondary));
        }
        return StoreApi.ok("data", data);
    }

    private static boolean knownKind(String primary, String secondary) {
        for (Object[] kind : FEEDBACK_KINDS) {
            if (kind[0].equals(primary)) {
                for (String[] s : (String[][]) kind[2]) {
                    if (s[0].equals(secondary)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Keeps a report; it also opens a feedback thread of the user (the message box lists it).
     */
    private Object feedbackCreate(Request r) {
        String content = r.param("content", "").trim();
        if (content.isEmpty()) {
            return StoreApi.error(1, "内容不能为空");
        }
        if (!knownKind(r.param("primary_id", ""), r.param("secondary_id", ""))) {
            return StoreApi.error(2, "未知的反馈类型");
        }
        Map<String, Object> entry = new LinkedHashMap<>();
        entry.put("primary_id", r.param("primary_id", ""));
        entry.put("secondary_id", r.param("secondary_id", ""));
        entry.put("content", content);
        entry.put("region", r.param("region", ""));
        entry.put("log_urls", r.param("log_urls", ""));
        entry.put("custom_info", r.param("custom_info", ""));
        mUsers.addFeedback(r.owner(), entry);
        mServer.state.addFeedback(r.owner(), content, r.param("custom_info", ""));
        return StoreApi.ok();
    }

    /**
     * An upload slot per asked file name: data {name: url}.
     */
    private Object uploadUrl(Request r) {
        String name = r.param("file_names", "");
        if (name.isEmpty()) {
            return StoreApi.error(1, "no file name");
        }
        String slot = mUsers.uploadSlot(name);
        return StoreApi.ok("data", Json.obj(name, r.root + "/files/feedback/" + slot));
    }

    /**
     * Takes a log file for a slot handed out before (the slot's address is the "url" field or the
     * path): code 0 when stored, 1 for an unknown slot.
     */
    private Object upload(Request r) {
        String url = r.path.startsWith("/files/feedback/") ? r.path : r.param("url", "");
        if (url.isEmpty() && r.contentType.contains("multipart/")) {
            String text = new String(r.body, java.nio.charset.StandardCharsets.ISO_8859_1);
            int at = text.indexOf("/files/feedback/");
            if (at >= 0) {
                int end = at;
                while (end < text.length() && !Character.isWhitespace(text.charAt(end)) && text.charAt(end) != '"') {
                    end++;
                }
                url = text.substring(at, end);
            }
        }
        int at = url.indexOf("/files/feedback/");
        String slot = at < 0 ? "" : url.substring(at + "/files/feedback/".length());
        boolean stored = !slot.isEmpty() && mUsers.upload(slot, r.body.length);
        return StoreApi.ok("code", stored ? 0 : 1);
    }
}
