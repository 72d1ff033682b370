/*
 * Carries the auth token from a send-ticket reply. It stays empty when the data object is null or
 * lacks the key.
 */
package com.evlerio.home.personal.teenager;

import org.json.JSONObject;

public class TeenagerTicketRespond {
    private static final String AUTH_TOKEN_KEY = "auth_token";
    public String authToken = "";

    public TeenagerTicketRespond() {
    }

    public void parseJSONObject(JSONObject object) {
        if (object != null) {
            authToken = object.optString(AUTH_TOKEN_KEY);
        }
    }
}
