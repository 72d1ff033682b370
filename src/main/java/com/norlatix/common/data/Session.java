package com.norlatix.common.data;

import android.content.Context;

/**
 * The state shared by the payment screens of one run: the application context and named values.
 */
public class Session {
    private final Context mAppContext;
    private final java.util.Map<String, Object> mValues = new java.util.concurrent.ConcurrentHashMap<>();

    public Session(Context context) {
        mAppContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public Context getAppContext() {
        return mAppContext;
    }

    public void put(String key, Object value) {
        if (value == null) {
            mValues.remove(key);
        } else {
            mValues.put(key, value);
        }
    }

    public Object get(String key) {
        return mValues.get(key);
    }
}
