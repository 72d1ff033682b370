/*
 * Records one click as a set of view identifiers (id, visible text, content description, layout,
 * item position), plus optional extra-info and early-access strings, and turns it into a compact
 * JSON record. Two clicks are equal when every identifier string and the early-access string match
 * and their creation times are at most 5000 ms apart. compareTo runs that test first, so a TreeSet
 * keeps one entry for such near-simultaneous repeats and pools their extra info. Otherwise it
 * orders field by field with nulls first, then by creation time.
 */
package com.evlerio.reader.domain.statistics.auto.data;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.evlerio.reader.domain.statistics.auto.processor.JsonUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class AutoLogClickEvent implements AutoLogEvent, Comparable<AutoLogClickEvent> {
    public final String id;
    public final String text;
    public final String contentDescription;
    public final String layout;
    public final String itemPosition;
    public final long timestamp;
    /**
     * Unlike the identifier fields this can change after construction, through appendExtraInfo and
     * mergeExtraInfo; it is usually a JSON object string, but toJson also accepts plain text.
     */
    public String extraInfo;
    public String earlyAccessInfo;

    /**
     * Time window in milliseconds for equals; the check uses ">" so a gap of exactly 5000 still
     * counts as the same click.
     */
    private static final int MIN_EVENT_INTERVAL = 5000;

    public AutoLogClickEvent(String id, String text, String description, String layout, String itemPosition, String extraInfo) {
        this.id = id;
        this.text = text;
        this.contentDescription = description;
        this.layout = layout;
        this.extraInfo = extraInfo;
        this.itemPosition = itemPosition;
        // The time is fixed when the object is built, so building twice from one builder gives two
        // stamps that equals compares against the window.
        this.timestamp = System.currentTimeMillis();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;

        if (!(o instanceof AutoLogClickEvent)) return false;
        AutoLogClickEvent event = (AutoLogClickEvent) o;
        // extraInfo is not compared, so clicks that differ only in extra info are equal; with all
        // strings matching, stamps 1000 and 6000 are equal (gap 5000) but 1000 and 6001 are not.
        return !(!TextUtils.equals(id, event.id)
                || !TextUtils.equals(text, event.text)
                || !TextUtils.equals(contentDescription, event.contentDescription)
                || !TextUtils.equals(layout, event.layout)
                || !TextUtils.equals(itemPosition, event.itemPosition)
                || !TextUtils.equals(earlyAccessInfo, event.earlyAccessInfo)
                || Math.abs(timestamp - event.timestamp) > MIN_EVENT_INTERVAL);
    }

    @Override
    public String toString() {
        return "click => " + toJson().toString();
    }

    @NonNull
    @Override
    public JSONObject toJson() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.putOpt("id", id);
            // At most one of "txt" and "des" is written: a non-empty description hides the text.
            if (TextUtils.isEmpty(contentDescription)) {
                jsonObject.putOpt("txt", text);
            } else {
                jsonObject.putOpt("des", contentDescription);// 优先使用 contentDescription
            }
            jsonObject.putOpt("la", layout);
            jsonObject.putOpt("pos", itemPosition);

            try {
                // A null or non-JSON extraInfo makes this parse throw and lands in the catch
                // below; putOpt skips a null value, so a null extraInfo adds no "ex" key.
                JSONObject extraInfoJson = new JSONObject(extraInfo);

                // Example: extraInfo {"pos":"3","k":"v"} overwrites "pos" with "3" and writes "ex"
                // as {"k":"v"}; {"pos":"3"} alone leaves no "ex". The remove only touches this
                // parsed copy, not the stored string.
                if (!TextUtils.isEmpty(extraInfoJson.optString("pos"))) {
                    jsonObject.putOpt("pos", extraInfoJson.optString("pos"));// 优先使用extraInfo里面的pos
                    extraInfoJson.remove("pos");
                }
                if (extraInfoJson.length() > 0)
                    jsonObject.putOpt("ex", extraInfoJson);// 如果extraInfoJson还有字段，放入ex字段里
            } catch (Throwable e) {
                jsonObject.putOpt("ex", extraInfo);// 如果不是json，直接把原始字符串放入ex字段
            }
            // 处理 earlyAccess 配置
            try {
                // A null or unparsable early-access string throws here and simply leaves out
                // "config".
                jsonObject.put("config", new JSONObject(earlyAccessInfo));// 如果是json，就放在config字段里面
            } catch (Throwable ignored) {
            }
            jsonObject.putOpt("ts", timestamp);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    @Override
    public void appendExtraInfo(String extraInfo) {
        try {
            // An empty current value is replaced outright, even by a non-JSON string; otherwise
            // both must parse, and if either fails the catch keeps the old value.
            if (TextUtils.isEmpty(this.extraInfo)) {
                this.extraInfo = extraInfo;
            } else {
                JSONObject o1 = new JSONObject(this.extraInfo);
                JSONObject o2 = new JSONObject(extraInfo);
                JSONObject newJson = JsonUtil.merge(o1, o2);
                this.extraInfo = newJson.toString();
            }
        } catch (Throwable ignored) {
        }
    }

    @Override
    public void appendEarlyAccessInfo(String earlyAccessInfo) {
        this.earlyAccessInfo = earlyAccessInfo;
    }

    @Override
    public boolean hasEarlyAccessInfo() {
        return !TextUtils.isEmpty(earlyAccessInfo);
    }

    @Override
    public long timestamp() {
        return timestamp;
    }

    /**
     * itemPosition and earlyAccessInfo are not checked, so an event holding only those still
     * counts as empty.
     */
    public boolean isEmpty() {
        return TextUtils.isEmpty(id) && TextUtils.isEmpty(text) && TextUtils.isEmpty(contentDescription)
                && TextUtils.isEmpty(layout) && TextUtils.isEmpty(extraInfo);
    }

    /**
     * Called from compareTo when two clicks are equal, so that both end up with pooled extra info.
     * If both strings are set, keys of the other event win: {"a":1} and {"a":0,"b":2} give
     * {"a":0,"b":2}. That result is then passed through appendExtraInfo on each side. If only one
     * side is empty, it takes the other's string. A parse failure prints the trace and changes
     * neither.
     */
    private void mergeExtraInfo(@NonNull AutoLogClickEvent event) {
        if (TextUtils.equals(this.extraInfo, event.extraInfo))
            return;
        if (!TextUtils.isEmpty(this.extraInfo) && !TextUtils.isEmpty(event.extraInfo)) {
            try {
                JSONObject json1 = new JSONObject(this.extraInfo);
                JSONObject json2 = new JSONObject(event.extraInfo);
                // names() returns null for an object with no keys, hence the null test on every
                // pass.
                for (int i = 0; json2.names() != null && i < json2.names().length(); i++) {
                    String key = json2.names().getString(i);
                    json1.putOpt(key, json2.opt(key));
                }
                this.appendExtraInfo(json1.toString());
                event.appendExtraInfo(json1.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (TextUtils.isEmpty(extraInfo)) {
            this.appendExtraInfo(event.extraInfo);
        } else if (TextUtils.isEmpty(event.extraInfo)) {
            event.appendExtraInfo(extraInfo);
        }
    }

    @Override
    public int compareTo(@NonNull AutoLogClickEvent another) {
        // This test comes before the null check; AutoLogEventUtils.equals returns false for a null
        // argument, so null still reaches the check below. On a match, a TreeSet.add of a repeat
        // click merges its extra info into the stored event as a side effect.
        if (AutoLogEventUtils.equals(this, another)) {
            mergeExtraInfo(another);
            return 0;
        }
        if (another == null)
            return 1;
        int cmp = StringUtils.compare(id, another.id);
        if (cmp != 0) {
            return cmp;
        }
        cmp = StringUtils.compare(layout, another.layout);
        if (cmp != 0) {
            return cmp;
        }
        cmp = StringUtils.compare(text, another.text);
        if (cmp != 0) {
            return cmp;
        }
        cmp = StringUtils.compare(contentDescription, another.contentDescription);
        if (cmp != 0) {
            return cmp;
        }
        cmp = StringUtils.compare(itemPosition, another.itemPosition);
        if (cmp != 0) {
            return cmp;
        }
        cmp = StringUtils.compare(extraInfo, another.extraInfo);
        if (cmp != 0) {
            return cmp;
        }
        cmp = StringUtils.compare(earlyAccessInfo, another.earlyAccessInfo);
        if (cmp != 0) {
            return cmp;
        }
        // Every compared field matches here, so equals failed only on the time window: the gap
        // exceeds 5000 ms and the older click sorts first.
        return timestamp() - another.timestamp() < 0 ? -1 : 1;
    }
}
