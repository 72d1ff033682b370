// Stand-in for the Xiaomi stat SDK: the parameters of one tracked event, kept as named strings.
package com.xiaomi.stat;

import java.util.LinkedHashMap;
import java.util.Map;

public class MiStatParams {
    private final LinkedHashMap<String, String> mParams = new LinkedHashMap<String, String>();

    public void putString(String key, String value) {
        mParams.put(key, value);
    }

    public Map<String, String> toMap() {
        return new LinkedHashMap<String, String>(mParams);
    }

    @Override
    public String toString() {
        return mParams.toString();
    }
}
