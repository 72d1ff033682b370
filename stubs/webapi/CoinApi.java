// Stand-in for the app's web API server: book coins (recharge list, bill, award coins, vouchers), WeChat recharge trades (never paid) and prepurchase.
package webapi;

import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Coin endpoints. This stand-in takes no payment: a recharge makes a trade whose state stays
 * NOTPAY until it closes, and every payment step answers unpaid. Award coins come from rewards
 * and vouchers; they are shown, and pay for nothing here.
 */
public final class CoinApi {
    static final int NO_SUCH_ITEM = 1004;
    static final int BAD_RECHARGE = 1011;
    static final int VOUCHER_INVALID = 50001;
    static final int VOUCHER_USED = 50002;
    /**
     * The recharge choices: code, fee (cents, 1 coin each) and bonus award coins.
     */
    static final Object[][] RECHARGE = {
            {"bc_600", 600, 0},
            {"bc_3000", 3000, 300},
            {"bc_5000", 5000, 800},
            {"bc_10000", 10000, 2000},
    };
    static final int[] VOUCHER_VALUES = {100, 200};
    static final int VOUCHER_DAYS = 90;

    private final WebApiServer mServer;
    private final UserState mUsers;

    private CoinApi(WebApiServer server) {
        mServer = server;
        mUsers = server.users;
        for (int value : VOUCHER_VALUES) {
            String code = mUsers.issueVoucher(value);
            System.out.println("webapi: voucher code " + code + " worth " + value + " award coins");
        }
        System.out.flush();
    }

    static void install(WebApiServer server) {
        CoinApi api = new CoinApi(server);
        server.route("/store/v0/payment/bc/recharge_list", api::rechargeList);
        server.route("/store/v0/payment/bc/list", api::bill);
        server.route("/store/v0/payment/bc/recharge", api::recharge);
        server.route("/store/v0/payment/wxpay_order_query", api::orderQuery);
        server.route("/store/v0/payment/wxpay_return", api::payReturn);
        server.route("/store/v0/award/coin/list", api::awardList);
        server.route("/store/v0/voucher/consume", api::voucher);
        server.route("/store/v0/payment/trans/prepurchase", api::prepurchase);
        server.route("/store/v0/payment/trans/pay", api::pay);
        server.route("/pay/qr/", api::qrPage);
    }

    private static Object[] recharge(String code) {
        for (Object[] row : RECHARGE) {
            if (row[0].equals(code)) {
                return row;
            }
        }
        return null;
    }

    private Object rechargeList(Request r) {
        List<Object> data = new ArrayList<>();
        for (Object[] row : RECHARGE) {
            data.add(Json.obj("code", row[0], "fee", row[1], "reward", row[2]));
        }
        return StoreApi.ok("data", data, "sandbox", r.param("sandbox", "0"));
    }

    /**
     * The coin account's records, newest first, older than t (seconds; 0 = from the newest).
     */
    private Object bill(Request r) {
        if (!r.signedIn()) {
            return StoreApi.error(CommentApi.NOT_SIGNED_IN, "not signed in");
        }
        long t = 0;
        try {
            t = Long.parseLong(r.param("t", "0").trim());
        } catch (NumberFormatException ignored) {
            // from the newest
        }
        int count = Math.max(1, r.intParam("count", 20));
        List<UserState.CoinRecord> records;
        UserState.Owner o = mUsers.owner(r.user());
        synchronized (mUsers) {
            records = new ArrayList<>(o.coinRecords);
        }
        List<Object> data = new ArrayList<>();
        DateTimeFormatter day = DateTimeFormatter.ofPattern("yyyy-MM-dd").withZone(UserState.ZONE);
        boolean more = false;
        for (int i = records.size() - 1; i >= 0; i--) {
            UserState.CoinRecord c = records.get(i);
            if (t > 0 && c.timestamp >= t) {
                continue;
            }
            if (data.size() == count) {
                more = true;
                break;
            }
            // title: what the coins came from; desc: when these award coins expire.
            data.add(Json.obj("type", c.type, "timestamp", c.timestamp, "diff", c.coin + c.award, "desc", day.format(Instant.ofEpochSecond(c.expire)) + " 过期",
                    "coin_left", c.coinLeft, "award_left", c.awardLeft, "trans_id", c.transId, "coin", c.coin,
                    "award", c.award, "value", c.coin + c.award, "title", c.desc, "id", String.valueOf(c.transId),
                    "chapters", ""));
        }
        return StoreApi.ok("data", data, "more", more ? 1 : 0);
    }

