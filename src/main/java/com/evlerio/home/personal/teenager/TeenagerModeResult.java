/*
 * Holds the teenager state parsed from a query reply: the bound phone number, and whether the mode
 * is on, which comes solely from that phone being non-empty. A null object leaves both defaults:
 * empty phone, mode off.
 */
package com.evlerio.home.personal.teenager;

import android.text.TextUtils;

import java.io.Serializable;

import org.json.JSONObject;

public class TeenagerModeResult implements Serializable {
    private static String PHONE_KEY = "phone";

    private String phoneNum = "";

    public boolean onTeenagerMode() {
        return teenagerMode;
    }

    private boolean teenagerMode = false;

    public void parseJSONObject(JSONObject object) {
        if (object != null) {
            phoneNum = object.optString(PHONE_KEY);
            // 如果phone不为空，处于青少年模式
            teenagerMode = !TextUtils.isEmpty(phoneNum);
        }
    }

    public String getPhone() {
        return phoneNum;
    }
}
