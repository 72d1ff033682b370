/*
 * Signs requests to a remote distribution API and fetches content certificates for media items.
 * Both signing paths add a seller id, a SHA-1 hashed device id and, when a personal account
 * exists, a SHA-1 hashed account uuid. They then sort the parameters by name, join them as
 * name=value pairs together with a secret key, and keep part of an MD5 sum as checkSum.
 * getSignedUrl carries the signature in a query string, while queryCert sends signed JSON in a
 * POST body through a WebSession and reports through OnQueryCertResult.
 */
package com.evlerio.reader.domain.bookshelf;

import android.net.Uri;
import android.text.TextUtils;

import com.dangdang.reader.dread.jni.DrmWarp;
import com.evlerio.core.net.UriUtils;
import com.evlerio.core.sys.DigestUtils;
import com.evlerio.core.sys.NamedValue;
import com.evlerio.reader.ReaderEnv;
import com.evlerio.reader.common.webservices.HttpRequest;
import com.evlerio.reader.common.webservices.WebService;
import com.evlerio.reader.common.webservices.WebSession;
import com.evlerio.reader.domain.account.Account;
import com.evlerio.reader.domain.account.AccountManager;
import com.evlerio.reader.domain.account.PersonalAccount;
import com.evlerio.reader.domain.store.DefaultSessionConfig;

import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class DdEpubHelper {
    public static final String API_HOST = "http://distribute.dangdang.com";
    public static final String API_PREFIX = "http://distribute.dangdang.com/open-api/v1";
    private static final String ENCRPT_KEY = "YOUR_ENCRYPTION_KEY";
    private static final String ENCRPT_KEY2 = "YOUR_ENCRYPTION_KEY2";
    private static final String SALER_ID = "YOUR_SALER_ID";

    public interface OnQueryCertResult {
        void onQueryCertError();

        void onQueryCertOk(boolean isFull, String cert);
    }

    /**
     * For a url without a query the signing parameters follow '?', otherwise '&'. The key joins
     * the checksum input but not the returned url, which only gains checkSum.
     */
    public static String getSignedUrl(String url) {
        StringBuilder sb = new StringBuilder();
        sb.append(String.format("salerId=%s&deviceId=%s", SALER_ID, hashedDeviceId()));
        String user_id = hashedUserId();
        if (!TextUtils.isEmpty(user_id)) {
            sb.append("&salerUserId=" + user_id);
        }
        String url2 = TextUtils.isEmpty(UriUtils.safeParseUri(url).getQuery()) ? url + "?" + sb.toString() : url + "&" + sb.toString();
        List<NamedValue<String>> params = new LinkedList<>();
        Uri uri = UriUtils.safeParseUri(url2);
        // getQueryParameter returns the decoded first value, so a repeated name contributes once.
        for (String name : uri.getQueryParameterNames()) {
            params.add(new NamedValue(name, uri.getQueryParameter(name)));
        }
        params.add(new NamedValue("encryptionKey", ENCRPT_KEY));
        String checkSum = checkSum(stringParams(params));
        return uri.toString() + "&checkSum=" + checkSum;
    }

    /**
     * At most two requests are made: if the partial query also fails, its error goes straight to
     * the caller.
     */
    public static void queryCert(final String mediaId, final OnQueryCertResult onResult) {
        // Try the full certificate first, falling back to the partial one on error
        queryCert(mediaId, true, new OnQueryCertResult() {

            @Override
            public void onQueryCertOk(boolean isFull, String cert) {
                onResult.onQueryCertOk(isFull, cert);
            }

            @Override
            public void onQueryCertError() {
                DdEpubHelper.queryCert(mediaId, false, onResult);
            }
        });
    }

    public static void queryCert(final String mediaId, final boolean isFull, final OnQueryCertResult onResult) {
        new WebSession(DefaultSessionConfig.VALUE) {
            private String mCert;

            @Override
            protected void onSessionTry() throws Exception {
                WebService ws = new WebService(this);
                JSONObject params = new JSONObject();
                params.put("mediaId", mediaId);
                params.put("isFull", isFull);
                // Signing must come after the mediaId and isFull puts; only String values enter
                // the checksum, so isFull is left out of it.
                DdEpubHelper.signJsonParams(params);
                JSONObject result = ws.getJsonContent(ws.execute(new HttpRequest.Builder().url(DdEpubHelper.API_PREFIX + "/media/cert").method("POST").data(params.toString().getBytes("utf-8")).build()));
                // A missing data or cert field is swallowed, leaving mCert null so
                // onSessionSucceeded reports an error.
                try {
                    this.mCert = result.getJSONObject("data").getString("cert");
                } catch (Exception e) {
                }
            }

            @Override
            protected void onSessionSucceeded() {
                // A completed request with an empty cert is treated like a failed session.
                if (TextUtils.isEmpty(this.mCert)) {
                    onResult.onQueryCertError();
                } else {
                    onResult.onQueryCertOk(isFull, this.mCert);
                }
            }

            @Override
            protected void onSessionFailed() {
                onResult.onQueryCertError();
            }
        }.open();
    }

    /**
     * checkSum is put last, so it is not part of its own input; salerUserId is omitted without a
     * personal account.
     */
    private static void signJsonParams(JSONObject json) throws JSONException {
        json.put("salerId", SALER_ID);
        json.put("deviceId", hashedDeviceId());
        json.put("deviceKey", publicKey());
        if (!TextUtils.isEmpty(hashedUserId())) {
            json.put("salerUserId", hashedUserId());
        }
        List<NamedValue<String>> params = new LinkedList<>();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object value = json.get(key);
            if (value instanceof String) {
                params.add(new NamedValue(key, (String) value));
            }
        }
        params.add(new NamedValue("encryptionKey", ENCRPT_KEY2));
        String checkSum = checkSum(stringParams(params));
        json.put("checkSum", checkSum);
    }

    /**
     * Sorts the list in place by name, then joins entries unencoded, e.g. b=2 and a=1 become
     * a=1&b=2.
     */
    private static String stringParams(List<NamedValue<String>> params) {
        Collections.sort(params, new Comparator<NamedValue<String>>() {

            @Override
            public int compare(NamedValue<String> namedValue1, NamedValue<String> namedValue2) {
                return namedValue1.getName().compareTo(namedValue2.getName());
            }
        });
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < params.size(); i++) {
            NamedValue<String> param = params.get(i);
            if (i > 0) {
                sb.append("&");
            }
            sb.append(param.getName() + "=" + param.getValue());
        }
        return sb.toString();
    }

    /**
     * Keeps characters 8 through 23 of the MD5 sum, sixteen in all.
     */
    private static String checkSum(String s) {
        return DigestUtils.sum(s, "md5").substring(8, 24);
    }

    private static String hashedDeviceId() {
        return DigestUtils.sum(ReaderEnv.get().getDeviceId(), "sha1");
    }

    /**
     * The empty string tells callers to skip the salerUserId field.
     */
    private static String hashedUserId() {
        Account account = AccountManager.get().getAccount(PersonalAccount.class);
        if (account == null || account.isEmpty()) {
            return "";
        }
        return DigestUtils.sum(account.getAccountUuid(), "sha1");
    }

    /**
     * Sends an empty deviceKey when getPublicKeyN reports -1.
     */
    private static String publicKey() {
        DrmWarp drmWarp = DrmWarp.getInstance();
        if (drmWarp.getPublicKeyN() != -1) {
            return drmWarp.getPublicKey();
        }
        return "";
    }
}