    /**
     * Makes a WeChat QR recharge trade for a listed choice, or for what the balance lacks of an order
     * (code CHARGE with the order's trans_id); it is never paid.
     */
    private Object recharge(Request r) {
        if (!r.signedIn()) {
            return StoreApi.error(CommentApi.NOT_SIGNED_IN, "not signed in");
        }
        Object[] row = recharge(r.param("code", ""));
        State.Order order = mServer.state.order(r.param("trans_id", ""));
        if ("CHARGE".equals(r.param("code", "")) && order != null && order.user.equals(r.user())) {
            row = new Object[]{"CHARGE", order.price - mUsers.awardBalance(r.user()), 0}; // the rest of an order (mixed payment)
        }
        if (row == null || !"WXPAY_QRCODE".equals(r.param("payment_name", ""))) {
            return StoreApi.error(BAD_RECHARGE, "no such recharge");
        }
        int fee = (Integer) row[1];
        if (r.intParam("balance", -1) != fee) {
            return StoreApi.error(BAD_RECHARGE, "amount does not match");
        }
        UserState.Trade trade = mUsers.newTrade(r.user(), fee, fee);
        return StoreApi.ok("price", fee, "trans_id", trade.transId, "payment_envelope", Json.obj(
                "timestamp", trade.created, "out_trade_no", trade.outTradeNo, "duration", trade.duration,
                "code_url", r.root + "/pay/qr/" + trade.outTradeNo));
    }

    private static String tradeState(UserState.Trade trade, long now) {
        return now >= trade.created + trade.duration ? "CLOSED" : "NOTPAY";
    }

    private Object orderQuery(Request r) {
        UserState.Trade trade = mUsers.trade(r.param("out_trade_no", ""));
        if (trade == null || !trade.owner.equals(r.owner())) {
            return StoreApi.error(NO_SUCH_ITEM, "no such trade");
        }
        String state = tradeState(trade, mUsers.now());
        return StoreApi.ok("data", Json.obj("trade_state", state, "trade_state_desc", "CLOSED".equals(state) ? "已关闭" : "未支付",
                "out_trade_no", trade.outTradeNo));
    }

    /**
     * The app's "I have paid" check: the trade is not paid.
     */
    private Object payReturn(Request r) {
        Map<String, Object> query = Json.obj();
        try {
            Object json = Json.parse(r.param("query", "{}"));
            if (json instanceof Map) {
                @SuppressWarnings("unchecked")
                Map<String, Object> map = (Map<String, Object>) json;
                query = map;
            }
        } catch (RuntimeException ignored) {
            // no query
        }
        UserState.Trade trade = mUsers.trade(String.valueOf(query.getOrDefault("out_trade_no", "")));
        if (trade == null || !trade.owner.equals(r.owner())) {
            return StoreApi.error(NO_SUCH_ITEM, "no such trade");
        }
        return StoreApi.error(OrderApi.UNPAID, "订单未支付");
    }

