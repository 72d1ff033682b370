/*
 * Downloads a cloud-stored file into a local file and fetches the proxy addresses such downloads
 * can go through. downloadFile parses the bind JSON, sets up an HttpClientDownload with the
 * network class from getNetState, and writes through a KPDownloadTransControl; any exception
 * becomes KssAPIResult.Error, and whichever of the two objects was created is released.
 * getDownloadProxyHelper calls getProxies, which sends up to MAX_RETRY_TIMES signed GET requests
 * to the gallery proxies endpoint and waits for a server-given retryAfter between them.
 * getFromXiaomi builds each request by copying the base parameters, adding retry parameters,
 * signing them and then appending the signature.
 */
package cn.sybedor.kss.implement;

import android.accounts.Account;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.State;

import cn.sybedor.kss.KssDef.KssAPIResult;
import cn.sybedor.kss.KssDef.NetState;
import cn.sybedor.kss.KssDef.OnUpDownload;
import cn.sybedor.kss.appmaster.MasterHelper;
import cn.sybedor.kss.appmaster.RequestDownloadParse;
import cn.sybedor.kss.utils.NetworkUtils;
import cn.sybedor.kss.utils.NetworkUtils.HttpMethod;

import com.norlatix.common.account.ExtendedAuthToken;
import com.xiaomi.micloudsdk.CloudConfig;
import com.xiaomi.micloudsdk.exception.CloudServerException;
import com.xiaomi.micloudsdk.request.CloudRequestHelper;
import com.xiaomi.micloudsdk.utils.CloudUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;
import java.util.ArrayList;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Downloads KSS files.
 */
public class KssDownloadFile {

    /**
     * Base of the proxies endpoint; getProxies appends "/user/%s/proxies" and fills in the account
     * name.
     */
    public static final String HTTPHOST_GALLERY_V1 = CloudConfig.URL_GALLERY_BASE
            + "/mic/v1/gallery";

    /**
     * These tags serve both as keys read from server JSON responses (data, code, retryAfter) and
     * as query parameter names sent in requests (signature, type, retry, needReRequest).
     */
    public static final String JSON_TAG_DATA = "data";
    public static final String JSON_TAG_SIGNATURE = "signature";
    public static final String JSON_TAG_TYPE = "type";
    public static final String JSON_TAG_RETRY_TIME = "retry";
    public static final String JSON_TAG_CODE = "code";
    public static final String JSON_TAG_RETRY_AFTER = "retryAfter";
    public static final String JSON_TAG_NEED_RE_REQUEST = "needReRequest";

    /**
     * Only this value of the response "code" counts as success in checkXMResultCode.
     */
    public static final int CODE_OK = 0;

    /**
     * Sent, encrypted with the token's security key, as the "type" query parameter when asking for
     * download proxies.
     */
    public static final int GET_PROXIES_TYPE_DOWNLOAD = 2;

    /**
     * Caps the number of proxy requests in getProxies, so there are at most three, with retry
     * counts 0, 1 and 2.
     */
    public static final int MAX_RETRY_TIMES = 3;

    public KssAPIResult downloadFile(Context context, HttpClientProxyHelper proxyHelper,
                                     OnUpDownload myOnUpDown, JSONObject bindInfo,
                                     String filePath) {
        // new File throws NullPointerException for a null path, and this happens before the try
        // block of the overload, so it propagates instead of becoming KssAPIResult.Error.
        return downloadFile(context, proxyHelper, myOnUpDown, bindInfo, new File(filePath));
    }

