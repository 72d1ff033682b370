/*
 * Keeps a per-channel store page cache: the raw JSON from a channel head request is saved in the
 * account's shared preferences with a save time, and a parsed Channel is held in memory by channel
 * id. Building the manager requests the default channel for the user's first persona over the
 * network and, on a pooled thread, fills the memory map for every known channel from preferences.
 * refreshStoreCache keeps at most one open web session per channel. A successful reply goes
 * through saveStoreCache, which writes preferences, replaces the parsed entry and tells registered
 * listeners. get returns whatever instance startup last stored in the wrapper.
 */
package com.evlerio.reader.domain.store;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.SparseArray;

import com.evlerio.core.app.Singleton;
import com.evlerio.core.app.SingletonWrapper;
import com.evlerio.core.sys.PooledThread;
import com.evlerio.reader.common.webservices.WebQueryResult;
import com.evlerio.reader.common.webservices.WebSession;
import com.evlerio.reader.common.webservices.WebSessionConfig;
import com.evlerio.reader.domain.account.BaseAccountManager;
import com.evlerio.reader.domain.account.prefs.PersonalPrefsInterface;
import com.evlerio.reader.ui.DkNativeSessionConfig;
import com.evlerio.reader.ui.store.ChannelParser;
import com.evlerio.reader.ui.store.StoreChannel;
import com.evlerio.reader.ui.store.StoreService;
import com.evlerio.reader.ui.store.data.cms.Channel;

import java.util.Calendar;
import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;

public class DkStoreCacheManager implements Singleton {
    private static final String STORE_CACHE = "store_cache_";
    private static final String STORE_CACHE_TIME = "store_cache_time_";
    /**
     * A copy-on-write list means notification walks a snapshot, so a listener may add or remove
     * listeners during its callback without a ConcurrentModificationException.
     */
    private final CopyOnWriteArrayList<StoreCacheListener> mStoreCacheListeners = new CopyOnWriteArrayList();
    protected final Context mContext;
    protected final BaseAccountManager mAccountManager;
    private final PersonalPrefsInterface mPersonalPrefs;
    private final ChannelParser mChannelParser;
    /**
     * Holds open sessions by channel id; an entry is removed when its session closes, so a repeat
     * refresh for a busy channel merges into the running session instead of starting another
     * request.
     */
    private SparseArray<DkStoreCacheSession> mStoreCacheSessions = new SparseArray();
    /**
     * Parsed channels by id, guarded by synchronizing on the map itself because the warm-up thread
     * and saveStoreCache both write to it.
     */
    private SparseArray<Channel> mStoreCaches = new SparseArray();
    private static final SingletonWrapper<DkStoreCacheManager> sWrapper = new SingletonWrapper();

    protected DkStoreCacheManager(Context context, final BaseAccountManager accountManager, PersonalPrefsInterface prefs) {
        this.mContext = context;
        this.mAccountManager = accountManager;
        this.mPersonalPrefs = prefs;
        this.mChannelParser = new ChannelParser();
        // Runs during construction, so creating the manager already starts a network request and a
        // background thread.
        this.initDefaultStoreCache();
    }

    private void initDefaultStoreCache() {
        // Both notify flags are true, so listeners hear about the default channel once it arrives.
        this.refreshStoreCache(this.getDefaultChannelId(), this.getDefaultUserType(), true, true);
        PooledThread.run(new Runnable() {
            public void run() {
                int[] ids;
                int count = (ids = StoreChannel.getAllChannels()).length;

                for (int index = 0; index < count; ++index) {
                    int id = ids[index];
                    // Called outside the lock; on a miss getStoreCache parses the JSON saved in
                    // preferences.
                    Channel channel = DkStoreCacheManager.this.getStoreCache(id);
                    synchronized (DkStoreCacheManager.this.mStoreCaches) {
                        // Put only when absent, so a fresher entry saved by a session that
                        // finished in the meantime is not replaced by the older copy from
                        // preferences.
                        if (DkStoreCacheManager.this.mStoreCaches.indexOfKey(id) < 0) {
                            DkStoreCacheManager.this.mStoreCaches.put(id, channel);
                        }
                    }
                }

            }
        });
    }

