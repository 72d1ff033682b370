package com.evlerio.reader.domain.statistics.dailystats;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The early-access feature set the device merged.
 */
public class StatEarlyAccessConfigMerged extends StatEventBase {
    private static final long serialVersionUID = 1L;

    public String config;

    @Override
    protected JSONObject toJson() throws JSONException {
        JSONObject json = super.toJson();
        json.put("config", config);
        return json;
    }
}
