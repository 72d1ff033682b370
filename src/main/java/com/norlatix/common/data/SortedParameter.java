package com.norlatix.common.data;

import java.util.Map;
import java.util.TreeMap;

/**
 * Request parameters kept in key order (the order a signed request lists them in).
 */
public class SortedParameter {
    private final TreeMap<String, Object> mParams = new TreeMap<>();

    public SortedParameter add(String key, Object value) {
        if (key != null && value != null) {
            mParams.put(key, value);
        }
        return this;
    }

    public Object get(String key) {
        return mParams.get(key);
    }

    public int getInt(String key, int defaultValue) {
        Object v = mParams.get(key);
        return v instanceof Number ? ((Number) v).intValue() : defaultValue;
    }

    public String getString(String key) {
        Object v = mParams.get(key);
        return v == null ? null : String.valueOf(v);
    }

    public Map<String, Object> toMap() {
        return new TreeMap<>(mParams);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, Object> e : mParams.entrySet()) {
            if (sb.length() > 0) {
                sb.append('&');
            }
            sb.append(e.getKey()).append('=').append(e.getValue());
        }
        return sb.toString();
    }
}
