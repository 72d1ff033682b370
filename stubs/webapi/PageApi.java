// Stand-in for the app's web API server: the web pages the app opens in its page views (store pages, agreements, privacy pages).
package webapi;

import java.nio.charset.StandardCharsets;

/**
 * Each page is a small HTML page built from the catalogue: a book's page shows the book; the other
 * pages show their title and what the stand-in offers there.
 */
public final class PageApi {
    private final WebApiServer mServer;

    private PageApi(WebApiServer server) {
        mServer = server;
    }

    static void install(WebApiServer server) {
        PageApi api = new PageApi(server);
        for (String prefix : new String[]{"/hs/", "/reader/", "/reader-kids/", "/account/", "/html/", "/phone/"}) {
            server.route(prefix, api::page);
        }
        server.route("/c/permit", api::page);
    }

    private static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static String title(String path) {
        if (path.startsWith("/reader-kids/")) {
            return "儿童隐私保护指引";
        }
        if (path.startsWith("/reader/") || path.startsWith("/account/")) {
            return "隐私政策";
        }
        if (path.startsWith("/html/agreement") || path.startsWith("/c/permit")) {
            return "用户协议";
        }
        if (path.startsWith("/hs/feedback")) {
            return "意见反馈";
        }
        if (path.startsWith("/hs/purchase")) {
            return "购买";
        }
        return "书城";
    }

    private Object page(Request r) {
        StringBuilder body = new StringBuilder();
        String title;
        if (r.path.startsWith("/hs/book/")) {
            Catalog.Item item = mServer.catalog.item(r.tail("/hs/book/"));
            if (item == null) {
                return WebApiServer.json(404, StoreApi.error(404, "book not found"));
            }
            title = item.title;
            body.append("<img src=\"").append(Views.coverUrl(r, item)).append("\" width=\"150\"/>")
                    .append("<p>").append(esc(item.authorLine())).append("</p><p>").append(esc(item.summary)).append("</p>");
            if (item.kind == Catalog.Kind.BOOK) {
                body.append("<p>").append(String.format("%.2f 元", item.newPrice / 100.0)).append("</p>");
            }
            body.append("<ol>");
            for (Catalog.Chapter c : item.chapters) {
                body.append("<li>").append(esc(c.title)).append("</li>");
            }
            body.append("</ol>");
        } else if (r.path.startsWith("/hs/purchase")) {
            title = title(r.path);
            Catalog.Item item = mServer.catalog.item(r.param("book_id", ""));
            body.append("<p>").append(item == null ? "" : esc(item.title)).append("</p><p>此测试服务器不收款，订单不会支付。</p>");
        } else {
            title = title(r.path);
            body.append("<p>").append(esc(title)).append("（测试服务器页面）</p>");
        }
        String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"/><title>" + esc(title) + "</title></head><body><h1>"
                + esc(title) + "</h1>" + body + "</body></html>";
        return new WebApiServer.Reply(200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }
}
