// Stand-in for the app's web API server: reward tasks (weekly sign-in and reading time), the 7-day check-in, and reading statistics.
package webapi;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Reward endpoints, computed from the reading time the app uploads (/sync/readstat/upload) and
 * the claims and check-ins kept per user. Rewards are award coins (they expire; they buy nothing
 * here, as every order stays unpaid).
 */
public final class RewardApi {
    static final int NOT_CLAIMABLE = 3001;
    static final int ALREADY_SIGNED = 3002;
    static final int NO_LOTTERY = 3003;
    static final int UNKNOWN_ACTIVITY = 3004;
    static final int AWARD_DAYS = 30;

    /**
     * The activity and task ids the app names (RewardHttpConfig): public and private server.
     */
    static final Set<String> SIGN_IN_ACTIVITIES = set("1100", "1189");
    static final Set<String> READ_ACTIVITIES = set("1099", "1188");
    static final Set<String> SIGN_IN_TASKS = set("1750", "1131");
    static final Set<String> READ_TASKS = set("1741", "1132");
    /**
     * Reading stairs: seconds read this week and the coins each gives.
     */
    static final int[] READ_STAIR_SECONDS = {1800, 3600, 7200, 18000};
    static final int[] READ_STAIR_COINS = {10, 20, 30, 50};

    static final int ALREADY_CLAIMED = 150004;
    static final int NEWBIE_COINS = 50;
    /**
     * Today's reading tasks: seconds read today (as /task/v2/user/read_time counts them), their
     * names and coins.
     */
    static final int[] DAILY_READ_SECONDS = {600, 1800};
    static final String[] DAILY_READ_NAMES = {"每日阅读10分钟", "每日阅读30分钟"};
    static final int[] DAILY_READ_COINS = {5, 10};

    private final WebApiServer mServer;
    private final UserState mUsers;
    private final java.util.Map<String, Integer> mDailyRead = new java.util.HashMap<>();
    private final Set<String> mNewbieClaimed = new HashSet<>();
    private final java.util.Map<String, Long> mLogins = new java.util.HashMap<>();

    private RewardApi(WebApiServer server) {
        mServer = server;
        mUsers = server.users;
    }

    static void install(WebApiServer server) {
        RewardApi api = new RewardApi(server);
        server.route("/growth/user/task/list", api::taskList);
        server.route("/growth/user/task/claim", api::taskClaim);
        server.route("/sync/readstat/weekly_read", api::weeklyRead);
        server.route("/checkin/status", r -> api.checkin(r, false, false));
        server.route("/checkin/sign_in", r -> api.checkin(r, true, "1".equals(r.param("lottery", "0"))));
        server.route("/checkin/lottery", r -> api.checkin(r, false, true));
        server.route("/readstat/statistics", api::statistics);
        server.route("/task/v2/user/read_time", api::readTask);
        server.route("/task/v2/user/get", api::taskInfo);
        server.route("/task/v2/user/finish", api::taskFinish);
        server.route("/task/v2/user/invitation/callback/login", api::loginReport);
        server.route("/task/v2/user/claim/new_user", api::newbie);
    }

    private static Set<String> set(String... values) {
        return new HashSet<>(java.util.Arrays.asList(values));
    }

    private static int dayOfWeek(long now) {
        return (int) ((now - UserState.weekStart(now)) / (24L * 3600L)) + 1;
    }

    private static int signInCoins(int day) {
        return day == 7 ? 20 : 5;
    }

    private static String claimKey(String task, long week, String stair) {
        return task + ":" + week + ":" + stair;
    }

    /**
     * The week's sign-in stairs (Monday to Sunday, ids "1".."7"): past days were claimed or
     * missed, today can be claimed, later days wait.
     */
    private List<Object> signInStairs(String user, String task) {
        long now = mUsers.now();
        long week = UserState.weekStart(now);
        int today = dayOfWeek(now);
        UserState.Owner o = mUsers.owner(user);
        List<Object> stairs = new ArrayList<>();
        for (int day = 1; day <= 7; day++) {
            boolean claimed;
            synchronized (mUsers) {
                claimed = o.claimedStairs.contains(claimKey(task, week, String.valueOf(day)));
            }
            int status = claimed ? 4 : day < today ? 6 : day == today ? 3 : 5;
            stairs.add(Json.obj("stair_id", String.valueOf(day), "button_status", status,
                    "rewards", Json.arr(Json.obj("type", 1, "value", signInCoins(day)))));
        }
        return stairs;
    }

