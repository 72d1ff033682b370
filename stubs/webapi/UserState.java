// Stand-in for the app's web API server: what the account, reward, coin, shelf and net-disc endpoints keep per user while it runs.
package webapi;

import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Data kept per owner (a user id, or "device:<hash>" for a device not signed in), plus the
 * sign-in tokens, payment trades, vouchers and net-disc tokens the server issued. Every method
 * is synchronized on the instance; nothing is written to disk. Days and weeks are counted in
 * the app's home time zone.
 */
public final class UserState {
    static final ZoneId ZONE = ZoneId.of("Asia/Shanghai");

    /**
     * One shelf entry of a book source type.
     */
    public static final class ShelfItem {
        public String bookId;
        public String category = "";
        public int status;
        public long modifiedTime;
        public long clientTime;
    }

    /**
     * A book source type's cloud shelf: its version grows with every accepted upload.
     */
    public static final class Shelf {
        public long version;
        public final Map<String, ShelfItem> items = new LinkedHashMap<>();
    }

    public static final class HistoryItem {
        public String bookId;
        public long readingTime;
        public boolean deleted;
    }

    /**
     * One reading upload: when, which book, how many seconds.
     */
    public static final class ReadSession {
        public final long time;
        public final String bookId;
        public final int seconds;
        public final int progress;

        ReadSession(long time, String bookId, int seconds, int progress) {
            this.time = time;
            this.bookId = bookId;
            this.seconds = seconds;
            this.progress = progress;
        }
    }

    /**
     * A book-coin account record (shown by the bill list); award coins expire.
     */
    public static final class CoinRecord {
        public long transId;
        public int type;
        public long timestamp;
        public int coin;
        public int award;
        public String desc;
        public int coinLeft;
        public int awardLeft;
        public long expire;
    }

    public static final class Award {
        public int coin;
        public long created;
        public long expire;
    }

    /**
     * A recharge trade; it is never paid here.
     */
    public static final class Trade {
        public String outTradeNo;
        public String transId;
        public String owner;
        public int fee;
        public int coins;
        public long created;
        public int duration;
    }

    public static final class Owner {
        public final Map<Integer, Shelf> shelves = new LinkedHashMap<>();
        public final Map<Integer, Map<String, HistoryItem>> history = new LinkedHashMap<>();
        public final List<ReadSession> sessions = new ArrayList<>();
        public final List<CoinRecord> coinRecords = new ArrayList<>();
        public final List<Award> awards = new ArrayList<>();
        /**
         * Claimed stairs, keyed "task:week:stair".
         */
        public final Set<String> claimedStairs = new HashSet<>();
        /**
         * The 7-day check-in cycle: its first day (epoch day, 0 = none) and the days signed.
         */
        public long checkinStart;
        public final Set<Integer> checkinDays = new HashSet<>();
        public boolean lotteryDone;
        public String nickName = "";
        public String icon = "";
    }

    private final SecureRandom mRandom = new SecureRandom();
    private final Map<String, Owner> mOwners = new HashMap<>();
    private final Map<String, String> mLoginTokens = new HashMap<>();
    private final Set<String> mUsedWxCodes = new HashSet<>();
    private final Map<String, String[]> mCloudTokens = new HashMap<>();
    private final Set<String> mDestroyed = new HashSet<>();
    private final Map<String, String> mPrivacyAgreed = new HashMap<>();
    private final List<String> mPrivacyEvents = new ArrayList<>();
    private final Map<String, Trade> mTrades = new LinkedHashMap<>();
    private final Map<String, Integer> mVouchers = new LinkedHashMap<>();
    private final Set<String> mUsedVouchers = new HashSet<>();
    private final Map<String, Long> mNetDiscTokens = new HashMap<>();
    private final Map<String, String> mQtTokens = new HashMap<>();
    private final List<Map<String, Object>> mFeedback = new ArrayList<>();
    private final Map<String, Integer> mUploads = new LinkedHashMap<>();
    private long mNextTrans = 880000;

    public long now() {
        return System.currentTimeMillis() / 1000L;
    }

    public static long epochDay(long seconds) {
        return Instant.ofEpochSecond(seconds).atZone(ZONE).toLocalDate().toEpochDay();
    }

