/*
 * Asks the server for the parameters needed to start QR-code login. querySignature posts the app
 * package name, a millisecond timestamp and a SHA-1 signature over those two values. It then maps
 * the JSON reply into a WebQueryResult holding the status code and a QRCodeInfo. QRCodeInfo is a
 * plain value holder whose isValid check callers use before requesting the QR image.
 */
package com.evlerio.reader.domain.account;

import android.text.TextUtils;

import com.evlerio.core.sys.NamedValue;
import com.evlerio.reader.DkApp;
import com.evlerio.reader.common.webservices.HttpRequest;
import com.evlerio.reader.common.webservices.WebQueryResult;
import com.evlerio.reader.common.webservices.WebSession;
import com.evlerio.reader.domain.store.DkServerUriConfig;
import com.evlerio.reader.domain.store.DkWebService;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedList;
import java.util.List;

import okio.ByteString;

import org.json.JSONObject;

public class WxQRCodeService extends DkWebService {
    public static class QRCodeInfo {
        public final String nonce;
        public final String signature;
        public final String timestamp;

        public QRCodeInfo(String nonce, String signature, String timestamp) {
            this.nonce = nonce;
            this.signature = signature;
            this.timestamp = timestamp;
        }

        /**
         * All three fields must be non-empty; optString yields "" for a missing key, so an absent
         * field makes this false.
         */
        public boolean isValid() {
            return !TextUtils.isEmpty(nonce) && !TextUtils.isEmpty(signature) && !TextUtils.isEmpty(timestamp);
        }
    }

    public WxQRCodeService(WebSession webSession, Account account) {
        super(webSession, account);
    }

    public WebQueryResult<QRCodeInfo> querySignature() throws Exception {
        List<NamedValue> reqParams = new LinkedList<>();
        reqParams.add(new NamedValue("package", DkApp.get().getPackageName()));
        String timestamp = "" + System.currentTimeMillis();
        reqParams.add(new NamedValue("timestamp", timestamp));
        // The same timestamp string is used in both the request parameter and the signed text, so
        // the two always agree. The signed text joins package and timestamp in query form with a
        // fixed suffix.
        String src = String.format("package=%s&timestamp=%s&YOUR_SIGN_SECRET", DkApp.get().getPackageName(), timestamp);
        String sign = SHA1(src);
        reqParams.add(new NamedValue("sign", sign));
        WebQueryResult<QRCodeInfo> result = new WebQueryResult<>();
        String url = DkServerUriConfig.get().getWxQRCodeSignature();
        HttpRequest request = new HttpRequest.Builder().method("POST").url(url).body(reqParams).build();
        JSONObject jsonResult = getJsonContent(execute(request));
        // getInt throws if "result" is missing or not numeric, and the exception leaves the
        // method, so no partial result is returned.
        result.mStatusCode = jsonResult.getInt("result");
        JSONObject data = jsonResult.optJSONObject("data");
        // A reply without a data object leaves mValue null, which callers treat as invalid.
        if (data != null) {
            result.mValue = new QRCodeInfo(data.optString("nonce"), data.optString("signature"), data.optString("timestamp"));
        }
        return result;
    }


    private static String SHA1(String text) throws NoSuchAlgorithmException, UnsupportedEncodingException {
        // Text is encoded as ISO-8859-1, so any character outside Latin-1 is replaced before
        // hashing. The digest is returned as 40 lowercase hex characters.
        byte[] textBytes = text.getBytes("iso-8859-1");
        return ByteString.of(textBytes).sha1().hex();
    }
}
