// Stand-in for the app's web API server: the cloud file service (directory tree, quota, and the create, commit, download and delete steps around block-store transfers).
package webapi;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Cloud file endpoints under /micloud/, one tree per account and namespace (form fields
 * "account" and "ns"). Answers are {code, description, data}: 0 success, 50202 no such item.
 * File bytes go to the block store (the KSS stand-in) under their sha1; this service keeps the
 * tree and hands out the sha1 in its upload and download data. A file whose sha1 the account
 * already stores is created at once ("uploaded").
 */
public final class MiCloudApi {
    static final int NO_SUCH_ITEM = 50202;
    static final int BAD_REQUEST = 50001;
    static final long QUOTA_BYTES = 5L * 1024L * 1024L * 1024L;

    static final class Node {
        String id;
        String name;
        String path;
        String parentId;
        boolean file;
        long size;
        String sha1 = "";
        long createTime;
        long modifyTime;
    }

    static final class Upload {
        String parentId;
        String name;
        String sha1;
        long size;
        int blocks;
    }

    /**
     * One account's namespace: its items by id (the root "/" has id "0").
     */
    static final class Space {
        final Map<String, Node> nodes = new LinkedHashMap<>();
        final Map<String, Upload> uploads = new LinkedHashMap<>();
    }

    private final WebApiServer mServer;
    private final Map<String, Space> mSpaces = new LinkedHashMap<>();
    private long mNextId = 1;

    private MiCloudApi(WebApiServer server) {
        mServer = server;
    }

    static void install(WebApiServer server) {
        MiCloudApi api = new MiCloudApi(server);
        server.route("/micloud/file/info", r -> api.call(r, api::info));
        server.route("/micloud/dir/create", r -> api.call(r, api::createDir));
        server.route("/micloud/file/create", r -> api.call(r, api::createFile));
        server.route("/micloud/file/commit", r -> api.call(r, api::commit));
        server.route("/micloud/file/download", r -> api.call(r, api::download));
        server.route("/micloud/dir/list", r -> api.call(r, api::list));
        server.route("/micloud/quota", r -> api.call(r, api::quota));
        server.route("/micloud/file/delete", r -> api.call(r, api::delete));
    }

    private interface Call {
        Map<String, Object> run(Request r, Space space);
    }

    private static Map<String, Object> reply(int code, String description, Object data) {
        return Json.obj("code", code, "description", description, "data", data);
    }

    private static Map<String, Object> ok(Object data) {
        return reply(0, "", data);
    }

    private Object call(Request r, Call call) {
        String account = r.param("account", "");
        if (account.isEmpty()) {
            return reply(BAD_REQUEST, "no account", Json.obj());
        }
        synchronized (this) {
            Space space = mSpaces.computeIfAbsent(account + "\n" + r.param("ns", ""), k -> {
                Space s = new Space();
                Node root = new Node();
                root.id = "0";
                root.name = "";
                root.path = "/";
                root.parentId = "";
                root.createTime = root.modifyTime = mServer.users.now();
                s.nodes.put(root.id, root);
                return s;
            });
            return call.run(r, space);
        }
    }

    private static String normalize(String path) {
        String p = path == null ? "" : path.trim();
        while (p.length() > 1 && p.endsWith("/")) {
            p = p.substring(0, p.length() - 1);
        }
        return p.isEmpty() ? "/" : p.startsWith("/") ? p : "/" + p;
    }

    private static Node byPath(Space space, String path) {
        String p = normalize(path);
        for (Node n : space.nodes.values()) {
            if (n.path.equals(p)) {
                return n;
            }
        }
        return null;
    }

    private static String join(String parent, String name) {
        return "/".equals(parent) ? "/" + name : parent + "/" + name;
    }

    private static Map<String, Object> json(Node n) {
        return Json.obj("id", n.id, "name", n.name, "path", n.path, "size", n.size, "type", n.file ? "file" : "directory",
                "sha1", n.sha1, "create_time", n.createTime * 1000L, "modify_time", n.modifyTime * 1000L, "parent_id", n.parentId);
    }

