// Stand-in for the Xiaomi AI (XiaoAi speech) SDK: the engine's configuration, named values.
package com.xiaomi.ai.core;

import java.util.HashMap;
import java.util.Map;

public class AivsConfig {
    private final Map<String, Object> mValues = new HashMap<String, Object>();

    public void putInt(String key, int value) {
        mValues.put(key, value);
    }

    public void putString(String key, String value) {
        mValues.put(key, value);
    }

    public void putBoolean(String key, boolean value) {
        mValues.put(key, value);
    }

    public int getInt(String key) {
        Object value = mValues.get(key);
        return value instanceof Integer ? (Integer) value : 0;
    }

    public String getString(String key) {
        Object value = mValues.get(key);
        return value instanceof String ? (String) value : null;
    }

    public boolean getBoolean(String key) {
        Object value = mValues.get(key);
        return value instanceof Boolean && (Boolean) value;
    }
}