    /**
     * If a session for the channel is still open, its flags are OR-ed with the new ones and no
     * second request is made; e.g. a pending refresh=false, reload=true plus a call with
     * refresh=true, reload=false leaves true, true. userType is used only when a new session is
     * created.
     */
    public void refreshStoreCache(final int channelId, final int userType, final boolean notifyRefresh, final boolean notifyReload) {
        DkStoreCacheSession existSession = this.mStoreCacheSessions.get(channelId);
        if (null != existSession) {
            existSession.setNotifyRefresh(notifyRefresh || existSession.notifyRefresh());
            existSession.setNotifyReload(notifyReload || existSession.notifyReload());
        } else {
            DkStoreCacheSession session = new DkStoreCacheSession(DkNativeSessionConfig.VALUE) {
                // Carries the reply from onSessionTry to onSessionSucceeded.
                WebQueryResult<String> mResult = null;

                protected void onSessionTry() throws Exception {
                    StoreService service = new StoreService(this, DkStoreCacheManager.this.mAccountManager.getAccount(), channelId, userType);
                    this.mResult = service.loadChannelHeadRaw(service.getHeadUrl());
                }

                protected void onSessionSucceeded() {
                    // Only a non-null result with status code 0 is saved; otherwise the old cache
                    // stays and no listener is called.
                    if (null != this.mResult && this.mResult.mStatusCode == 0) {
                        // The flags are read at success time, so flags merged in while the request
                        // was running still take effect.
                        DkStoreCacheManager.this.saveStoreCache(channelId, this.mResult.mValue, this.notifyRefresh(), this.notifyReload());
                    }

                }

                protected void onSessionClosed() {
                    // Removing the entry on close lets the next refreshStoreCache start a new
                    // request for this channel.
                    DkStoreCacheManager.this.mStoreCacheSessions.remove(channelId);
                }

                protected void onSessionFailed() {
                }
            };
            session.setNotifyRefresh(notifyRefresh);
            session.setNotifyReload(notifyReload);
            // Registered before open, so a refresh for the same channel that arrives while this
            // one runs finds and merges into it.
            this.mStoreCacheSessions.put(channelId, session);
            session.open();
        }

    }

    /**
     * apply() writes the preferences asynchronously; the parsed channel then replaces the memory
     * entry. Listeners are told only when a flag is set, and refresh wins: both true calls
     * onCacheRefresh only, reload alone calls onCacheReload.
     */
    public void saveStoreCache(int channelId, String json, boolean notifyRefresh, boolean notifyReload) {
        SharedPreferences.Editor edt = this.mPersonalPrefs.getAccountPrefs().edit();
        edt.putString(this.getStoreCacheName(channelId), json);
        edt.putLong(this.getStoreCacheTime(channelId), System.currentTimeMillis());
        edt.apply();
        Channel parsed = this.mChannelParser.parseChannel(json);
        synchronized (this.mStoreCaches) {
            this.mStoreCaches.put(channelId, parsed);
        }
        if (notifyRefresh || notifyReload) {
            this.notifyStoreCacheListener(channelId, notifyRefresh);
        }

    }

    /**
     * A memory miss parses the saved JSON but does not put the result in the map, so later misses
     * for the same channel parse it again.
     */
    public Channel getStoreCache(int channelId) {
        Channel channel;
        synchronized (this.mStoreCaches) {
            channel = this.mStoreCaches.get(channelId);
        }
        if (null == channel) {
            channel = this.mChannelParser.parseChannel(this.getStoreCacheRaw(channelId));
        }

        return channel;
    }

    public Channel parseStoreCache(String json) {
        return this.mChannelParser.parseChannel(json);
    }

    private String getStoreCacheRaw(int channelId) {
        // An empty string is returned for a channel that was never saved.
        return this.mPersonalPrefs.getAccountPrefs().getString(this.getStoreCacheName(channelId), "");
    }

