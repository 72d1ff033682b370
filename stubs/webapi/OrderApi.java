// Stand-in for the app's web API server: pay pages, orders (always unpaid), purchases, certificates, coupons, balances and VIP state.
package webapi;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Order endpoints. This stand-in takes no payment: every order it creates stays unpaid, so the
 * user owns nothing bought, holds no balance, no coupon and no VIP, and it issues no reading
 * certificate (no DRM key). Free chapters are served as they are.
 */
public final class OrderApi {
    static final int UNPAID = 1010;
    static final int NO_CERTIFICATE = 1005;

    private final WebApiServer mServer;
    private final State mState;

    private OrderApi(WebApiServer server) {
        mServer = server;
        mState = server.state;
    }

    static void install(WebApiServer server) {
        OrderApi api = new OrderApi(server);
        server.route("/store/v0/payment/ui", api::payUi);
        server.route("/store/v0/order/fiction/auto_pay", r -> api.chapterOrder(r, "fiction"));
        server.route("/store/v0/order/audio/auto_pay", r -> api.chapterOrder(r, "audio"));
        server.route("/store/v0/order/redeem/create", api::redeemOrder);
        server.route("/store/v0/order/redeem/message", api::needUser);
        server.route("/store/v0/order/redeem/list", r -> api.emptyList(r));
        server.route("/store/v0/order/redeem/benefit", r -> StoreApi.error(1004, "no gift for this book"));
        server.route("/store/v0/order/certificate", r -> StoreApi.error(NO_CERTIFICATE, "no certificate: the book is not purchased"));
        server.route("/store/v0/order/time_certificate", r -> StoreApi.error(NO_CERTIFICATE, "no certificate: no VIP or limited-free right"));
        server.route("/store/v0/order/fiction/links", api::chapterLinks);
        server.route("/store/v0/order/book/list", api::bookOrders);
        server.route("/store/v0/order/fiction/list", r -> api.emptyList(r));
        server.route("/store/v0/order/fiction/info", r -> StoreApi.error(1004, "the serial is not purchased"));
        server.route("/store/v0/order/book/hide", api::needUser);
        server.route("/store/v0/order/book/show", api::needUser);
        server.route("/store/v0/order/fiction/hide", api::needUser);
        server.route("/store/v0/order/fiction/show", api::needUser);
        server.route("/store/v0/order/list", api::orderList);
        server.route("/store/v0/coupon/latest", r -> StoreApi.ok());
        server.route("/store/v0/coupon/valid", r -> StoreApi.ok());
        server.route("/store/v0/coupon/claim_list", r -> StoreApi.ok());
        server.route("/store/v0/coupon/count", r -> StoreApi.ok("count", 0));
        server.route("/store/v0/user/assets", r -> StoreApi.ok("count", 0));
        server.route("/store/v0/user/events", r -> StoreApi.ok("items", Json.arr()));
        server.route("/store/v0/payment/balance", r -> StoreApi.ok("book_coin", 0,
                "award_coin", r.signedIn() ? server.users.awardBalance(r.user()) : 0, "can_recharge", true));
        server.route("/store/v0/payment/recharge_state", r -> StoreApi.ok("data", false));
        server.route("/store/v0/vip/user/info", api::vipInfo);
        server.route("/store/v0/vip/user/limited_free", r -> StoreApi.ok("data", Json.obj()));
        server.route("/store/v0/bookshelf/header", r -> StoreApi.ok("url", r.root + "/files/banner/shelf_header.png"));
    }

    private Object needUser(Request r) {
        return r.signedIn() ? StoreApi.ok() : StoreApi.error(CommentApi.NOT_SIGNED_IN, "not signed in");
    }

    private Object emptyList(Request r) {
        return StoreApi.ok("items", Json.arr(), "more", false, "total", 0);
    }

    /**
     * The pay page of a book or a chapter: its price and the button that opens the payment page.
     */
    private Object payUi(Request r) {
        Catalog.Item item = mServer.catalog.item(r.param("book_id", ""));
        if (item == null) {
            return StoreApi.error(1004, "book not found");
        }
        int price = r.intParam("price", item.newPrice);
        String chapterId = r.param("chapter_id", "");
        String title = item.title;
        if (!chapterId.isEmpty()) {
            for (Catalog.Chapter c : item.chapters) {
                if (c.id.equals(chapterId)) {
                    price = c.price;
                    title = item.title + " · " + c.title;
                }
            }
        }
        String click = r.root + "/hs/purchase?book_id=" + item.id + (chapterId.isEmpty() ? "" : "&chapter_id=" + chapterId);
        return StoreApi.ok("price", price, "ui", Json.arr(
                Json.obj("type", "text", "msg", title),
                Json.obj("type", "text", "msg", String.format("%.2f 元", price / 100.0)),
                Json.obj("type", "button", "msg", "购买", "click", click)));
    }

