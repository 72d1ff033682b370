package com.evlerio.reader.domain.cloud;

import android.content.Context;
import android.content.SharedPreferences;

import com.evlerio.core.sys.MainThread;
import com.evlerio.reader.DkApp;

import java.io.Serializable;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Small values the user's managers share and keep across starts (caches of the user's
 * privileges, coupons, cart and counters), in one preferences file. Listeners of a key hear when
 * its value changes or is removed.
 */
public class DkSharedStorageManager {
    private static final String PREFS_NAME = "dk_shared_storage";
    private static DkSharedStorageManager sInstance = null;

    public enum SharedKey {
        USER_PRIVILEGE,
        USER_VIP_STATUS,
        USER_FAV_COUNT,
        USER_READ_COUNT,
        COUPONS_CACHE,
        COUPONS_DOT_SHOW,
        CART_CACHE
    }

    public interface SharedStorageChangedListener {
        void onStorageDataChanged(SharedKey key, Serializable data);

        void onStorageDataRemoved(SharedKey key);
    }

    private final SharedPreferences mPrefs;
    private final Map<SharedStorageChangedListener, Set<SharedKey>> mListeners =
            new ConcurrentHashMap<SharedStorageChangedListener, Set<SharedKey>>();
    private final Map<String, String> mTempValues = new HashMap<String, String>();

    private DkSharedStorageManager(Context context) {
        mPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static synchronized DkSharedStorageManager get() {
        if (sInstance == null) {
            sInstance = new DkSharedStorageManager(DkApp.get());
        }
        return sInstance;
    }

    public void addListener(SharedStorageChangedListener listener, SharedKey... keys) {
        Set<SharedKey> set = mListeners.get(listener);
        if (set == null) {
            set = new CopyOnWriteArraySet<SharedKey>();
            mListeners.put(listener, set);
        }
        set.addAll(Arrays.asList(keys));
    }

    public void removeListener(SharedStorageChangedListener listener) {
        mListeners.remove(listener);
    }

    public String getValue(SharedKey key) {
        return mPrefs.getString(key.name(), null);
    }

    public String getValue(String key) {
        synchronized (mTempValues) {
            if (mTempValues.containsKey(key)) {
                return mTempValues.get(key);
            }
        }
        return mPrefs.getString("custom:" + key, null);
    }

    /**
     * Stores a value; with notify the key's listeners hear of it on the main thread.
     */
    public void setValue(final SharedKey key, final String value, boolean notify) {
        mPrefs.edit().putString(key.name(), value).apply();
        if (notify) {
            MainThread.run(new Runnable() {
                @Override
                public void run() {
                    for (Map.Entry<SharedStorageChangedListener, Set<SharedKey>> entry : mListeners.entrySet()) {
                        if (entry.getValue().contains(key)) {
                            entry.getKey().onStorageDataChanged(key, value);
                        }
                    }
                }
            });
        }
    }

    public void setValue(String key, String value, boolean persist) {
        synchronized (mTempValues) {
            if (!persist) {
                mTempValues.put(key, value);
                return;
            }
            mTempValues.remove(key);
        }
        mPrefs.edit().putString("custom:" + key, value).apply();
    }

    public void clearValue(final SharedKey key) {
        mPrefs.edit().remove(key.name()).apply();
        MainThread.run(new Runnable() {
            @Override
            public void run() {
                for (Map.Entry<SharedStorageChangedListener, Set<SharedKey>> entry : mListeners.entrySet()) {
                    if (entry.getValue().contains(key)) {
                        entry.getKey().onStorageDataRemoved(key);
                    }
                }
            }
        });
    }

    public Set<SharedKey> listKeys() {
        Set<SharedKey> keys = new HashSet<SharedKey>();
        for (SharedKey key : SharedKey.values()) {
            if (mPrefs.contains(key.name())) {
                keys.add(key);
            }
        }
        return keys;
    }
}
