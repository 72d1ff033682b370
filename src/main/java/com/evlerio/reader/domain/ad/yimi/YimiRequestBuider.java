/*
 * Builds the signed POST request for an ad service. Callers set the url, tag ids and version, plus
 * optional fiction id, ad counts and extra context, through the chained setters, then call
 * build(). build() turns the fields into a clientInfo JSON through getClientInfo and sorts the
 * appKey, clientInfo and v form parameters by name. It then appends an MD5 signature from getSign
 * over those sorted pairs. It returns null when required fields are missing or any step throws.
 */
package com.evlerio.reader.domain.ad.yimi;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.evlerio.core.sys.NamedValue;
import com.evlerio.reader.DkApp;
import com.evlerio.reader.ReaderEnv;
import com.evlerio.reader.common.network.NetworkMonitor;
import com.evlerio.reader.common.webservices.HttpRequest;
import com.evlerio.reader.domain.account.AccountManager;
import com.miui.deviceid.IdentifierManager;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import braneto.os.SystemProperties;

import net.oauth.OAuth;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class YimiRequestBuider {
    private static final String CHARSET = "UTF-8";

    private static final String CONTENT_TYPE = "application/x-www-form-urlencoded";

    private static final String MI_MARKET_PACKAGE_NAME = "com.xiaomi.market";

    private static final String GOOGLE_PAY_PACKAGE_NAME = "com.android.vending";

    private String mUrl;

    private String mFictionId;

    private String[] mTagIds;

    private String mVersion;

    /**
     * Ad counts match tag ids by index; a tag id with no count at its index asks for "1".
     */
    private String[] mAdCounts;

    /**
     * Each entry is copied into clientInfo's "context" object, which is left out when the map is
     * null or empty.
     */
    private Map<String, String> mExtraContext;

    public YimiRequestBuider url(String url) {
        mUrl = url;
        return this;
    }

    public YimiRequestBuider mFictionId(String fictionId) {
        mFictionId = fictionId;
        return this;
    }

    public YimiRequestBuider mTagIds(String[] tagIds) {
        mTagIds = tagIds;
        return this;
    }

    public YimiRequestBuider version(String version) {
        mVersion = version;
        return this;
    }

    public YimiRequestBuider adCount(String[] adCount) {
        mAdCounts = adCount;
        return this;
    }

    public YimiRequestBuider extraInfo(Map<String, String> info) {
        mExtraContext = info;
        return this;
    }

    public HttpRequest build() {
        // The url and version must be non-empty and at least one tag id present, else no request
        // is built.
        if (TextUtils.isEmpty(mUrl)
                || mTagIds.length == 0
                || TextUtils.isEmpty(mVersion)) {
            return null;
        }
        try {
            // If getClientInfo returns null, the toString call below throws and the catch turns
            // the result into null.
            JSONObject clientInfo = getClientInfo(mExtraContext);

            HttpRequest.Builder requestBuilder = new HttpRequest.Builder();
            requestBuilder.url(mUrl);
            requestBuilder.method("POST");
            List<NamedValue<String>> requestValue = new ArrayList<>();
            requestValue.add(new NamedValue<>("appKey", "EVLERIO"));
            requestValue.add(new NamedValue<>("clientInfo", clientInfo.toString()));
            requestValue.add(new NamedValue<>("v", mVersion));
            //每次签名前需要按请求参数名的字典序排序。
            Collections.sort(requestValue, new Comparator<NamedValue<String>>() {
                @Override
                public int compare(NamedValue<String> o1, NamedValue<String> o2) {
                    return o1.getName().compareTo(o2.getName());
                }
            });
            //签名方法
            requestValue.add(new NamedValue<>("sign", getSign(requestValue)));
            requestBuilder.body(requestValue);
            HttpRequest httpRequest = requestBuilder.build();
            httpRequest.addHeader("Content-Type", CONTENT_TYPE + "; " + "UTF-8");
            return requestBuilder.build();
        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * 参数按字典序排序。
     * POST
     * api.ad.xiaomi.com
     * {请求path}
     * {加密参数}
     */
    private String getSign(List<NamedValue<String>> list) throws NoSuchAlgorithmException {
        // Signed text is the method, host and path lines, then name=value pairs joined by "&",
        // then the app secret. For example:
        // "POST\napi.ad.xiaomi.com\n/post/v3\nappKey=EVLERIO&clientInfo=...&v=...&appSecret=...".
        // The server must build the same text byte for byte.
        StringBuilder signSrc = new StringBuilder();
        signSrc.append("POST\n");
        signSrc.append("api.ad.xiaomi.com\n");
        signSrc.append("/post/v3\n");
        boolean first = true;
        for (NamedValue<String> requestValue : list) {
            if (!first) {
                signSrc.append("&");
            }
            // Names and values are percent-encoded before joining, so an "&" or "=" inside the
            // clientInfo JSON cannot split a pair in the signed text.
            signSrc.append(OAuth.percentEncode(requestValue.getName())).append("=").append(OAuth.percentEncode(requestValue.getValue()));
            first = false;
        }
        // 服务分发唯一KEY—SECRET
        signSrc.append("&appSecret=").append("YOUR_APP_SECRET");
        MessageDigest md = MessageDigest.getInstance("MD5");
        md.update(getBytes(signSrc.toString()));
        // BigInteger(1, …) reads the 16-byte digest as unsigned, and %032x left-pads with zeros,
        // so a digest starting with byte 0x0a yields "0a…" of 32 hex digits rather than a shorter
        // string.
        return String.format("%1$032x", new BigInteger(1, md.digest()));
    }

    /**
     * Uses UTF-8 and falls back to the platform default charset only if the named charset is
     * unsupported.
     */
    private static byte[] getBytes(String s) {
        try {
            return s.getBytes(CHARSET);
        } catch (UnsupportedEncodingException e) {
            return s.getBytes(Charset.defaultCharset());
        }
    }


    /**
     * Assembles the deviceInfo, userInfo, appInfo, impRequests and appsVersionInfo objects, and
     * adds contentInfo and context only when present. Any JSONException discards the whole object
     * and returns null.
     */
    private JSONObject getClientInfo(Map<String, String> extraContext) {
        JSONObject clientInfo = new JSONObject();

        try {
            JSONObject deviceInfo = new JSONObject();
            deviceInfo.put("os", "android");
            deviceInfo.put("make", Build.MANUFACTURER);
            deviceInfo.put("model", SystemProperties.get("ro.product.model"));
            deviceInfo.put("isInter", false);
            deviceInfo.put("device", Build.DEVICE);
            deviceInfo.put("androidVersion", Build.VERSION.RELEASE);
            // miuiVersion is added only when ReaderEnv.onMiui() is true; an error here leaves that
            // key out without affecting the rest.
            try {
                if (ReaderEnv.get().onMiui()) {
                    deviceInfo.put("miuiVersion", SystemProperties.get("ro.build.version.incremental"));
                }
            } catch (Throwable ex) {
                //ignore
            }

            JSONObject userInfo = new JSONObject();
            userInfo.put("imei", AccountManager.get().getImeiMd5());
            userInfo.put("androidId", ReaderEnv.get().getDeviceId());
            // The oaid key is always written: the identifier when supported and non-empty, else an
            // empty string.
            if (IdentifierManager.isSupported()) {
                String oaid = IdentifierManager.getOAID(DkApp.get().getApplicationContext());
                if (!TextUtils.isEmpty(oaid)) {
                    userInfo.put("oaid", oaid);
                } else {
                    userInfo.put("oaid", "");
                }
            } else {
                userInfo.put("oaid", "");
            }
            // networkType is the TelephonyManager network type constant written as a decimal
            // string.
            userInfo.put("networkType", String.valueOf(((TelephonyManager) (DkApp.get().getSystemService(Context.TELEPHONY_SERVICE))).getNetworkType()));
            // Any state other than Wi-Fi connected, including no connection, is reported as "4g".
            userInfo.put("connectionType", NetworkMonitor.get().isWifiConnected() ? "wifi" : "4g");
            userInfo.put("locale", getLocale());
            userInfo.put("country", getRegion());

            JSONObject appInfo = new JSONObject();
            appInfo.put("packageName", DkApp.get().getPackageName());
            appInfo.put("version", ReaderEnv.get().getVersionCode());

            JSONArray impRequests = new JSONArray();
            // Tag ids ["a","b"] with counts ["3"] give [{tagId:a, adsCount:3}, {tagId:b,
            // adsCount:1}].
            for (int i = 0; i < mTagIds.length; i++) {
                JSONObject impRequest = new JSONObject();
                String tagId = mTagIds[i];
                String adCount = "1";
                if (mAdCounts.length > i) {
                    adCount = mAdCounts[i];
                }
                impRequest.put("tagId", tagId);
                impRequest.put("adsCount", adCount);
                impRequests.put(impRequest);
            }

            JSONObject appsVersionInfo = new JSONObject();
            // Each app version is added only when its package lookup succeeds, so a package that
            // is not installed leaves its key out.
            try {
                appsVersionInfo.put("mimarketVersion", DkApp.get().getPackageManager().getPackageInfo(MI_MARKET_PACKAGE_NAME, 0).versionCode);
            } catch (Throwable throwable) {
                //ignore
            }

            try {
                appsVersionInfo.put("mimarketVersion", DkApp.get().getPackageManager().getPackageInfo(MI_MARKET_PACKAGE_NAME, 0).versionCode);
            } catch (Throwable throwable) {
                //ignore
            }

            try {
                appsVersionInfo.put("googleplayVersion", DkApp.get().getPackageManager().getPackageInfo(GOOGLE_PAY_PACKAGE_NAME, 0).versionCode);
            } catch (Throwable throwable) {
                //ignore
            }

            clientInfo.put("deviceInfo", deviceInfo);
            clientInfo.put("userInfo", userInfo);
            clientInfo.put("appInfo", appInfo);
            clientInfo.put("impRequests", impRequests);
            // contentInfo.ref carries the fiction id and is sent only when that id is non-empty.
            if (!TextUtils.isEmpty(mFictionId)) {
                JSONObject content = new JSONObject();
                content.put("ref", mFictionId);
                clientInfo.put("contentInfo", content);
            }
            clientInfo.put("appsVersionInfo", appsVersionInfo);
            if (extraContext != null && !extraContext.isEmpty()) {
                JSONObject context = new JSONObject();
                for (String key : extraContext.keySet()) {
                    String value = extraContext.get(key);
                    context.put(key, value);
                }
                clientInfo.put("context", context);
            }

        } catch (JSONException e) {
            return null;
        }
        return clientInfo;
    }

    public static String getLocale() {
        // Locale.toString gives forms such as "en_US"; the result is an empty string when no
        // default is set.
        return Locale.getDefault() != null ? Locale.getDefault().toString() : "";
    }

    public static String getRegion() {
        // Takes the first non-empty value of three system properties in order, then the default
        // locale's country, which may itself be empty.
        String region = SystemProperties.get("ro.miui.region", "");
        if (TextUtils.isEmpty(region)) {
            region = SystemProperties.get("ro.product.locale.region", "");
        }
        if (TextUtils.isEmpty(region)) {
            region = SystemProperties.get("persist.sys.country", "");
        }
        if (TextUtils.isEmpty(region)) {
            region = Locale.getDefault().getCountry();
        }
        return region;
    }

}
