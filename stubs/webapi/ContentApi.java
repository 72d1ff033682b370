// Stand-in for the app's web API server: the downloadable fonts, book error reports and the outside book distributor's certificate endpoint (which refuses).
package webapi;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Fonts: the TrueType files of a font directory on the server's machine (system property
 * "webapi.fonts.dir", else /usr/share/fonts/truetype/dejavu), at most FONT_COUNT, served under
 * /files/font/. The list is empty when the directory holds none.
 */
public final class ContentApi {
    static final int FONT_COUNT = 3;
    static final int NO_CERTIFICATE = 1005;

    private final WebApiServer mServer;
    private final List<Map<String, Object>> mErrorReports = new ArrayList<>();

    private ContentApi(WebApiServer server) {
        mServer = server;
    }

    static void install(WebApiServer server) {
        ContentApi api = new ContentApi(server);
        server.route("/store/v0/font/list", api::fontList);
        server.route("/files/font/", api::fontFile);
        server.route("/store/v0/feedback/book_error", api::bookError);
        server.route("/open-api/v1/media/cert", r -> Json.obj("code", NO_CERTIFICATE, "msg", "no certificate: the book is not purchased"));
    }

    private static List<File> fonts() {
        File dir = new File(System.getProperty("webapi.fonts.dir", "/usr/share/fonts/truetype/dejavu"));
        File[] files = dir.listFiles((d, name) -> name.toLowerCase().endsWith(".ttf"));
        List<File> list = new ArrayList<>();
        if (files != null) {
            Arrays.sort(files, (a, b) -> Long.compare(a.length(), b.length()));
            for (File f : files) {
                if (list.size() < FONT_COUNT) {
                    list.add(f);
                }
            }
        }
        return list;
    }

    /**
     * A JSON array of {url, md5, name, size}.
     */
    private Object fontList(Request r) throws Exception {
        List<Object> list = new ArrayList<>();
        for (File f : fonts()) {
            String name = f.getName().substring(0, f.getName().length() - 4);
            list.add(Json.obj("url", r.root + "/files/font/" + f.getName(), "md5", Views.md5(Files.readAllBytes(f.toPath())),
                    "name", name, "size", f.length()));
        }
        return list;
    }

    private Object fontFile(Request r) throws Exception {
        String name = r.tail("/files/font/");
        for (File f : fonts()) {
            if (f.getName().equals(name)) {
                return new WebApiServer.Reply(200, "font/ttf", Files.readAllBytes(f.toPath()));
            }
        }
        return WebApiServer.json(404, StoreApi.error(404, "no such font"));
    }

    /**
     * A reader's report of an error in a book's text; kept with the book it names.
     */
    private Object bookError(Request r) {
        Catalog.Item item = mServer.catalog.item(r.param("book_id", ""));
        if (item == null) {
            return StoreApi.error(1004, "book not found");
        }
        if (r.param("content", "").trim().isEmpty() && r.param("text", "").trim().isEmpty()) {
            return StoreApi.error(1, "empty report");
        }
        Map<String, Object> report = new LinkedHashMap<>(r.params);
        report.put("owner", r.owner());
        report.put("create_time", mServer.users.now());
        synchronized (mErrorReports) {
            mErrorReports.add(report);
        }
        return StoreApi.ok();
    }
}
