/*
 * Records the display of a layout with an optional id, extra info and early-access info, stamped
 * with its creation time, and turns it into JSON. Equality needs all four strings to match and the
 * stamps to be at most 5000 ms apart. compareTo applies that first, so a TreeSet keeps one entry
 * per repeat within the window. Otherwise it orders by id, layout, extra info and early-access
 * info, with nulls first, then by time. Unlike the click event, a match merges nothing.
 */
package com.evlerio.reader.domain.statistics.auto.data;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.evlerio.reader.domain.statistics.auto.processor.JsonUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class AutoLogViewEvent implements AutoLogEvent, Comparable<AutoLogViewEvent> {
    /**
     * Assigned only through id(), after construction.
     */
    private String mId;
    private final String mLayout;
    private String mExtraInfo;
    private String mEarlyAccessInfo;
    private final long timestamp;

    /**
     * Same millisecond window as the click event; a gap of exactly 5000 still counts as equal.
     */
    private static final int MIN_EVENT_INTERVAL = 5000;

    public AutoLogViewEvent(String layout, String extraInfo) {
        this.mLayout = layout;
        this.timestamp = System.currentTimeMillis();
        this.mExtraInfo = extraInfo;
    }

    public AutoLogViewEvent(String layout) {
        this.mLayout = layout;
        this.timestamp = System.currentTimeMillis();
        this.mExtraInfo = null;
    }

    public void id(String id) {
        this.mId = id;
    }

    @Override
    public JSONObject toJson() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.putOpt("la", mLayout);
            jsonObject.putOpt("id", mId);

            try {
                // There is no separate position field, so "pos" comes only from extra info:
                // {"pos":"2"} writes "pos" as "2" and no "ex". A null or non-JSON value goes to
                // the catch, where putOpt skips a null.
                JSONObject extraInfoJson = new JSONObject(mExtraInfo);

                if (!TextUtils.isEmpty(extraInfoJson.optString("pos"))) {
                    jsonObject.putOpt("pos", extraInfoJson.optString("pos"));// 优先使用extraInfo里面的pos
                    extraInfoJson.remove("pos");
                }

                if (extraInfoJson.length() > 0)
                    jsonObject.putOpt("ex", extraInfoJson);// 如果extraInfoJson还有字段，放入ex字段里
            } catch (Throwable e) {
                jsonObject.putOpt("ex", mExtraInfo);// 如果不是json，直接把原始字符串放入ex字段
            }

            // 处理 earlyAccess 配置
            try {
                // A null or unparsable early-access string makes this throw, so "config" is left
                // out.
                jsonObject.put("config", new JSONObject(mEarlyAccessInfo));// 如果是json，就放在config字段里面
            } catch (Throwable ignored) {
            }

            jsonObject.put("ts", timestamp);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;

        if (!(o instanceof AutoLogViewEvent)) return false;

        AutoLogViewEvent event = (AutoLogViewEvent) o;

        // Extra info is part of equality here, unlike in the click event, so appending to it
        // changes which events match.
        return !(!TextUtils.equals(mLayout, event.mLayout)
                || !TextUtils.equals(mId, event.mId)
                || !TextUtils.equals(mExtraInfo, event.mExtraInfo)
                || !TextUtils.equals(mEarlyAccessInfo, event.mEarlyAccessInfo)
                || Math.abs(timestamp - event.timestamp) > MIN_EVENT_INTERVAL);

    }

    @Override
    public String toString() {
        return "view => " + toJson().toString();
    }

    @Override
    public void appendExtraInfo(String extraInfo) {
        try {
            if (TextUtils.isEmpty(mExtraInfo)) {
                mExtraInfo = extraInfo;
            } else {
                JSONObject o1 = new JSONObject(mExtraInfo);
                JSONObject o2 = new JSONObject(extraInfo);
                JSONObject newJson = JsonUtil.merge(o1, o2);
                mExtraInfo = newJson.toString();
            }
        } catch (Throwable ignored) {
        }
    }

    @Override
    public void appendEarlyAccessInfo(String earlyAccessInfo) {
        this.mEarlyAccessInfo = earlyAccessInfo;
    }

    @Override
    public boolean hasEarlyAccessInfo() {
        return !TextUtils.isEmpty(mEarlyAccessInfo);
    }

    @Override
    public long timestamp() {
        return timestamp;
    }

    @Override
    public int compareTo(@NonNull AutoLogViewEvent another) {
        // Null is checked first, so a null argument sorts this event after it.
        if (another == null) {
            return 1;
        }
        if (AutoLogEventUtils.equals(this, another)) {
            return 0;
        }
        int cmp = StringUtils.compare(mId, another.mId);
        if (cmp != 0) {
            return cmp;
        }
        cmp = StringUtils.compare(mLayout, another.mLayout);
        if (cmp != 0) {
            return cmp;
        }

        cmp = StringUtils.compare(mExtraInfo, another.mExtraInfo);
        if (cmp != 0) {
            return cmp;
        }
        cmp = StringUtils.compare(mEarlyAccessInfo, another.mEarlyAccessInfo);
        if (cmp != 0) {
            return cmp;
        }
        // Every string matches here, so only the time window failed: the gap is over 5000 ms and
        // the older view sorts first.
        return timestamp() - another.timestamp() < 0 ? -1 : 1;
    }
}
