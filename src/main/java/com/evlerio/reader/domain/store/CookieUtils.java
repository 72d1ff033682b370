/*
 * Builds the semicolon-separated cookie string for requests by reading identifiers from several
 * app-wide singletons. Device id, app id, build and channel are always written. The other fields
 * are appended only when they have a value. Finally the same builder is passed to CookieAddUtils
 * so it can append further entries.
 */
package com.evlerio.reader.domain.store;

import android.text.TextUtils;

import com.evlerio.reader.BaseEnv;
import com.evlerio.reader.BasePrivacyManager;
import com.evlerio.reader.CookieAddUtils;
import com.evlerio.reader.domain.account.BaseAccountManager;
import com.evlerio.reader.domain.cloud.push.PushManager;

import java.net.URLEncoder;
import java.util.Locale;

public class CookieUtils {



    /**
     * Every pair is written as key=value followed by ';'. Any exception from the singletons or
     * from the URL encoder propagates to the caller.
     */
    public static String generateCookie() throws Exception {
        StringBuilder buffer = new StringBuilder();
        // The device id key name comes from the privacy manager rather than being fixed, and these
        // four values are inserted as read.
        buffer.append(String.format(BasePrivacyManager.get().getDeviceIdParamName() + "=%s;app_id=%s;build=%s;channel=%s;", BaseEnv.get().getDeviceId(), BaseEnv.get().getAppId(),
                BaseEnv.get().getVersionCode(), BaseEnv.get().getDistChannel()));

        // browse=1 is added only while privacy consent has not been given.
        if(!BasePrivacyManager.get().isPrivacyAgreed()){
            buffer.append(String.format(Locale.US, "browse=%d;", 1));
        }

        int userType = DkStoreCacheManager.get().getUserType();
        // Negative user types are left out, while zero and above are sent; for example, 0 gives
        // user_type=0;.
        if (userType >= 0) {
            buffer.append(String.format(Locale.US, "user_type=%d;", userType));
        }

        String randomId = BaseEnv.get().getEarlyAccessId();
        if (!TextUtils.isEmpty(randomId)) {
            buffer.append(String.format("random_id=%s;", randomId));
        }

        if (!TextUtils.isEmpty(BaseAccountManager.get().getImeiMd5())) {
            buffer.append(String.format("device_hash=%s;", BaseAccountManager.get().getImeiMd5()));
        }

        String oaid = BaseEnv.get().getOaid();
        if(!TextUtils.isEmpty(oaid)){
            buffer.append(String.format("oaid=%s;", oaid));
        }

        String regId = PushManager.get().getRegId();
        if (!TextUtils.isEmpty(regId)) {
            // The push registration id is URL-encoded as UTF-8, so characters such as ';' or '='
            // in it become percent escapes and cannot split the cookie.
            buffer.append(String.format("reg_id=%s;", URLEncoder.encode(regId, "UTF-8")));
        }

        {
            String deviceIdMd5s = BaseAccountManager.get().getDeviceIdSetString();
            if (!TextUtils.isEmpty(deviceIdMd5s)) {
                buffer.append(String.format("device_hash_set=%s;", deviceIdMd5s));
            }
        }

        // Runs last, so anything it appends follows the built-in entries in the same buffer.
        CookieAddUtils.addAllCookie(buffer);

        return String.valueOf(buffer);
    }
}
