/*
 * Turns JSON objects into records of delay, countdown, expiry string and coin count, one at a time
 * or one per array element; only the countdown can be read from outside.
 */
package com.evlerio.reader.domain.store;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/*
 * Parsed from a JSON object with the keys "delay", "countdown", "expire" and
 * "coin".
 */
public class ExpiringCoin {

    private int mDelay;
    private int mCountdown;
    private String mExpireDate;
    private int mCoinCount;

    private ExpiringCoin(int delay, int countdown, String expireDate, int coinCount) {
        this.mDelay = delay;
        this.mCountdown = countdown;
        this.mExpireDate = expireDate;
        this.mCoinCount = coinCount;
    }

    /**
     * Returns an empty list, not null, for a null array. An element that is not an object or fails
     * to parse is still added as null, so the list length always equals the array length.
     */
    public static List<ExpiringCoin> fromJsonArray(JSONArray array) {
        List<ExpiringCoin> list = new LinkedList<>();
        if (array == null) {
            return list;
        }
        for (int i = 0; i < array.length(); i++) {
            list.add(ExpiringCoin.fromJson(array.optJSONObject(i)));
        }
        return list;
    }

    public int countdown() {
        return mCountdown;
    }

    public static ExpiringCoin fromJson(JSONObject jsonData) {
        if (jsonData == null) {
            return null;
        }
        // A missing key or a wrong type makes a getter throw, and the result is null rather than a
        // partly filled record.
        try {
            return new ExpiringCoin(jsonData.getInt("delay"),
                    jsonData.getInt("countdown"),
                    jsonData.getString("expire"),
                    jsonData.getInt("coin"));
        } catch (Throwable ex) {
            return null;
        }
    }

}