    /**
     * The first second (epoch) of the week (Monday) a moment falls in.
     */
    public static long weekStart(long seconds) {
        ZonedDateTime t = Instant.ofEpochSecond(seconds).atZone(ZONE);
        LocalDate monday = t.toLocalDate().minusDays(t.getDayOfWeek().getValue() - 1);
        return monday.atStartOfDay(ZONE).toEpochSecond();
    }

    public String random(int bytes) {
        byte[] b = new byte[bytes];
        mRandom.nextBytes(b);
        StringBuilder s = new StringBuilder();
        for (byte x : b) {
            s.append(String.format("%02x", x));
        }
        return s.toString();
    }

    public synchronized Owner owner(String key) {
        return mOwners.computeIfAbsent(key, k -> new Owner());
    }

    public synchronized Owner ownerIfAny(String key) {
        return mOwners.get(key);
    }

    // --- sign-in tokens ---

    public synchronized String issueLoginToken(String userId) {
        String token = random(16);
        mLoginTokens.put(token, userId);
        mDestroyed.remove(userId);
        return token;
    }

    public synchronized String userOfToken(String token) {
        return mLoginTokens.get(token);
    }

    /**
     * True the first time a WeChat code is used (a code signs in once).
     */
    public synchronized boolean useWxCode(String code) {
        return mUsedWxCodes.add(code);
    }

    public synchronized String[] cloudToken(String userId) {
        return mCloudTokens.computeIfAbsent(userId, k -> new String[]{random(12), random(8)});
    }

    /**
     * Removes everything kept for a user and ends its sessions.
     */
    public synchronized void destroy(String userId) {
        mOwners.remove(userId);
        mCloudTokens.remove(userId);
        mLoginTokens.values().removeIf(userId::equals);
        mDestroyed.add(userId);
    }

    public synchronized boolean isDestroyed(String userId) {
        return mDestroyed.contains(userId);
    }

    /**
     * Moves a device's data to a user (the user's own entries win where both have one) and
     * clears the device's.
     */
    public synchronized boolean merge(String deviceKey, String userId) {
        Owner device = mOwners.remove(deviceKey);
        if (device == null) {
            return false;
        }
        Owner user = owner(userId);
        for (Map.Entry<Integer, Shelf> e : device.shelves.entrySet()) {
            Shelf target = user.shelves.computeIfAbsent(e.getKey(), k -> new Shelf());
            for (ShelfItem item : e.getValue().items.values()) {
                if (!target.items.containsKey(item.bookId)) {
                    item.modifiedTime = now();
                    target.items.put(item.bookId, item);
                }
            }
            target.version++;
        }
        for (Map.Entry<Integer, Map<String, HistoryItem>> e : device.history.entrySet()) {
            Map<String, HistoryItem> target = user.history.computeIfAbsent(e.getKey(), k -> new LinkedHashMap<>());
            for (HistoryItem item : e.getValue().values()) {
                HistoryItem mine = target.get(item.bookId);
                if (mine == null || mine.readingTime < item.readingTime) {
                    target.put(item.bookId, item);
                }
            }
        }
        user.sessions.addAll(device.sessions);
        return true;
    }

    /**
     * True when a device holds data of its own (shelf entries, read history or reading time).
     */
    public synchronized boolean hasData(String key) {
        Owner o = mOwners.get(key);
        if (o == null) {
            return false;
        }
        for (Shelf shelf : o.shelves.values()) {
            for (ShelfItem item : shelf.items.values()) {
                if (item.status == 0) {
                    return true;
                }
            }
        }
        for (Map<String, HistoryItem> h : o.history.values()) {
            for (HistoryItem item : h.values()) {
                if (!item.deleted) {
                    return true;
                }
            }
        }
        return !o.sessions.isEmpty();
    }

    // --- privacy ---

    public synchronized void agreePrivacy(String userId, String version) {
        mPrivacyAgreed.put(userId, version);
    }

    public synchronized String agreedPrivacy(String userId) {
        return mPrivacyAgreed.get(userId);
    }

    public synchronized void privacyEvent(String event) {
        mPrivacyEvents.add(event);
    }

    public synchronized List<String> privacyEvents() {
        return new ArrayList<>(mPrivacyEvents);
    }

    // --- reading time ---

    public synchronized void addReading(String key, String bookId, int seconds, int progress) {
        owner(key).sessions.add(new ReadSession(now(), bookId, Math.max(0, seconds), progress));
    }

