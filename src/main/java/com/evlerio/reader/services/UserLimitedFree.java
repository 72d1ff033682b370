package com.evlerio.reader.services;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The times until which a user reads serials, books and comics for free, in milliseconds since
 * the epoch (0: no such privilege). The store reports them in seconds under the keys "serial",
 * "book" and "comic"; toJson writes the same form.
 */
public class UserLimitedFree {
    public long mFictionLimitedTime = 0;

    public long mBookLimitedTime = 0;

    public long mComicLimitedTime = 0;

    public UserLimitedFree() {
    }

    /**
     * Reads the store's answer (the keys may sit at the top level or under "data").
     */
    public static UserLimitedFree analyze(JSONObject json) {
        UserLimitedFree free = new UserLimitedFree();
        if (json == null) {
            return free;
        }
        JSONObject data = json.optJSONObject("data");
        if (data == null) {
            data = json;
        }
        free.mFictionLimitedTime = data.optLong("serial", 0) * 1000L;
        free.mBookLimitedTime = data.optLong("book", 0) * 1000L;
        free.mComicLimitedTime = data.optLong("comic", 0) * 1000L;
        return free;
    }

    /**
     * Reads a stored value: {"__data__": answer with "key" = the account uuid, "__s__": time}.
     * A value stored for another account gives an empty privilege.
     */
    public static UserLimitedFree analyze(String accountUuid, String stored) {
        if (TextUtils.isEmpty(stored)) {
            return new UserLimitedFree();
        }
        try {
            JSONObject data = new JSONObject(stored).optJSONObject("__data__");
            if (data == null || !TextUtils.equals(data.optString("key"), accountUuid)) {
                return new UserLimitedFree();
            }
            return analyze(data);
        } catch (JSONException e) {
            return new UserLimitedFree();
        }
    }

    /**
     * How many of the three privileges (serial, book, comic) still run at the given time.
     */
    public int privilegeCount(long now) {
        int count = 0;
        if (mFictionLimitedTime > now) {
            count++;
        }
        if (mBookLimitedTime > now) {
            count++;
        }
        if (mComicLimitedTime > now) {
            count++;
        }
        return count;
    }

    public String toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("serial", mFictionLimitedTime / 1000L);
            json.put("book", mBookLimitedTime / 1000L);
            json.put("comic", mComicLimitedTime / 1000L);
        } catch (JSONException e) {
            // put only fails on non-finite numbers, which none of these are.
        }
        return json.toString();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof UserLimitedFree)) {
            return false;
        }
        UserLimitedFree other = (UserLimitedFree) o;
        return mFictionLimitedTime == other.mFictionLimitedTime
                && mBookLimitedTime == other.mBookLimitedTime
                && mComicLimitedTime == other.mComicLimitedTime;
    }

    @Override
    public int hashCode() {
        long h = mFictionLimitedTime * 31 * 31 + mBookLimitedTime * 31 + mComicLimitedTime;
        return (int) (h ^ (h >>> 32));
    }
}
