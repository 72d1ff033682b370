// Stand-in for the app's web API server: reading sync (progress and annotations per book), read history and the notes summary.
package webapi;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * Sync endpoints. A book's reading info (the client's BookInfo XML) is kept per user with a
 * version: an upload older than the kept version is refused with status 7 and the kept info; a
 * download with a version gets status 7 and the kept info when the kept one is newer, else 8.
 */
public final class SyncApi {
    static final int NEWER_ON_SERVER = 7;
    static final int LOCAL_IS_LATEST = 8;

    private final WebApiServer mServer;
    private final State mState;

    private SyncApi(WebApiServer server) {
        mServer = server;
        mState = server.state;
    }

    static void install(WebApiServer server) {
        SyncApi api = new SyncApi(server);
        server.route("/sync/reading/download", api::download);
        server.route("/sync/reading/upload", api::upload);
        server.route("/sync/annotation/upload", api::uploadAnnotations);
        server.route("/sync/annotation/books", api::annotationBooks);
        server.route("/readstat/remove", api::removeRead);
    }

    private static String stripDeclaration(String xml) {
        String s = xml == null ? "" : xml.trim();
        if (s.startsWith("<?xml")) {
            int end = s.indexOf("?>");
            s = end < 0 ? "" : s.substring(end + 2).trim();
        }
        return s;
    }