    private Object qrPage(Request r) {
        UserState.Trade trade = mUsers.trade(r.tail("/pay/qr/"));
        if (trade == null) {
            return WebApiServer.json(404, StoreApi.error(404, "no such trade"));
        }
        return new WebApiServer.Reply(200, "text/plain; charset=utf-8",
                ("trade " + trade.outTradeNo + ": " + trade.fee + " fen, " + tradeState(trade, mUsers.now()))
                        .getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }

    private Object awardList(Request r) {
        if (!r.signedIn()) {
            return StoreApi.error(CommentApi.NOT_SIGNED_IN, "not signed in");
        }
        long now = mUsers.now();
        List<Object> awards = new ArrayList<>();
        UserState.Owner o = mUsers.owner(r.user());
        DateTimeFormatter format = DateTimeFormatter.ofPattern("yyyy-MM-dd").withZone(UserState.ZONE);
        synchronized (mUsers) {
            for (UserState.Award a : o.awards) {
                if (a.expire > now) {
                    awards.add(Json.obj("coin", a.coin, "expire", format.format(Instant.ofEpochSecond(a.expire)),
                            "delay", 0, "countdown", (int) ((a.expire - now) / (24L * 3600L))));
                }
            }
        }
        // balance is the book coins (the app shows it as such; none are held here, as
        // /store/v0/payment/balance says); the award coins are the awards listed.
        return StoreApi.ok("data", Json.obj("balance", 0, "award", awards));
    }

    private Object voucher(Request r) {
        if (!r.signedIn()) {
            return StoreApi.error(CommentApi.NOT_SIGNED_IN, "not signed in");
        }
        int value = mUsers.useVoucher(r.param("code", "").trim().toUpperCase());
        if (value == -1) {
            return StoreApi.error(VOUCHER_INVALID, "兑换码无效");
        }
        if (value == -2) {
            return StoreApi.error(VOUCHER_USED, "兑换码已被使用");
        }
        mUsers.addAward(r.user(), value, VOUCHER_DAYS, "兑换码");
        Map<String, Object> reply = StoreApi.ok();
        reply.put("award_value", value);
        return reply;
    }

    /**
     * What an order of a book, or of chapters of a serial, would cost, and how to pay it (20020 when
     * it costs more than the user holds). Nothing is owned here, so "paid" is empty.
     */
    private Object prepurchase(Request r) {
        if (!r.signedIn()) {
            return StoreApi.error(CommentApi.NOT_SIGNED_IN, "not signed in");
        }
        String id = r.param("book_id", r.param("fiction_id", r.param("comic_id", "")));
        Catalog.Item item = mServer.catalog.item(id);
        if (item == null) {
            return StoreApi.error(NO_SUCH_ITEM, "book not found");
        }
        int cost = 0;
        List<String> chapters = new ArrayList<>();
        if (item.kind == Catalog.Kind.BOOK) {
            cost = item.newPrice;
        } else {
            boolean entire = "1".equals(r.param("entire", "0"));
            List<String> wanted = java.util.Arrays.asList(r.param("chapter_id", "").split(","));
            for (Catalog.Chapter c : item.chapters) {
                if (c.price > 0 && (entire || wanted.contains(c.id))) {
                    cost += c.price;
                    chapters.add(c.id);
                }
            }
            if (chapters.isEmpty()) {
                return StoreApi.error(NO_SUCH_ITEM, "no chapter to buy");
            }
        }
        int award = mUsers.awardBalance(r.user());
        String params = Json.write(Json.obj("object_id", item.id, "chapter_id", String.join(",", chapters),
                "cost", String.valueOf(cost)));
        // The app's balance is total - award (the book coins, none held here); 20020: too little for the cost.
        Map<String, Object> reply = cost > award ? StoreApi.error(20020, "余额不足") : StoreApi.ok();
        reply.put("paid", Json.arr());
        reply.put("data", Json.arr(Json.obj("total", award, "award", award, "cost", cost, "consume_type", "BC",
                "get_trans_id", Json.obj("url", "/store/v0/payment/trans/pay", "params", params))));
        return reply;
    }

    /**
     * The payment step prepurchase points to: it makes an order, which stays unpaid.
     */
    private Object pay(Request r) {
        if (!r.signedIn()) {
            return StoreApi.error(CommentApi.NOT_SIGNED_IN, "not signed in");
        }
        Catalog.Item item = mServer.catalog.item(r.param("object_id", ""));
        if (item == null) {
            return StoreApi.error(NO_SUCH_ITEM, "book not found");
        }
        String chapterIds = r.param("chapter_id", "");
        int cost = 0;
        if (item.kind == Catalog.Kind.BOOK) {
            cost = item.newPrice;
        } else {
            List<String> wanted = java.util.Arrays.asList(chapterIds.split(","));
            for (Catalog.Chapter c : item.chapters) {
                if (wanted.contains(c.id)) {
                    cost += c.price;
                }
            }
        }
        State.Order order = mServer.state.addOrder(r.user(), item.id, chapterIds, cost);
        Map<String, Object> reply = StoreApi.error(OrderApi.UNPAID, "订单未支付");
        reply.put("trans_id", order.id);
        return reply;
    }
}
