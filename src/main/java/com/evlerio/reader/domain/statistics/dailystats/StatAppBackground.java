package com.evlerio.reader.domain.statistics.dailystats;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app went to the background after `duration` ms in the foreground.
 */
public class StatAppBackground extends StatEventBase {
    private static final long serialVersionUID = 1L;

    public long duration;

    @Override
    protected JSONObject toJson() throws JSONException {
        JSONObject json = super.toJson();
        json.put("duration", duration);
        return json;
    }
}
