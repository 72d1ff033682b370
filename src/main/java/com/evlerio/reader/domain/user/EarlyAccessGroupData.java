/*
 * Holds a map from feature key to integer value that can be parsed from JSON, written back as JSON
 * text, saved through `ReaderEnv`, and queried for whether a key is set to 1. The three `merge`
 * overloads change this object in place and return it for chaining; each one only adds keys that
 * are absent, so the receiver's existing values always win. Parse failures never throw: they yield
 * the entries read before the failure, or an empty map.
 */
package com.evlerio.reader.domain.user;

import androidx.annotation.NonNull;

import com.evlerio.reader.ReaderEnv;

import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

public class EarlyAccessGroupData {
    private final HashMap<String, Integer> mCoreDataHashMap;

    private EarlyAccessGroupData(HashMap<String, Integer> coreDataHashMap) {
        mCoreDataHashMap = coreDataHashMap;
    }

    public static EarlyAccessGroupData from(JSONObject jsonObject) {
        HashMap<String, Integer> coreDataHashMap = new HashMap<>();
        try {
            Iterator<String> keys = jsonObject.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // A value `getInt` cannot read ends the loop in the catch, so entries already read
                // are kept and later ones are lost; a null object gives an empty map.
                int value = jsonObject.getInt(key);
                coreDataHashMap.put(key, value);
            }
        } catch (Throwable ignored) {
        }
        return new EarlyAccessGroupData(coreDataHashMap);
    }

    public static EarlyAccessGroupData from(String jsonString) {
        try {
            return from(new JSONObject(jsonString));
        } catch (Throwable throwable) {
        }
        // Null or malformed text gives empty data, never null.
        return new EarlyAccessGroupData(new HashMap<String, Integer>());
    }

    public JSONObject toJson() {
        JSONObject jsonObject = new JSONObject();
        try {
            for (String key : mCoreDataHashMap.keySet()) {
                jsonObject.putOpt(key, mCoreDataHashMap.get(key));
            }
        } catch (Throwable ignored) {
        }
        return jsonObject;
    }

    public boolean supportFeature(String key) {
        Integer status = mCoreDataHashMap.get(key);
        // Only the value 1 counts as supported; 0, 2 or a missing key give false.
        return status != null && status == 1;
    }

    @Override
    public String toString() {
        return toJson().toString();
    }

    public void saveTo(ReaderEnv readerEnv) {
        readerEnv.setEarlyAccessData(toString());
    }

    public synchronized EarlyAccessGroupData merge(
            @NonNull CopyOnWriteArrayList<DkEarlyAccessManager.EarlyAccessFeature> featureList) {
        // Each registered feature supplies its default only when its key is missing, e.g. map
        // {"feed":1} with feature "feed" default 0 keeps 1.
        for (DkEarlyAccessManager.EarlyAccessFeature featureKey : featureList) {
            if (!mCoreDataHashMap.containsKey(featureKey.featureKey())) {
                mCoreDataHashMap.put(featureKey.featureKey(), featureKey.defaultFeatureValue());
            }
        }
        return this;
    }

    public synchronized EarlyAccessGroupData merge(EarlyAccessGroupData data) {
        // A null argument is ignored and the object returned unchanged.
        if ((data != null)) {
            for (String key : data.mCoreDataHashMap.keySet()) {
                if (!mCoreDataHashMap.containsKey(key)) {
                    mCoreDataHashMap.put(key, data.mCoreDataHashMap.get(key));
                }
            }
        }
        return this;
    }

    public synchronized EarlyAccessGroupData merge(@NonNull DkEarlyAccessManager.EarlyAccessFeature featureKey) {
        if (!mCoreDataHashMap.containsKey(featureKey.featureKey())) {
            mCoreDataHashMap.put(featureKey.featureKey(), featureKey.defaultFeatureValue());
        }
        return this;
    }

    /**
     * Keys not present are skipped without error.
     */
    public void removeKeys(@NonNull String[] uselessKeys) {
        for (String key : uselessKeys) {
            mCoreDataHashMap.remove(key);
        }
    }
}