    /**
     * The reading stairs (ids "r1".."r4"): reached ones can be claimed once a week.
     */
    private List<Object> readStairs(String user, String task) {
        long now = mUsers.now();
        long week = UserState.weekStart(now);
        long read = mUsers.readSeconds(user, week);
        UserState.Owner o = mUsers.owner(user);
        List<Object> stairs = new ArrayList<>();
        boolean progressShown = false;
        for (int i = 0; i < READ_STAIR_SECONDS.length; i++) {
            String id = "r" + (i + 1);
            boolean claimed;
            synchronized (mUsers) {
                claimed = o.claimedStairs.contains(claimKey(task, week, id));
            }
            int status;
            if (claimed) {
                status = 4;
            } else if (read >= READ_STAIR_SECONDS[i]) {
                status = 3;
            } else if (!progressShown) {
                status = 2;
                progressShown = true;
            } else {
                status = 1;
            }
            stairs.add(Json.obj("stair_id", id, "button_status", status, "need_seconds", READ_STAIR_SECONDS[i],
                    "rewards", Json.arr(Json.obj("type", 1, "value", READ_STAIR_COINS[i]))));
        }
        return stairs;
    }

    private Object taskList(Request r) {
        if (!r.signedIn()) {
            return StoreApi.error(CommentApi.NOT_SIGNED_IN, "not signed in");
        }
        String activity = r.param("activity_id", "");
        if (SIGN_IN_ACTIVITIES.contains(activity)) {
            String task = activity.equals("1100") ? "1750" : "1131";
            return StoreApi.ok("data", Json.arr(Json.obj("activity_id", activity, "task_id", task,
                    "stairs", signInStairs(r.user(), task))));
        }
        if (READ_ACTIVITIES.contains(activity)) {
            String task = activity.equals("1099") ? "1741" : "1132";
            return StoreApi.ok("data", Json.arr(Json.obj("activity_id", activity, "task_id", task,
                    "stairs", readStairs(r.user(), task))));
        }
        return StoreApi.error(UNKNOWN_ACTIVITY, "no such activity");
    }

    /**
     * Claims stairs of a task: each must be claimable now (status 3); all or none are claimed.
     */
    @SuppressWarnings("unchecked")
    private Object taskClaim(Request r) {
        if (!r.signedIn()) {
            return StoreApi.error(CommentApi.NOT_SIGNED_IN, "not signed in");
        }
        String task = r.param("task_id", "");
        List<Object> stairs;
        if (SIGN_IN_TASKS.contains(task)) {
            stairs = signInStairs(r.user(), task);
        } else if (READ_TASKS.contains(task)) {
            stairs = readStairs(r.user(), task);
        } else {
            return StoreApi.error(UNKNOWN_ACTIVITY, "no such task");
        }
        Set<String> wanted = new LinkedHashSet<>();
        for (String id : r.param("stair_id", "").split(",")) {
            if (!id.trim().isEmpty()) {
                wanted.add(id.trim());
            }
        }
        if (wanted.isEmpty()) {
            return StoreApi.error(NOT_CLAIMABLE, "no stair");
        }
        int coins = 0;
        for (String id : wanted) {
            Map<String, Object> stair = null;
            for (Object s : stairs) {
                if (id.equals(((Map<String, Object>) s).get("stair_id"))) {
                    stair = (Map<String, Object>) s;
                }
            }
            if (stair == null || ((Number) stair.get("button_status")).intValue() != 3) {
                return StoreApi.error(NOT_CLAIMABLE, "stair " + id + " cannot be claimed");
            }
            Map<String, Object> reward = (Map<String, Object>) ((List<Object>) stair.get("rewards")).get(0);
            coins += ((Number) reward.get("value")).intValue();
        }
        long week = UserState.weekStart(mUsers.now());
        UserState.Owner o = mUsers.owner(r.user());
        synchronized (mUsers) {
            for (String id : wanted) {
                o.claimedStairs.add(claimKey(task, week, id));
            }
        }
        mUsers.addAward(r.user(), coins, AWARD_DAYS, "任务奖励");
        return StoreApi.ok("data", Json.obj("award", coins));
    }

    private Object weeklyRead(Request r) {
        if (!r.signedIn()) {
            return StoreApi.error(CommentApi.NOT_SIGNED_IN, "not signed in");
        }
        long seconds = mUsers.readSeconds(r.user(), UserState.weekStart(mUsers.now()));
        return StoreApi.ok("data", Json.obj("this_week_reading", seconds));
    }