    /**
     * Downloads a file from KSS storage.
     *
     * @param context       device context
     * @param proxyHelper   proxies used for the download
     * @param myOnUpDown    for status monitoring
     * @param bindInfo      download request info
     * @param destFile      local file the download is written to
     * @return              download result
     */
    public KssAPIResult downloadFile(final Context context, HttpClientProxyHelper proxyHelper,
            final OnUpDownload myOnUpDown, JSONObject bindInfo, File destFile) {         
        // ---- instantiate ---
        KssAPIResult result = KssAPIResult.Error;
        // Both start as null so that the finally block can tell which objects were actually
        // created before a failure.
        HttpClientDownload httpDown = null;
        KPDownloadTransControl pTrans = null;
        try {
            try {
                RequestDownloadParse bindResult = new RequestDownloadParse();
                // A null bindInfo or unparsable JSON throws here and is caught below, so the
                // result stays Error.
                bindResult.parseRequestDownloadInfo(bindInfo.toString());

                httpDown = new HttpClientDownload(NetworkUtils.getHttpClient(), proxyHelper);
                // The download is configured with the current network class; this may be null when
                // no connected network exists.
                httpDown.init(bindResult, myOnUpDown, getNetState(context));
                pTrans = new KPDownloadTransControl();           
                pTrans.init(destFile, true);
                // On success the result comes from the download itself; every exception path below
                // replaces it with Error.
                result = httpDown.download(pTrans);
            } catch (FileNotFoundException e) {
                result = KssAPIResult.Error;
            } catch (Exception e) {
                result = KssAPIResult.Error;
            }       
            // The return value is fixed before the finally block runs, so closing the transfer and
            // terminating the client happen after the result is decided, on both the success and
            // failure paths.
            return result;
        } finally {
            if (pTrans != null) {
                pTrans.close();
            }
            if (httpDown != null) {
                httpDown.terminal();
            }
        }
    }
    
    private static NetState getNetState(Context context) {
        ConnectivityManager conn = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Returns null when there is no connected active network, so callers cannot assume a
        // non-null state.
        if (conn == null || conn.getActiveNetworkInfo() == null
                || !conn.getActiveNetworkInfo().isConnected()) {
            return null;
        }

        NetworkInfo wifiNetInfo = conn.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        State wifiState = wifiNetInfo != null ? wifiNetInfo.getState() : null;
        // A Wi-Fi link that is still connecting is already reported as Wifi.
        if (wifiState == State.CONNECTED || wifiState == State.CONNECTING) {
            return NetState.Wifi;
        }

        NetState netClass = CloudUtils.getNetworkClass(context);
        if (netClass == NetState.MN2G) {
            return NetState.MN2G;
        } else if (netClass == NetState.MN3G || netClass == NetState.MN4G) {
            return NetState.MN3G;
        } else {
            return NetState.MN2G;
        }
    }

    /**
     * Gets the download proxy helper for current account.
     *
     * @param context device context
     * @param account account information
     * @param token   ExtendedAuthToken
     * @return        proxy helper, or null if no proxies were returned
     * @throws IllegalBlockSizeException
     * @throws BadPaddingException
     * @throws JSONException
     * @throws IOException
     * @throws URISyntaxException
     * @throws CloudServerException
     */
    public static HttpClientProxyHelper getDownloadProxyHelper(Context context, Account account,
            ExtendedAuthToken token) throws IllegalBlockSizeException, BadPaddingException,
            JSONException, IOException, URISyntaxException, CloudServerException {
        String[] urls = getProxies(context, account, token, GET_PROXIES_TYPE_DOWNLOAD);
        // An empty proxy list yields null rather than a helper with no proxies.
        if (urls.length == 0) {
            return null;
        }
        HttpClientProxyHelper helper = new HttpClientProxyHelper();
        helper.init(urls);
        return helper;
    }

    private static String[] getProxies(Context context, Account account,
            ExtendedAuthToken exttoken, int type)
            throws IllegalBlockSizeException, BadPaddingException, JSONException, IOException,
            URISyntaxException, CloudServerException {
        String url = HTTPHOST_GALLERY_V1 + "/user/%s/proxies";
        // The account name is inserted as-is into the path. For example, an account named "abc"
        // gives ".../user/abc/proxies".
        url = String.format(url, account.name);

        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair(JSON_TAG_TYPE, NetworkUtils.encodeData(
                exttoken.security, Integer.toString(type))));

