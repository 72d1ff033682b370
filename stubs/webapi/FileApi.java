// Stand-in for the app's web API server: the files it serves (covers, banners, category images, book files, chapters).
package webapi;

/**
 * File endpoints under /files/.
 */
public final class FileApi {
    private final WebApiServer mServer;

    private FileApi(WebApiServer server) {
        mServer = server;
    }

    static void install(WebApiServer server) {
        FileApi api = new FileApi(server);
        server.route("/files/cover/", api::cover);
        server.route("/files/banner/", api::banner);
        server.route("/files/category/", api::categoryImage);
        server.route("/files/book/", api::book);
        server.route("/files/chapter/", api::chapter);
        server.route("/files/opf/", api::trialPackage);
    }

    private static String stripExt(String name) {
        int dot = name.lastIndexOf('.');
        return dot < 0 ? name : name.substring(0, dot);
    }

    private static WebApiServer.Reply notFound(String what) {
        return WebApiServer.json(404, StoreApi.error(404, what + " not found"));
    }

    private Object cover(Request r) {
        Catalog.Item item = mServer.catalog.item(stripExt(r.tail("/files/cover/")));
        if (item == null) {
            return notFound("cover");
        }
        return new WebApiServer.Reply(200, "image/png", Epub.cover(item.color, 150, 200));
    }

    private Object banner(Request r) {
        String adId = stripExt(r.tail("/files/banner/"));
        int color = 0xFF000000 | (adId.hashCode() & 0x7F7F7F);
        return new WebApiServer.Reply(200, "image/png", Epub.cover(color, 600, 200));
    }

    private Object categoryImage(Request r) {
        String id = stripExt(r.tail("/files/category/"));
        try {
            if (!mServer.catalog.categories.containsKey(Integer.parseInt(id))) {
                return notFound("category");
            }
        } catch (NumberFormatException e) {
            return notFound("category");
        }
        int color = 0xFF000000 | ((id.hashCode() * 2654435) & 0x6F6F6F);
        return new WebApiServer.Reply(200, "image/png", Epub.cover(color, 120, 120));
    }

    private Object book(Request r) {
        Catalog.Item item = mServer.catalog.item(stripExt(r.tail("/files/book/")));
        if (item == null || item.kind != Catalog.Kind.BOOK) {
            return notFound("book");
        }
        return new WebApiServer.Reply(200, "application/epub+zip", Epub.build(item));
    }

    private Object trialPackage(Request r) {
        Catalog.Item item = mServer.catalog.item(stripExt(r.tail("/files/opf/")));
        if (item == null || item.kind != Catalog.Kind.BOOK) {
            return notFound("book");
        }
        return new WebApiServer.Reply(200, "application/epub+zip", Epub.build(item, r.root));
    }

    private Object chapter(Request r) {
        String[] parts = r.path.substring("/files/chapter/".length()).split("/");
        if (parts.length < 2) {
            return notFound("chapter");
        }
        Catalog.Item item = mServer.catalog.item(parts[0]);
        String chapterId = stripExt(parts[1]);
        if (item == null) {
            return notFound("item");
        }
        for (Catalog.Chapter c : item.chapters) {
            if (c.id.equals(chapterId) && parts.length == 2) {
                return item.kind == Catalog.Kind.COMIC
                        ? new WebApiServer.Reply(200, "application/json; charset=utf-8", Views.chapterFile(r, item, c))
                        : new WebApiServer.Reply(200, "text/plain; charset=utf-8", Epub.chapterText(item, c));
            }
            if (c.id.equals(parts[1]) && parts.length == 3) {
                // A comic chapter's picture: /files/chapter/<id>/<chapterId>/<index>.png
                try {
                    return new WebApiServer.Reply(200, "image/png", c.pictures.get(Integer.parseInt(stripExt(parts[2]))));
                } catch (RuntimeException e) {
                    return notFound("picture");
                }
            }
        }
        return notFound("chapter");
    }
}