    /**
     * The 7-day check-in. The cycle starts on the first sign-in and runs seven days; "today" is
     * the day of the cycle (1-based). Each day signs once; the seventh day with every day signed
     * also draws the lottery once.
     */
    private Object checkin(Request r, boolean signIn, boolean lottery) {
        if (!r.signedIn()) {
            return StoreApi.error(CommentApi.NOT_SIGNED_IN, "not signed in");
        }
        long nowDay = UserState.epochDay(mUsers.now());
        UserState.Owner o = mUsers.owner(r.user());
        List<Object> rewards = new ArrayList<>();
        boolean lotteryDrawn = false;
        boolean lotteryDone;
        int coins = 0;
        int today;
        boolean all;
        StringBuilder situation = new StringBuilder();
        synchronized (mUsers) {
            boolean over = o.checkinStart == 0 || nowDay - o.checkinStart >= 7;
            if (over && signIn) {
                o.checkinStart = nowDay;
                o.checkinDays.clear();
                o.lotteryDone = false;
                over = false;
            }
            today = over ? 1 : (int) (nowDay - o.checkinStart) + 1;
            Set<Integer> signed = over ? new HashSet<Integer>() : o.checkinDays;
            if (signIn) {
                if (signed.contains(today)) {
                    return StoreApi.error(ALREADY_SIGNED, "今天已经签到过了");
                }
                signed.add(today);
                coins += signInCoins(today);
                rewards.add(Json.obj("name", "书豆", "value", String.valueOf(signInCoins(today))));
            }
            all = signed.size() == 7;
            if (lottery) {
                if (today == 7 && all && !o.lotteryDone) {
                    o.lotteryDone = true;
                    lotteryDrawn = true;
                    int prize = 10 + 5 * signed.size();
                    coins += prize;
                    rewards.add(Json.obj("name", "书豆", "value", String.valueOf(prize)));
                } else if (!signIn) {
                    return StoreApi.error(NO_LOTTERY, "不能抽奖");
                }
            }
            lotteryDone = !over && o.lotteryDone;
            for (int day = 1; day <= 7; day++) {
                situation.append(signed.contains(day) ? '1' : '0');
            }
        }
        if (coins > 0) {
            mUsers.addAward(r.user(), coins, AWARD_DAYS, "签到奖励");
        }
        return StoreApi.ok("data", Json.obj("situation", situation.toString(), "today", today,
                "lottery", lotteryDrawn, "lottery_done", lotteryDone, "big_reward", all && lotteryDrawn,
                "resign", false, "rewards", rewards));
    }

    /**
     * Reading statistics from the uploaded reading time: totals, books (also those of the read
     * history), days, the last 30 days, the rank among the server's readers, and the seconds read
     * per hour of the day.
     */
    private Object statistics(Request r) {
        if (!r.signedIn()) {
            return StoreApi.error(CommentApi.NOT_SIGNED_IN, "not signed in");
        }
        UserState.Owner o = mUsers.owner(r.user());
        long monthStart = mUsers.now() - 30L * 24L * 3600L;
        long total = 0;
        long month = 0;
        Set<String> books = new HashSet<>();
        Set<String> completed = new HashSet<>();
        Set<Long> days = new HashSet<>();
        long[] distribution = new long[24];
        synchronized (mUsers) {
            for (UserState.ReadSession s : o.sessions) {
                total += s.seconds;
                if (s.time >= monthStart) {
                    month += s.seconds;
                }
                books.add(s.bookId);
                if (s.progress >= 10000) {
                    completed.add(s.bookId);
                }
                days.add(UserState.epochDay(s.time));
                int hour = java.time.Instant.ofEpochSecond(s.time).atZone(UserState.ZONE).getHour();
                distribution[hour] += s.seconds;
            }
        }
        books.addAll(mServer.state.readBooks(r.user()));
        List<Object> hours = new ArrayList<>();
        for (long d : distribution) {
            hours.add(d);
        }
        return StoreApi.ok("data", Json.obj("total_reading_time", total, "total_completed_books", completed.size(),
                "total_reading_books", books.size(), "total_days", days.size(),
                "ranking_ratio", mUsers.rankingRatio(r.user(), 0), "month_reading_time", month,
                "month_ranking_ratio", mUsers.rankingRatio(r.user(), monthStart), "distribution", hours));
    }