        JSONObject jsonRet = null;
        for (int i = 0; i < MAX_RETRY_TIMES; i++) {
            // The same params list is passed on every attempt; getFromXiaomi adds its entries
            // to a copy of that list.
            jsonRet = getFromXiaomi(url, params, account, exttoken, i, false);
            // The loop stops at the first response whose code is 0; otherwise it tries again, up
            // to three attempts.
            if (checkXMResultCode(context, jsonRet)) {
                break;
            }
            long needSleep = 0;
            if (jsonRet != null && jsonRet.has(JSON_TAG_DATA)) {
                JSONObject data = jsonRet.getJSONObject(JSON_TAG_DATA);
                if (data.has(JSON_TAG_RETRY_AFTER)) {
                    needSleep = data.getLong(JSON_TAG_RETRY_AFTER);
                }
            }

            // retryAfter is passed to Thread.sleep, so it is read as milliseconds. The wait also
            // runs after the last failed attempt, and an interrupt restores the flag and ends the
            // request.
            if (needSleep > 0) {
                try {
                    Thread.sleep(needSleep);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw new InterruptedIOException();
                }
            }
        }
        // The last response is used whether or not its code was OK. Its "data" object must hold a
        // "list" array, or a JSONException is thrown. The list is rewrapped under "proxies" with
        // stat "OK" so that parseKssProxiesInfo can read it.
        jsonRet = new JSONObject().put("stat", "OK").put("proxies",
                jsonRet.getJSONObject(JSON_TAG_DATA).getJSONArray("list"));
        return MasterHelper.parseKssProxiesInfo(jsonRet.toString());
    }

    private static boolean checkXMResultCode(Context context, JSONObject result)
            throws JSONException {
        // A null response, a missing code or any non-zero code all count as failure, which causes
        // another attempt in getProxies.
        if (result == null) {
            return false;
        }

        if (!result.has(JSON_TAG_CODE)) {
            return false;
        }

        int resultCode = result.getInt(JSON_TAG_CODE);
        if (resultCode == CODE_OK) {
            return true;
        } else {
            return false;
        }
    }

    private static JSONObject getFromXiaomi(String url, ArrayList<NameValuePair> data,
            Account account, ExtendedAuthToken exttoken, int retryCount, boolean needReRequest)
            throws IllegalBlockSizeException, BadPaddingException, JSONException, IOException,
            URISyntaxException, CloudServerException {
        // Entries are added to a copy, not to the caller's list itself. The copy starts empty
        // when no list is given.
        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
        if (data != null) {
            params.addAll(data);
        }

        // The retry parameters are added before signing, so the signature covers them. The
        // signature itself is appended afterwards and is not part of the signed set.
        addRetryParameters(params, retryCount, needReRequest, exttoken);

        String signature = NetworkUtils.getSignature(HttpMethod.GET, url, params,
                exttoken.security);
        params.add(new BasicNameValuePair(JSON_TAG_SIGNATURE, signature));

        url = NetworkUtils.appendUrl(url, params);
        // The response body is decoded with the same security key used for signing, and the
        // cookies come from the account and token.
        String httpResult = CloudRequestHelper.httpGetRequestWithDecodeData(url,
                NetworkUtils.getCookies(account, exttoken), exttoken.security);
        // Non-JSON text throws JSONException here, so this method returns a non-null object or
        // throws.
        return new JSONObject(httpResult);
    }

    private static void addRetryParameters(ArrayList<NameValuePair> params,
            int retryCount, boolean needReRequest, ExtendedAuthToken exttoken)
            throws IllegalBlockSizeException, BadPaddingException, UnsupportedEncodingException {
        // The first attempt (count 0) sends no retry entry. Attempts 1 and 2 send the encrypted
        // strings "1" and "2".
        if (retryCount > 0) {
            params.add(new BasicNameValuePair(JSON_TAG_RETRY_TIME, NetworkUtils.encodeData(
                    exttoken.security, Integer.toString(retryCount))));
        }
        // getProxies always passes false, so on that path this entry is never added.
        if (needReRequest) {
            params.add(new BasicNameValuePair(JSON_TAG_NEED_RE_REQUEST, NetworkUtils.encodeData(
                    exttoken.security, String.valueOf(needReRequest))));
        }
    }
}