    private static WebApiServer.Reply xml(int status, String message, long version, String bookInfo) {
        StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><response><result><status>")
                .append(status).append("</status><message>").append(message).append("</message><latestversion>")
                .append(version).append("</latestversion></result>");
        if (bookInfo != null) {
            b.append(stripDeclaration(bookInfo));
        }
        b.append("</response>");
        return new WebApiServer.Reply(200, "text/xml; charset=utf-8", b.toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The book's reading info as the client reads it: the kept BookInfo with the last reading
     * progress the user uploaded (/sync/readstat/upload) put in; null when there is neither.
     */
    @SuppressWarnings("unchecked")
    private String bookInfo(Request r, String bookId, State.SyncRecord record) {
        String info = record == null || record.xml == null ? null : stripDeclaration(record.xml);
        Map<String, Object> stored = mState.progress(r.owner(), bookId);
        Object data = null;
        try {
            data = stored == null ? null : Json.parse(String.valueOf(stored.getOrDefault("data", "")));
        } catch (IllegalArgumentException e) {
            // no progress the client sent
        }
        Object progress = data instanceof Map ? ((Map<String, Object>) data).get("ReadingProgress") : null;
        if (!(progress instanceof Map) || ((Map<String, Object>) progress).get("RefPos") == null) {
            return info;
        }
        String element = "<ReadingProgress><RefPos>" + Json.write(((Map<String, Object>) progress).get("RefPos"))
                .replace("&", "&amp;").replace("<", "&lt;") + "</RefPos><UpdateTime>"
                + ((Number) stored.getOrDefault("update_time", 0L)).longValue() + "</UpdateTime></ReadingProgress>";
        if (info == null || !info.contains("<BookInfo>")) {
            return "<BookInfo><BookID>" + bookId.replace("&", "&amp;").replace("<", "&lt;") + "</BookID>" + element + "</BookInfo>";
        }
        info = info.replaceAll("(?s)<ReadingProgress>.*?</ReadingProgress>", "");
        return info.replace("<BookInfo>", "<BookInfo>" + element);
    }

    /**
     * Without a version: the reading info as kept (status 0). With the client's version: status 7
     * and the info when the kept one is newer, else status 8 (the client's is the latest).
     */
    private Object download(Request r) {
        if (!r.signedIn()) {
            return xml(CommentApi.NOT_SIGNED_IN, "not signed in", 0, null);
        }
        String bookId = r.param("book_id", "");
        State.SyncRecord record = mState.sync(r.user(), bookId, false);
        long version = record == null ? 0 : record.version;
        String info = bookInfo(r, bookId, record);
        if (!r.has("version")) {
            return info == null ? xml(1, "no reading info", 0, null) : xml(0, "", version, info);
        }
        long local = Long.parseLong(r.param("version", "0").isEmpty() ? "0" : r.param("version", "0"));
        return record != null && record.xml != null && record.version > local
                ? xml(NEWER_ON_SERVER, "", record.version, info) : xml(LOCAL_IS_LATEST, "", version, null);
    }

    private Object upload(Request r) {
        if (!r.signedIn()) {
            return xml(CommentApi.NOT_SIGNED_IN, "not signed in", 0, null);
        }
        String data = r.param("data", "");
        if (data.isEmpty()) {
            return xml(1, "no data", 0, null);
        }
        synchronized (mState) {
            State.SyncRecord record = mState.sync(r.user(), r.param("book_id", ""), true);
            long local = Long.parseLong(r.param("version", "0").isEmpty() ? "0" : r.param("version", "0"));
            if (record.xml != null && record.version > local) {
                return xml(NEWER_ON_SERVER, "the server holds a newer version", record.version, record.xml);
            }
            record.xml = data;
            record.bookName = r.param("book_name", record.bookName);
            record.version = Math.max(record.version, local) + 1;
            record.updateTime = mState.now();
            return xml(0, "", record.version, null);
        }
    }

    private Object uploadAnnotations(Request r) {
        if (!r.signedIn()) {
            return StoreApi.error(CommentApi.NOT_SIGNED_IN, "not signed in");
        }
        synchronized (mState) {
            State.SyncRecord record = mState.sync(r.user(), r.param("book_id", ""), true);
            long local = Long.parseLong(r.param("version", "0").isEmpty() ? "0" : r.param("version", "0"));
            if (record.version > local) {
                return StoreApi.error(NEWER_ON_SERVER, "the server holds a newer version");
            }
            record.annotationsJson = r.param("data", "");
            record.xml = withUpload(record.xml, record.annotationsJson, r.param("book_id", ""), mState.now());
            record.bookName = r.param("book_name", record.bookName);
            record.version = local + 1;
            record.updateTime = mState.now();
            return StoreApi.ok("version", record.version);
        }
    }

    /**
     * The reading info with the upload applied: the annotations whose IDs its Delete list names
     * taken out, and each annotation of its Edit list (the client's JSON form) written as an
     * &lt;Annotation&gt; in place of the one with the same ID, or added.
     */
    @SuppressWarnings("unchecked")
    private static String withUpload(String xml, String annotationsJson, String bookId, long now) {
        Object data = null;
        try {
            data = Json.parse(annotationsJson);
        } catch (IllegalArgumentException e) {
            // no edits the client sent
        }
        Object deleted = data instanceof Map ? ((Map<String, Object>) data).get("Delete") : null;
        Object edited = data instanceof Map ? ((Map<String, Object>) data).get("Edit") : null;
        if (xml != null && deleted instanceof List) {
            for (Object id : (List<Object>) deleted) {
                xml = xml.replaceAll(annotationWithId(id), "");
            }
        }
        if (!(edited instanceof List) || ((List<Object>) edited).isEmpty()) {
            return xml;
        }
        if (xml == null || !xml.contains("</BookInfo>")) {
            xml = "<BookInfo>" + tag("BookID", bookId) + "</BookInfo>";
        }
        xml = xml.replace("<Annotations/>", "<Annotations></Annotations>");
        if (!xml.contains("</Annotations>")) {
            xml = xml.replace("</BookInfo>", "<Annotations></Annotations></BookInfo>");
        }
        for (Object o : (List<Object>) edited) {
            Map<String, Object> edit = o instanceof Map ? (Map<String, Object>) o : null;
            if (edit == null || edit.get("DataID") == null) {
                continue;
            }
            Matcher kept = Pattern.compile(annotationWithId(edit.get("DataID"))).matcher(xml);
            boolean found = kept.find();
            Matcher created = Pattern.compile("<CreateTime>([^<]*)</CreateTime>").matcher(found ? kept.group() : "");
            String annotation = "<Annotation>" + tag("Type", edit.getOrDefault("Type", "COMMENT")) + tag("ID", edit.get("DataID"))
                    + tag("CreateTime", edit.getOrDefault("CreateTime", created.find() ? created.group(1) : now))
                    + tag("LastModifyTime", edit.getOrDefault("LastModifyTime", now)) + tag("BeginRefPos", edit.get("BeginRefPos"))
                    + tag("EndRefPos", edit.get("EndRefPos")) + tag("RefContent", edit.get("RefContent"))
                    + tag("Content", edit.get("Content")) + tag("Color", edit.get("Color")) + tag("Open", edit.get("Open"))
                    + "</Annotation>";
            xml = found ? xml.substring(0, kept.start()) + annotation + xml.substring(kept.end())
                    : xml.replace("</Annotations>", annotation + "</Annotations>");
        }
        return xml;
    }

    private static String annotationWithId(Object id) {
        String tag = "<ID>" + String.valueOf(id).replace("&", "&amp;").replace("<", "&lt;") + "</ID>";
        return "(?s)<Annotation>(?:(?!</Annotation>).)*?" + Pattern.quote(tag) + ".*?</Annotation>";
    }

    /**
     * An XML element of the value; a list (a JSON RefPos) as its items joined by commas, as the client reads it.
     */
    @SuppressWarnings("unchecked")
    private static String tag(String name, Object value) {
        if (value == null) {
            return "";
        }
        String text = value instanceof List ? ((List<Object>) value).stream().map(String::valueOf)
                .collect(Collectors.joining(",")) : String.valueOf(value);
        return "<" + name + ">" + text.replace("&", "&amp;").replace("<", "&lt;") + "</" + name + ">";
    }

    private static int count(String text, String token) {
        if (text == null) {
            return 0;
        }
        int n = 0;
        int i = text.indexOf(token);
        while (i >= 0) {
            n++;
            i = text.indexOf(token, i + token.length());
        }
        return n;
    }

    /**
     * The books the user has notes in, with how many.
     */
    private Object annotationBooks(Request r) {
        List<Object> items = new ArrayList<>();
        for (Map.Entry<String, State.SyncRecord> e : mState.syncRecords(r.user()).entrySet()) {
            State.SyncRecord record = e.getValue();
            int annotations = count(record.xml, "<Annotation>");
            if (annotations == 0) {
                continue;
            }
            Catalog.Item item = mServer.catalog.item(e.getKey());
            items.add(Json.obj("book_id", e.getKey(), "title", item != null ? item.title : record.bookName,
                    "cover", item != null ? Views.coverUrl(r, item) : "", "authors", item != null ? item.authorLine() : "",
                    "annotation_count", annotations, "update_time", record.updateTime));
        }
        return StoreApi.ok("items", items);
    }

    private Object removeRead(Request r) {
        if (!r.signedIn()) {
            return StoreApi.error(CommentApi.NOT_SIGNED_IN, "not signed in");
        }
        mState.removeReadBook(r.user(), r.param("book_id", ""));
        return StoreApi.ok();
    }
}