    private static String taskId(int stage) {
        return "daily_read_" + DAILY_READ_SECONDS[stage];
    }

    private int readToday(String user) {
        synchronized (mDailyRead) {
            return mDailyRead.getOrDefault(user + ":" + UserState.epochDay(mUsers.now()), 0);
        }
    }

    /**
     * Counts reading time towards today's reading tasks: next = seconds to the next one (0 when
     * all are done); finish = the task this upload completed (its coins are awarded).
     */
    private Object readTask(Request r) {
        if (!r.signedIn()) {
            return StoreApi.error(CommentApi.NOT_SIGNED_IN, "not signed in");
        }
        int add = Math.max(0, r.intParam("read_time", 0));
        int before;
        int after;
        synchronized (mDailyRead) {
            String key = r.user() + ":" + UserState.epochDay(mUsers.now());
            before = mDailyRead.getOrDefault(key, 0);
            after = before + add;
            mDailyRead.put(key, after);
        }
        Map<String, Object> reply = StoreApi.ok();
        int next = 0;
        for (int i = 0; i < DAILY_READ_SECONDS.length; i++) {
            if (after < DAILY_READ_SECONDS[i]) {
                next = DAILY_READ_SECONDS[i] - after;
                break;
            }
        }
        reply.put("next", next);
        for (int i = 0; i < DAILY_READ_SECONDS.length; i++) {
            if (before < DAILY_READ_SECONDS[i] && after >= DAILY_READ_SECONDS[i]) {
                mUsers.addAward(r.user(), DAILY_READ_COINS[i], AWARD_DAYS, DAILY_READ_NAMES[i]);
                reply.put("finish", Json.obj("name", DAILY_READ_NAMES[i], "detail", "+" + DAILY_READ_COINS[i] + " 书豆",
                        "desc", "今日已读 " + after / 60 + " 分钟", "action_url", r.root + "/hs/user/reward"));
            }
        }
        return reply;
    }

    private int stage(String taskId) {
        for (int i = 0; i < DAILY_READ_SECONDS.length; i++) {
            if (taskId(i).equals(taskId)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * A daily reading task's state: status 1 done today, 0 not yet.
     */
    private Object taskInfo(Request r) {
        if (!r.signedIn()) {
            return StoreApi.error(CommentApi.NOT_SIGNED_IN, "not signed in");
        }
        int stage = stage(r.param("task_id", ""));
        if (stage < 0) {
            return StoreApi.error(UNKNOWN_ACTIVITY, "no such task");
        }
        int read = readToday(r.user());
        boolean done = read >= DAILY_READ_SECONDS[stage];
        return StoreApi.ok("data", Json.obj("status", done ? 1 : 0, "name", DAILY_READ_NAMES[stage],
                "message", done ? "已完成" : "还需阅读 " + (DAILY_READ_SECONDS[stage] - read + 59) / 60 + " 分钟"));
    }

    private Object taskFinish(Request r) {
        if (!r.signedIn()) {
            return StoreApi.error(CommentApi.NOT_SIGNED_IN, "not signed in");
        }
        int stage = stage(r.param("task_id", ""));
        if (stage < 0) {
            return StoreApi.error(UNKNOWN_ACTIVITY, "no such task");
        }
        return readToday(r.user()) >= DAILY_READ_SECONDS[stage] ? StoreApi.ok()
                : StoreApi.error(NOT_CLAIMABLE, "任务未完成");
    }

    private Object loginReport(Request r) {
        if (!r.signedIn()) {
            return StoreApi.error(CommentApi.NOT_SIGNED_IN, "not signed in");
        }
        synchronized (mLogins) {
            mLogins.put(r.user(), mUsers.now());
        }
        return StoreApi.ok();
    }

    /**
     * The new user's gift, once per user.
     */
    private Object newbie(Request r) {
        if (!r.signedIn()) {
            return StoreApi.error(CommentApi.NOT_SIGNED_IN, "not signed in");
        }
        synchronized (mNewbieClaimed) {
            if (!mNewbieClaimed.add(r.user())) {
                return StoreApi.error(ALREADY_CLAIMED, "已领取过新人礼包");
            }
        }
        mUsers.addAward(r.user(), NEWBIE_COINS, AWARD_DAYS, "新人礼包");
        return StoreApi.ok("data", "新人礼包：" + NEWBIE_COINS + " 书豆已到账");
    }
}
