package com.evlerio.reader.domain.statistics.dailystats;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;

/**
 * One daily-statistics record: the event code and when it happened. toString gives the record's JSON, which
 * is what the upload sends.
 */
public class StatEventBase implements Serializable {
    private static final long serialVersionUID = 1L;

    public String event;
    public long timeStamp;

    protected JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("event", event);
        json.put("ts", timeStamp);
        return json;
    }

    @Override
    public String toString() {
        try {
            return toJson().toString();
        } catch (JSONException e) {
            return "{}";
        }
    }
}
