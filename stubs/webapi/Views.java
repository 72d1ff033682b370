// Stand-in for the app's web API server: the JSON shapes of catalogue items, as the app's parsers read them.
package webapi;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Item records in the keys the app's parsers read (book detail, CMS items, lists, search).
 */
public final class Views {
    private Views() {
    }

    public static String idKey(Catalog.Item item) {
        switch (item.kind) {
            case FICTION:
                return "fiction_id";
            case COMIC:
                return "comic_id";
            case AUDIO:
                return "audio_id";
            default:
                return "book_id";
        }
    }

    public static double yuan(int cents) {
        return cents / 100.0;
    }

    public static String coverUrl(Request r, Catalog.Item item) {
        return r.root + "/files/cover/" + item.id + ".png";
    }

    public static String bookFileUrl(Request r, Catalog.Item item) {
        return r.root + "/files/book/" + item.id + ".epub";
    }

    public static String chapterUrl(Request r, Catalog.Item item, Catalog.Chapter chapter) {
        if (item.kind == Catalog.Kind.COMIC && !item.publisher.isEmpty()) {
            // A comic of the comic SDK's publisher: the app asks the SDK for the chapter's pictures.
            return "dkcp://" + item.publisher + "/chapter?outer_id=" + chapter.id + "&image_count=" + chapter.pictures.size();
        }
        return r.root + "/files/chapter/" + item.id + "/" + chapter.id + (item.kind == Catalog.Kind.COMIC ? ".json" : ".txt");
    }

    /**
     * A chapter's file: its text, or a comic chapter's list of pictures (id, url, sha1, width, height, size), each
     * picture at /files/chapter/&lt;id&gt;/&lt;chapterId&gt;/&lt;index&gt;.png.
     */
    public static byte[] chapterFile(Request r, Catalog.Item item, Catalog.Chapter chapter) {
        if (item.kind != Catalog.Kind.COMIC) {
            return Epub.chapterText(item, chapter);
        }
        List<Object> pictures = new ArrayList<>();
        for (int i = 0; i < chapter.pictures.size(); i++) {
            byte[] png = chapter.pictures.get(i);
            java.nio.ByteBuffer header = java.nio.ByteBuffer.wrap(png);
            pictures.add(Json.obj("id", String.valueOf(i), "url", r.root + "/files/chapter/" + item.id + "/" + chapter.id + "/" + i + ".png",
                    "sha1", sha1(png), "width", header.getInt(16), "height", header.getInt(20), "size", png.length));
        }
        return Json.write(Json.obj("chapter_id", chapter.id, "title", chapter.title, "pictures", pictures))
                .getBytes(java.nio.charset.StandardCharsets.UTF_8);
    }

    public static String revision(Catalog.Item item) {
        return String.valueOf(item.updated);
    }