    /**
     * Fields 11, 12 and 13 are HOUR_OF_DAY, MINUTE and SECOND, which moves the save time to
     * 10:00:00 local on the same day, or the next day if the save was at or after that time.
     * Expired means that moment lies after the save and before
     * now. Example: saved at 09:30, the cache expires from 10:00 that day.
     */
    public boolean storeCacheExpired(int channelId) {
        // A missing save time reads as 0, whose next 10:00 is long past, so a channel that was
        // never saved reports expired.
        long lastSaveTime = this.mPersonalPrefs.getAccountPrefs().getLong(this.getStoreCacheTime(channelId), 0L);
        long currentTime = System.currentTimeMillis();
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(lastSaveTime);
        c.set(11, 10);
        c.set(12, 0);
        c.set(13, 0);
        long refreshTime = c.getTimeInMillis();
        if (refreshTime <= lastSaveTime) {
            c.add(Calendar.DAY_OF_MONTH, 1);
            refreshTime = c.getTimeInMillis();
        }
        // E.g. saved at 11:00: the refresh point moves to 10:00 the next day, so the cache is not
        // expired until then.
        return refreshTime < currentTime && refreshTime > lastSaveTime;
    }

    public int getUserType() {
        return this.mPersonalPrefs.getUserType();
    }

    public void addCacheListener(StoreCacheListener listener) {
        // addIfAbsent keeps a listener from being registered twice and so being called twice per
        // save.
        this.mStoreCacheListeners.addIfAbsent(listener);
    }

    public void removeCacheListener(StoreCacheListener listener) {
        this.mStoreCacheListeners.remove(listener);
    }

    private void notifyStoreCacheListener(int channelId, boolean isRefresh) {
        Iterator iterator = this.mStoreCacheListeners.iterator();

        while (iterator.hasNext()) {
            StoreCacheListener l = (StoreCacheListener) iterator.next();
            if (isRefresh) {
                l.onCacheRefresh(channelId);
            } else {
                l.onCacheReload(channelId);
            }
        }

    }

    /**
     * Constructing the instance starts the default refresh and the warm-up thread before it is
     * stored for get.
     */
    public static void startup(Context context, BaseAccountManager accountManager, PersonalPrefsInterface personalPrefs) {
        sWrapper.set(new DkStoreCacheManager(context, accountManager, personalPrefs));
    }

    public static DkStoreCacheManager get() {
        return sWrapper.get();
    }

    /**
     * The key text matches the STORE_CACHE prefix and is shared by save and load, so both must
     * keep using this method.
     */
    private String getStoreCacheName(int channelId) {
        return "store_cache_" + channelId;
    }

    private String getStoreCacheTime(int channelId) {
        return "store_cache_time_" + channelId;
    }

    /**
     * Picks the default channel id from the first persona in the user's list; any other persona
     * takes the default branch.
     */
    private int getDefaultChannelId() {
        switch (this.mPersonalPrefs.getUserPersonaList().getFirst()) {
            case MALE:
                return 1724;
            case FEMALE:
                return 1732;
            case COMIC:
                return 1769;
            case AUDIO:
                return 1775;
            default:
                return 2036;
        }
    }

    /**
     * Gives the user type for the same persona as getDefaultChannelId; the two switches must stay
     * in step so the default channel is requested with its matching user type.
     */
    private int getDefaultUserType() {
        switch (this.mPersonalPrefs.getUserPersonaList().getFirst()) {
            case MALE:
                return 3;
            case FEMALE:
                return 4;
            case COMIC:
                return 5;
            case AUDIO:
                return 7;
            default:
                return 1;
        }
    }

    public interface StoreCacheListener {
        void onCacheRefresh(int channelId);

        void onCacheReload(int channelId);
    }

    /**
     * Carries the two notify flags alongside the request so refreshStoreCache can merge flags from
     * later calls before the reply arrives.
     */
    private abstract class DkStoreCacheSession extends WebSession {
        private boolean mNotifyRefresh = false;
        private boolean mNotifyReload = false;

        public DkStoreCacheSession(WebSessionConfig config) {
            super(config);
        }

        public void setNotifyRefresh(boolean notifyRefresh) {
            this.mNotifyRefresh = notifyRefresh;
        }

        public boolean notifyRefresh() {
            return this.mNotifyRefresh;
        }

        public void setNotifyReload(boolean notifyReload) {
            this.mNotifyReload = notifyReload;
        }

        public boolean notifyReload() {
            return this.mNotifyReload;
        }
    }
}
