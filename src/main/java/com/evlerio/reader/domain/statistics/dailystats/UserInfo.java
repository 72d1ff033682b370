package com.evlerio.reader.domain.statistics.dailystats;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Who sends the records: the first entry of every upload. toString gives its JSON.
 */
public class UserInfo {
    public String userId;
    public String deviceId;
    public String imeiMd5;
    public String deviceType;
    public String version;
    public String channel;

    @Override
    public String toString() {
        JSONObject json = new JSONObject();
        try {
            json.put("user_id", userId);
            json.put("device_id", deviceId);
            json.put("imei_md5", imeiMd5);
            json.put("device_type", deviceType);
            json.put("version", version);
            json.put("channel", channel);
        } catch (JSONException e) {
            // the keys are fixed and the values strings
        }
        return json.toString();
    }
}