    public static String sha1(byte[] data) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            StringBuilder b = new StringBuilder();
            for (byte x : digest.digest(data)) {
                b.append(String.format("%02x", x));
            }
            return b.toString();
        } catch (Exception e) {
            return "";
        }
    }

    public static String md5(byte[] data) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            StringBuilder b = new StringBuilder();
            for (byte x : digest.digest(data)) {
                b.append(String.format("%02x", x));
            }
            return b.toString();
        } catch (Exception e) {
            return "";
        }
    }

    private static List<Object> categoryPath(Catalog catalog, Catalog.Item item, boolean withChildren) {
        List<Object> list = new ArrayList<>();
        Catalog.Category c = catalog.categories.get(item.categoryId);
        if (c == null) {
            return list;
        }
        Catalog.Category top = c;
        while (top.parent != 0 && catalog.categories.get(top.parent) != null) {
            top = catalog.categories.get(top.parent);
        }
        Map<String, Object> topJson = Json.obj("sid", top.id, "category_id", top.id, "label", top.label);
        if (withChildren && top != c) {
            topJson.put("children", Json.arr(Json.obj("sid", c.id, "category_id", c.id, "label", c.label)));
        }
        list.add(topJson);
        if (!withChildren && top != c) {
            list.add(Json.obj("sid", c.id, "category_id", c.id, "label", c.label));
        }
        return list;
    }

    public static String categoryName(Catalog catalog, Catalog.Item item) {
        Catalog.Category c = catalog.categories.get(item.categoryId);
        return c == null ? "" : c.label;
    }

    /**
     * The short record of lists, ranks, CMS modules and categories.
     */
    public static Map<String, Object> brief(Request r, Catalog catalog, Catalog.Item item) {
        Map<String, Object> json = Json.obj(
                idKey(item), item.id,
                "title", item.title,
                "authors", item.authorLine(),
                "cover", coverUrl(r, item),
                "summary", item.summary,
                "score", item.score,
                "score_count", item.scoreCount,
                "vip_status", item.vip ? 1 : 0,
                "word_count", item.wordCount(),
                "category_name", categoryName(catalog, item),
                "finish", item.finish,
                "updated", item.updated,
                "hot", item.hot,
                "trace_id", "t_" + item.id,
                "reason", item.tags.length > 0 ? item.tags[0] : "");
        if (item.kind == Catalog.Kind.BOOK) {
            json.put("price", yuan(item.price));
            json.put("new_price", yuan(item.newPrice));
            json.put("categories", categoryPath(catalog, item, false));
        } else {
            json.put("price", item.chapters.isEmpty() ? 0 : item.chapters.get(item.chapters.size() - 1).price);
            json.put("chapter_count", item.chapters.size());
            json.put("allow_free_read", 0);
            json.put("has_ad", 0);
            json.put("categories", categoryPath(catalog, item, false));
            json.put("first_categories", categoryPath(catalog, item, false));
            if (item.kind == Catalog.Kind.COMIC) {
                json.put("cover_big", coverUrl(r, item));
            }
        }
        return json;
    }

    /**
     * The "book" object of a book's detail reply.
     */
    public static Map<String, Object> bookDetail(Request r, Catalog catalog, Catalog.Item item, boolean withToc) {
        Map<String, Object> json = brief(r, catalog, item);
        byte[] epub = Epub.build(item);
        json.put("categories", categoryPath(catalog, item, true));
        json.put("content", item.summary);
        json.put("editors", "");
        json.put("translators", "");
        json.put("tags", String.join("\n", item.tags));
        json.put("revision", revision(item));
        json.put("epub", bookFileUrl(r, item));
        json.put("epub_md5", md5(epub));
        // Before it is bought a paid book is read from its trial package, chapter by chapter; a free one is whole.
        boolean free = item.newPrice <= 0;
        json.put("opf", free ? bookFileUrl(r, item) : r.root + "/files/opf/" + item.id + ".epub");
        json.put("opf_md5", free ? md5(epub) : md5(Epub.build(item, r.root)));
        json.put("size", epub.length);
        json.put("size_l", epub.length);
        json.put("high_size", epub.length);
        json.put("issued", new java.text.SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date(item.updated * 1000L)));
        json.put("copyright", item.publisher);
        json.put("copyright_id", "cr_" + item.id.substring(0, 8));
        json.put("districts", "");
        json.put("has_ad", 0);
        json.put("ad_time", 0);
        json.put("on_sale", true);
        json.put("web_url", r.root + "/hs/book/" + item.id);
        json.put("min_kernel_version", "");
        json.put("author_ids", Json.arr("a_" + item.id.substring(0, 8)));
        json.put("platforms", "Android\neink");
        if (withToc) {
            StringBuilder toc = new StringBuilder();
            for (Catalog.Chapter c : item.chapters) {
                toc.append(c.title).append('\n');
            }
            json.put("toc", toc.toString().trim());
        }
        return json;
    }

    /**
     * The "item" object of a serial's detail reply (fiction, comic, audio).
     */
    public static Map<String, Object> serialDetail(Request r, Catalog catalog, Catalog.Item item, boolean withToc, String user, State state) {
        Map<String, Object> json = brief(r, catalog, item);
        json.put("tags", Json.write(java.util.Arrays.asList(item.tags)));
        json.put("revision", revision(item));
        json.put("owner", 0);
        json.put("auth_device", Json.arr());
        json.put("on_sale", true);
        json.put("cent", item.chapters.isEmpty() ? 0 : item.chapters.get(item.chapters.size() - 1).price);
        Catalog.Chapter last = item.chapters.isEmpty() ? null : item.chapters.get(item.chapters.size() - 1);
        json.put("latest", last == null ? "" : last.title);
        json.put("latest_id", last == null ? "0" : last.id);
        json.put("discount", Json.arr());
        if (item.kind == Catalog.Kind.AUDIO) {
            // Audio items are the audio SDK's programmes (its publisher id); the SDK stand-in asks /qtsdk/program_url.
            json.put("publisher_id", "2000016");
            json.put("outer_id", item.id);
        }
        if (item.kind == Catalog.Kind.COMIC && !item.publisher.isEmpty()) {
            // A comic of the comic SDK's publisher: the SDK knows it by its id.
            json.put("publisher_id", item.publisher);
            json.put("outer_id", item.id);
        }
        if (withToc) {
            List<Object> toc = new ArrayList<>();
            int i = 0;
            for (Catalog.Chapter c : item.chapters) {
                byte[] text = chapterFile(r, item, c);
                toc.add(Json.obj(
                        "chapter_id", c.id,
                        "outer_id", c.id,
                        "index", i++,
                        "title", c.title,
                        "price", c.price,
                        "free", c.price <= 0,
                        "word_count", c.wordCount(),
                        "url", chapterUrl(r, item, c),
                        "sha1", sha1(text),
                        "size", text.length,
                        "updated", item.updated,
                        "duration", 0));
            }
            json.put("toc", toc);
        }
        return json;
    }

    /**
     * A search hit as the shelf's store search reads it.
     */
    public static Map<String, Object> searchHit(Request r, Catalog catalog, Catalog.Item item) {
        Map<String, Object> json = brief(r, catalog, item);
        json.put("source_id", item.id);
        json.put("source", item.kind.ordinal() + 1);
        List<Object> roles = new ArrayList<>();
        for (String author : item.authors) {
            roles.add(Json.arr("author", author));
        }
        json.put("role", roles);
        return json;
    }
}
