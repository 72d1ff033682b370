/*
 * Calls the two privacy version endpoints. One asks for the latest policy version given the
 * current one, and the other reports agreement along with a device-derived user id. Both build a
 * JSON body, post it, attach signed headers through addSign, and parse the response with Gson into
 * a PrivacyServiceResult. Each returns that result's data only when it reports OK, and null
 * otherwise.
 */
package com.evlerio.home.personal.privacy;

import android.text.TextUtils;

import com.evlerio.core.sys.DigestUtils;
import com.evlerio.home.DkHomeEnv;
import com.evlerio.home.domain.account.AccountManager;
import com.evlerio.home.utils.SimpleGsonUtil;
import com.evlerio.reader.BaseEnv;
import com.evlerio.reader.DkUserWebService;
import com.evlerio.reader.common.webservices.HttpRequest;
import com.evlerio.reader.common.webservices.WebSession;
import com.evlerio.reader.domain.account.BaseAccountManager;
import com.evlerio.reader.services.LoginAccountInfo;
import com.google.gson.reflect.TypeToken;

import java.util.Arrays;

import org.json.JSONObject;

public class PrivacyVersionService extends DkUserWebService {
    private static final String APP_ID = "YOUR_APP_ID";
    private static final String APP_KEY = "YOUR_APP_KEY";

    public PrivacyVersionService(WebSession ownerSession, LoginAccountInfo account) {
        super(ownerSession, account);
    }

    /**
     * Adds time, sign and deviceId headers. The sign is computed over the request's body bytes, so
     * it must run after the body is set. A null request is returned unchanged.
     */
    private static HttpRequest addSign(HttpRequest request) {
        if (request != null) {
            long time = System.currentTimeMillis();
            String sign = sign(APP_KEY, time, new String(request.data()));
            request.addHeader("time", String.valueOf(time));
            request.addHeader("sign", sign);
            request.addHeader("deviceId", AccountManager.get().getLoginCookie().mDeviceId);
        }
        return request;
    }

    /**
     * Sorts the body's characters, then takes an md5 digest of the sorted body, the time and the
     * key joined together. For example, body "ba", time 5 and key "k" are hashed as "ab5k". A null
     * or empty body contributes nothing.
     */
    public static String sign(String appKey, long currentTime, String body) {
        String enBody = "";
        if (!TextUtils.isEmpty(body)) {
            char[] chars = body.toCharArray();
            Arrays.sort(chars);
            enBody = new String(chars);
        }

        return DigestUtils.sum(String.format("%s%s%s", enBody, currentTime, appKey), "md5");
    }

    public PrivacyInfoBean getPrivacyVersion(String url, String version) throws Exception {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("appId", APP_ID);
        jsonObject.put("currVersion", version);

        HttpRequest httpRequest = createPostJsonRequest(true, url, jsonObject.toString());
        httpRequest = addSign(httpRequest);

        String responseResult = getStringContent(execute(httpRequest), "UTF-8");
        PrivacyServiceResult<PrivacyInfoBean> serviceResult = SimpleGsonUtil.fromJson(responseResult,
                new TypeToken<PrivacyServiceResult<PrivacyInfoBean>>() {
                }.getType());

        // A null parse result or a result that is not OK yields null, which the caller treats as
        // no data.
        if (serviceResult != null && serviceResult.isResultOk()) {
            return serviceResult.getData();
        }
        return null;
    }

    public AgreeResultBean agreesPrivacyVersion(String url, String version) throws Exception {
        String imei = BaseAccountManager.get().getImeiMd5(); // imei
        String oaid = BaseEnv.get().getOaid();
        // The user id falls back in order: the getImeiMd5 value, then the OAID, then
        // getAndroidIdAsMd5. For example, with no IMEI value and an OAID present, the OAID is
        // used.
        String finalUserId = TextUtils.isEmpty(imei)
                ? (TextUtils.isEmpty(oaid) ? DkHomeEnv.get().getAndroidIdAsMd5() : oaid) : imei;
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("appId", APP_ID);
        jsonObject.put("userId", finalUserId);
        // The version argument is sent as remarks. PrivacyVersionManager passes its whole
        // agreement JSON string here.
        jsonObject.put("remarks", version);
        // Null identifiers are sent as empty strings rather than omitted.
        jsonObject.put("imeiMD5", imei == null ? "" : imei);
        jsonObject.put("oaid", oaid == null ? "" : oaid);

        HttpRequest httpRequest = createPostJsonRequest(true, url, jsonObject.toString());
        httpRequest = addSign(httpRequest);

        String responseResult = getStringContent(execute(httpRequest), "UTF-8");
        PrivacyServiceResult<AgreeResultBean> serviceResult = SimpleGsonUtil.fromJson(responseResult,
                new TypeToken<PrivacyServiceResult<AgreeResultBean>>() {
                }.getType());
        if (serviceResult != null && serviceResult.isResultOk()) {
            return serviceResult.getData();
        }
        return null;
    }
}