    public synchronized long readSeconds(String key, long since) {
        Owner o = mOwners.get(key);
        long total = 0;
        if (o != null) {
            for (ReadSession s : o.sessions) {
                if (s.time >= since) {
                    total += s.seconds;
                }
            }
        }
        return total;
    }

    /**
     * The share (0..1) of the other readers who read less than this one since a moment.
     */
    public synchronized double rankingRatio(String key, long since) {
        long mine = readSeconds(key, since);
        int others = 0;
        int below = 0;
        for (String k : mOwners.keySet()) {
            if (k.equals(key) || mOwners.get(k).sessions.isEmpty()) {
                continue;
            }
            others++;
            if (readSeconds(k, since) < mine) {
                below++;
            }
        }
        return others == 0 ? (mine > 0 ? 1.0 : 0.0) : (double) below / others;
    }

    // --- book coins, awards ---

    /**
     * The award coins not expired yet.
     */
    public synchronized int awardBalance(String key) {
        Owner o = mOwners.get(key);
        int total = 0;
        if (o != null) {
            long now = now();
            for (Award a : o.awards) {
                if (a.expire > now) {
                    total += a.coin;
                }
            }
        }
        return total;
    }

    public synchronized void addAward(String key, int coin, int days, String desc) {
        Owner o = owner(key);
        Award award = new Award();
        award.coin = coin;
        award.created = now();
        award.expire = award.created + days * 24L * 3600L;
        o.awards.add(award);
        CoinRecord record = new CoinRecord();
        record.transId = ++mNextTrans;
        record.type = 10;
        record.timestamp = award.created;
        record.award = coin;
        record.desc = desc;
        record.expire = award.expire;
        record.coinLeft = 0;
        record.awardLeft = awardBalance(key);
        o.coinRecords.add(record);
    }

    public synchronized Trade newTrade(String key, int fee, int coins) {
        Trade trade = new Trade();
        trade.outTradeNo = "wx" + now() + random(4);
        trade.transId = String.valueOf(++mNextTrans);
        trade.owner = key;
        trade.fee = fee;
        trade.coins = coins;
        trade.created = now();
        trade.duration = 7200;
        mTrades.put(trade.outTradeNo, trade);
        return trade;
    }

    public synchronized Trade trade(String outTradeNo) {
        return mTrades.get(outTradeNo);
    }

    public synchronized Trade tradeByTransId(String transId) {
        for (Trade t : mTrades.values()) {
            if (t.transId.equals(transId)) {
                return t;
            }
        }
        return null;
    }

    /**
     * Issues a one-time voucher code worth some award coins (printed in the server's log).
     */
    public synchronized String issueVoucher(int value) {
        String code = random(5).toUpperCase();
        mVouchers.put(code, value);
        return code;
    }

    /**
     * The value of a voucher code used now: -1 for no such code, -2 for a code used before.
     */
    public synchronized int useVoucher(String code) {
        Integer value = mVouchers.get(code);
        if (value == null) {
            return -1;
        }
        if (!mUsedVouchers.add(code)) {
            return -2;
        }
        return value;
    }

    // --- net disc and audio tokens ---

    public synchronized String issueNetDiscToken(long expiresIn) {
        String token = "nd." + random(16);
        mNetDiscTokens.put(token, now() + expiresIn);
        return token;
    }

    public synchronized boolean netDiscTokenValid(String token) {
        Long expires = mNetDiscTokens.get(token);
        return expires != null && expires > now();
    }

    public synchronized String qtUser(String deviceId) {
        return mQtTokens.computeIfAbsent(deviceId, k -> "qt" + random(6));
    }

    // --- feedback ---

    public synchronized Map<String, Object> addFeedback(String key, Map<String, Object> entry) {
        entry.put("id", "fb" + (++mNextTrans));
        entry.put("owner", key);
        entry.put("create_time", now());
        mFeedback.add(entry);
        return entry;
    }

    public synchronized List<Map<String, Object>> feedback() {
        return new ArrayList<>(mFeedback);
    }

    public synchronized String uploadSlot(String fileName) {
        String id = "up" + (++mNextTrans);
        mUploads.put(id, -1);
        return id;
    }

    /**
     * Stores an upload's size in its slot; false when no such slot was given out.
     */
    public synchronized boolean upload(String id, int size) {
        if (!mUploads.containsKey(id)) {
            return false;
        }
        mUploads.put(id, size);
        return true;
    }
}