    private Node add(Space space, Node parent, String name, boolean file) {
        Node n = new Node();
        n.id = String.valueOf(mNextId++);
        n.name = name;
        n.path = join(parent.path, name);
        n.parentId = parent.id;
        n.file = file;
        n.createTime = n.modifyTime = mServer.users.now();
        space.nodes.put(n.id, n);
        return n;
    }

    private Map<String, Object> info(Request r, Space space) {
        Node n = byPath(space, r.param("path", ""));
        return n == null ? reply(NO_SUCH_ITEM, "no such item", Json.obj()) : ok(Json.obj("item", json(n)));
    }

    /**
     * Makes a directory and any missing parent; an existing directory is answered as it is.
     */
    private Map<String, Object> createDir(Request r, Space space) {
        String path = normalize(r.param("path", ""));
        Node node = space.nodes.get("0");
        for (String part : path.split("/")) {
            if (part.isEmpty()) {
                continue;
            }
            Node child = byPath(space, join(node.path, part));
            if (child == null) {
                child = add(space, node, part, false);
            } else if (child.file) {
                return reply(BAD_REQUEST, "a file has that name", Json.obj());
            }
            node = child;
        }
        return ok(Json.obj("item", json(node)));
    }

    private Node parent(Request r, Space space) {
        String id = r.param("parent_id", "");
        Node parent = id.isEmpty() ? null : space.nodes.get(id);
        if (parent == null) {
            parent = byPath(space, r.param("parent_path", ""));
        }
        return parent != null && !parent.file ? parent : null;
    }

    private static boolean stored(Space space, String sha1) {
        for (Node n : space.nodes.values()) {
            if (n.file && n.sha1.equals(sha1)) {
                return true;
            }
        }
        return false;
    }

    private Node putFile(Space space, Node parent, String name, String sha1, long size) {
        Node existing = byPath(space, join(parent.path, name));
        Node n = existing != null && existing.file ? existing : add(space, parent, name, true);
        n.sha1 = sha1;
        n.size = size;
        n.modifyTime = mServer.users.now();
        return n;
    }

    /**
     * Asks to create a file: stored already (same sha1 in the account) = created now; else an
     * upload id and the block store's upload data.
     */
    @SuppressWarnings("unchecked")
    private Map<String, Object> createFile(Request r, Space space) {
        Node parent = parent(r, space);
        String name = r.param("name", "");
        String sha1 = r.param("sha1", "");
        if (parent == null) {
            return reply(NO_SUCH_ITEM, "no such directory", Json.obj());
        }
        if (name.isEmpty() || name.contains("/") || sha1.isEmpty()) {
            return reply(BAD_REQUEST, "name and sha1 are needed", Json.obj());
        }
        List<Object> blocks = new ArrayList<>();
        try {
            Object infos = ((Map<String, Object>) ((Map<String, Object>) Json.parse(r.param("block_infos", "{}")))
                    .getOrDefault("kss", Json.obj())).get("block_infos");
            if (infos instanceof List) {
                blocks = (List<Object>) infos;
            }
        } catch (RuntimeException e) {
            return reply(BAD_REQUEST, "bad block_infos", Json.obj());
        }
        long size = 0;
        for (Object b : blocks) {
            if (b instanceof Map && ((Map<String, Object>) b).get("size") instanceof Number) {
                size += ((Number) ((Map<String, Object>) b).get("size")).longValue();
            }
        }
        if (stored(space, sha1)) {
            return ok(Json.obj("uploaded", true, "item", json(putFile(space, parent, name, sha1, size))));
        }
        Upload upload = new Upload();
        upload.parentId = parent.id;
        upload.name = name;
        upload.sha1 = sha1;
        upload.size = size;
        upload.blocks = blocks.size();
        String uploadId = "upload" + (mNextId++);
        space.uploads.put(uploadId, upload);
        return ok(Json.obj("uploaded", false, "upload", Json.obj("upload_id", uploadId,
                "kss", Json.obj("sha1", sha1, "block_infos", blocks))));
    }