    private Map<String, Object> orderJson(State.Order order) {
        return Json.obj("order_id", order.id, "book_id", order.bookId, "status", order.status, "price", order.price,
                "chapters", order.chapters, "create_time", order.createTime);
    }

    /**
     * Pays a chapter from the balance: the order is made, and stays unpaid (the balance is empty).
     */
    private Object chapterOrder(Request r, String kind) {
        if (!r.signedIn()) {
            return StoreApi.error(CommentApi.NOT_SIGNED_IN, "not signed in");
        }
        Catalog.Item item = mServer.catalog.item(r.param("book_id", ""));
        if (item == null) {
            return StoreApi.error(1004, "book not found");
        }
        String chapterId = r.param("chapter_id", "");
        int price = -1;
        for (Catalog.Chapter c : item.chapters) {
            if (c.id.equals(chapterId)) {
                price = c.price;
            }
        }
        if (price < 0) {
            return StoreApi.error(1004, "chapter not found");
        }
        State.Order order = mState.addOrder(r.user(), item.id, chapterId, price);
        Map<String, Object> reply = StoreApi.error(UNPAID, "余额不足，订单未支付");
        reply.put("order", orderJson(order));
        return reply;
    }

    private Object redeemOrder(Request r) {
        if (!r.signedIn()) {
            return StoreApi.error(CommentApi.NOT_SIGNED_IN, "not signed in");
        }
        Catalog.Item item = mServer.catalog.item(r.param("book_id", ""));
        if (item == null) {
            return StoreApi.error(1004, "book not found");
        }
        State.Order order = mState.addOrder(r.user(), item.id, "", item.newPrice);
        Map<String, Object> reply = StoreApi.error(UNPAID, "支付未完成");
        reply.put("order", orderJson(order));
        return reply;
    }

    /**
     * The user's bought books since a time (seconds): whole-book orders that a test's own call marked paid, since
     * nothing here pays one.
     */
    private Object bookOrders(Request r) {
        if (!r.signedIn()) {
            return StoreApi.error(CommentApi.NOT_SIGNED_IN, "not signed in");
        }
        long since = Long.parseLong(r.param("since", "0").isEmpty() ? "0" : r.param("since", "0"));
        List<Object> items = new ArrayList<>();
        for (State.Order order : mState.orders(r.user())) {
            Catalog.Item item = mServer.catalog.item(order.bookId);
            if (item != null && "paid".equals(order.status) && order.chapters.isEmpty() && order.createTime >= since) {
                Map<String, Object> json = Views.brief(r, mServer.catalog, item);
                json.put("order_id", order.id);
                json.put("purchase_time", order.createTime);
                items.add(json);
            }
        }
        return StoreApi.ok("items", items, "more", false, "total", items.size());
    }

    private Object orderList(Request r) {
        List<Object> items = new ArrayList<>();
        for (State.Order order : mState.orders(r.user())) {
            items.add(orderJson(order));
        }
        return StoreApi.ok("items", items);
    }

    /**
     * Links of the requested chapters that are free; a paid chapter gets no link.
     */
    private Object chapterLinks(Request r) {
        Catalog.Item item = mServer.catalog.item(r.param("book_id", ""));
        if (item == null) {
            return StoreApi.error(1004, "book not found");
        }
        Map<String, Object> items = new LinkedHashMap<>();
        for (String id : r.param("chapter_ids", "").split(",")) {
            for (Catalog.Chapter c : item.chapters) {
                if (c.id.equals(id)) {
                    if (c.price <= 0) {
                        byte[] text = Views.chapterFile(r, item, c);
                        items.put(id, Json.obj("url", Views.chapterUrl(r, item, c), "sha1", Views.sha1(text), "size", text.length));
                    }
                }
            }
        }
        // A paid chapter is left out; a query for paid chapters alone is refused as not purchased.
        return items.isEmpty() ? StoreApi.error(90001, "not purchased") : StoreApi.ok("items", items);
    }

    private Object vipInfo(Request r) {
        return StoreApi.ok("data", Json.arr(Json.obj("user_id", r.user(), "is_vip", false, "expire_time", 0)));
    }
}
