// Stand-in for the Alipay client helper: turns "a=b&c=d" order text into JSON.
package com.alipay.android.client;

import org.json.JSONObject;

public class BaseHelper {
    public static JSONObject string2JSON(String src, String split) {
        JSONObject json = new JSONObject();
        if (src == null) {
            return json;
        }
        for (String pair : src.split(java.util.regex.Pattern.quote(split))) {
            int eq = pair.indexOf('=');
            if (eq <= 0) {
                continue;
            }
            String value = pair.substring(eq + 1);
            if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
                value = value.substring(1, value.length() - 1);
            }
            try {
                json.put(pair.substring(0, eq), value);
            } catch (Exception e) {
                // a bad key is skipped
            }
        }
        return json;
    }
}
