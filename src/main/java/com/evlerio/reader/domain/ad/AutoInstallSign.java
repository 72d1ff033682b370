/*
 * Immutable pair of sign and nonce strings parsed from a JSON object. fromJson returns null for a
 * null object, or when either field is missing or empty, because optString yields an empty string
 * for an absent key.
 */
package com.evlerio.reader.domain.ad;

import android.text.TextUtils;

import org.json.JSONObject;

public class AutoInstallSign {
    public final String sign;
    public final String nonce;

    private AutoInstallSign(String sign, String nonce) {
        this.sign = sign;
        this.nonce = nonce;
    }

    public static AutoInstallSign fromJson(JSONObject object) {
        if (object == null) {
            return null;
        }
        String ingress = object.optString("sign");
        String nonce = object.optString("nonce");
        if (TextUtils.isEmpty(ingress) || TextUtils.isEmpty(nonce)) {
            return null;
        }
        return new AutoInstallSign(ingress, nonce);
    }
}
