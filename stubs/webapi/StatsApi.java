// Stand-in for the app's web API server: the statistics and crash records the app uploads, and the ad servers (the
// reading pages' shopping ad, the page and shelf ad slots), which have no ad to offer.
package webapi;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps each upload of daily statistics ("stats") and crash records ("crash") as the app posts it. The ad answers are
 * empty (the shopping ad list, and the ad slot servers' "code 0, no adInfos"); each ad request's path is kept.
 */
public final class StatsApi {
    private static final Map<WebApiServer, StatsApi> sApis = new ConcurrentHashMap<>();

    /** The uploads kept, in the order they came. */
    public final List<String> dailyStats = new CopyOnWriteArrayList<>();
    public final List<String> crashes = new CopyOnWriteArrayList<>();
    public final List<String> adAsks = new CopyOnWriteArrayList<>();

    private StatsApi() {
    }

    static void install(WebApiServer server) {
        StatsApi api = new StatsApi();
        sApis.put(server, api);
        server.route("/hs/stats/daily", r -> keep(r, "stats", api.dailyStats));
        server.route("/hs/stats/crash", r -> keep(r, "crash", api.crashes));
        server.route("/hs/ad/shenghuo", r -> api.noAd(r, StoreApi.ok("data", Json.arr())));
        server.route("/u/api", r -> api.noAd(r, Json.obj("code", 0, "adInfos", Json.arr())));
        server.route("/post/v3", r -> api.noAd(r, Json.obj("code", 0, "adInfos", Json.arr())));
    }

    /** The statistics kept by a running server. */
    public static StatsApi of(WebApiServer server) {
        return sApis.get(server);
    }

    private Object noAd(Request r, Object answer) {
        adAsks.add(r.path);
        return answer;
    }

    private static Object keep(Request r, String field, List<String> into) {
        String records = r.param(field, "");
        if (!"POST".equals(r.method) || records.isEmpty()) {
            return WebApiServer.json(400, StoreApi.error(1, "no " + field));
        }
        into.add(records);
        return StoreApi.ok();
    }
}
