package com.evlerio.reader.domain.store;

import org.json.JSONObject;

/**
 * One reward of a sign-in: its name and amount (as the server words it).
 */
public class DkSignInReward {
    private final String mName;
    private final String mValue;

    public DkSignInReward(String name, String value) {
        mName = name == null ? "" : name;
        mValue = value == null ? "" : value;
    }

    public static DkSignInReward fromJson(JSONObject json) {
        return new DkSignInReward(json.optString("name"), json.optString("value"));
    }

    public String name() {
        return mName;
    }

    public String value() {
        return mValue;
    }
}
