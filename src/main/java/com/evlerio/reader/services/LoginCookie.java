package com.evlerio.reader.services;

import android.os.Bundle;
import android.text.TextUtils;

/**
 * The reader's device and app identity that web requests made by home carry, handed over by
 * IDkAccountService.queryLoginCookie as a Bundle.
 */
public class LoginCookie {
    public String mDeviceId = "";

    public String mAppId = "";

    public String mVersionCode = "";

    public String mChannel = "";

    public String mEarlyAccessId = "";

    public String mImeiMd5 = "";

    /**
     * Comma-separated device ids.
     */
    public String mDeviceIdSet = "";

    public LoginCookie() {
    }

    public LoginCookie(Bundle bundle) {
        mDeviceId = bundle.getString("device_id", "");
        mAppId = bundle.getString("app_id", "");
        mVersionCode = bundle.getString("version_code", "");
        mChannel = bundle.getString("channel", "");
        mEarlyAccessId = bundle.getString("early_access_id", "");
        mImeiMd5 = bundle.getString("imei_md5", "");
        mDeviceIdSet = bundle.getString("device_id_set", "");
    }

    public Bundle assemble() {
        Bundle bundle = new Bundle();
        bundle.putString("device_id", mDeviceId);
        bundle.putString("app_id", mAppId);
        bundle.putString("version_code", mVersionCode);
        bundle.putString("channel", mChannel);
        bundle.putString("early_access_id", mEarlyAccessId);
        bundle.putString("imei_md5", mImeiMd5);
        bundle.putString("device_id_set", mDeviceIdSet);
        return bundle;
    }

    /**
     * True until a cookie has been received from the reader.
     */
    public boolean isEmpty() {
        return TextUtils.isEmpty(mDeviceId);
    }

    /**
     * The request fields "_t" (epoch seconds) and "_c" (a checksum of this cookie's device id and
     * _t), in the form PublicFunc.genCsrfCode gives them.
     */
    public String[] genCsrfCode() {
        int t = (int) (System.currentTimeMillis() / 1000);
        String s = mDeviceId + "&" + t;
        int c = 0;
        for (int i = 0; i < s.length(); i++) {
            c = (c * 131 + String.valueOf(s.charAt(i)).getBytes()[0]) % 65536;
        }
        return new String[]{"_t", String.valueOf(t), "_c", String.valueOf(c)};
    }
}