    /**
     * Ends an upload: the block store's commit must name the file's sha1 and every block.
     */
    @SuppressWarnings("unchecked")
    private Map<String, Object> commit(Request r, Space space) {
        Upload upload = space.uploads.get(r.param("upload_id", ""));
        if (upload == null) {
            return reply(NO_SUCH_ITEM, "no such upload", Json.obj());
        }
        Map<String, Object> kss;
        try {
            kss = (Map<String, Object>) ((Map<String, Object>) Json.parse(r.param("commit", "{}"))).get("kss");
        } catch (RuntimeException e) {
            kss = null;
        }
        if (kss == null || !upload.sha1.equals(String.valueOf(kss.get("file_meta")))
                || !(kss.get("commit_metas") instanceof List) || ((List<Object>) kss.get("commit_metas")).size() != upload.blocks) {
            return reply(BAD_REQUEST, "the commit does not match the upload", Json.obj());
        }
        Node parent = space.nodes.get(upload.parentId);
        if (parent == null) {
            return reply(NO_SUCH_ITEM, "the directory is gone", Json.obj());
        }
        space.uploads.remove(r.param("upload_id", ""));
        return ok(Json.obj("item", json(putFile(space, parent, upload.name, upload.sha1, upload.size))));
    }

    private Map<String, Object> download(Request r, Space space) {
        Node n = space.nodes.get(r.param("id", ""));
        if (n == null || !n.file) {
            return reply(NO_SUCH_ITEM, "no such file", Json.obj());
        }
        return ok(Json.obj("download", Json.obj("kss", Json.obj("sha1", n.sha1, "size", n.size))));
    }

    private Map<String, Object> list(Request r, Space space) {
        String id = r.param("id", "");
        Node dir = id.isEmpty() ? null : space.nodes.get(id);
        if (dir == null) {
            dir = byPath(space, r.param("path", ""));
        }
        if (dir == null || dir.file) {
            return reply(NO_SUCH_ITEM, "no such directory", Json.obj());
        }
        List<Node> children = new ArrayList<>();
        for (Node n : space.nodes.values()) {
            if (dir.id.equals(n.parentId)) {
                children.add(n);
            }
        }
        children.sort((a, b) -> a.name.compareTo(b.name));
        List<Object> items = new ArrayList<>();
        for (Node n : StoreApi.page(children, r.intParam("offset", 0), r.intParam("limit", 0))) {
            items.add(json(n));
        }
        return ok(Json.obj("items", items, "total", children.size()));
    }

    private Map<String, Object> quota(Request r, Space space) {
        long used = 0;
        for (Node n : space.nodes.values()) {
            used += n.file ? n.size : 0;
        }
        return ok(Json.obj("quota", Json.obj("total", QUOTA_BYTES, "available", QUOTA_BYTES - used, "ns_used", used)));
    }

    /**
     * Deletes items (a directory with everything under it).
     */
    private Map<String, Object> delete(Request r, Space space) {
        Object ids;
        try {
            ids = Json.parse(r.param("ids", "[]"));
        } catch (RuntimeException e) {
            return reply(BAD_REQUEST, "bad ids", Json.obj());
        }
        if (!(ids instanceof List)) {
            return reply(BAD_REQUEST, "bad ids", Json.obj());
        }
        int removed = 0;
        for (Object id : (List<?>) ids) {
            Node n = space.nodes.get(String.valueOf(id));
            if (n == null || "0".equals(n.id)) {
                continue;
            }
            String prefix = n.path + "/";
            space.nodes.values().removeIf(x -> x == n || x.path.startsWith(prefix));
            removed++;
        }
        return removed == 0 ? reply(NO_SUCH_ITEM, "no such item", Json.obj()) : ok(Json.obj("deleted", removed));
    }
}
