/*
 * Gets a server signature that MiMarketDownloadManager passes on to the store app. getSign sends
 * the target package name, this app's package name and the current time, plus a SHA-1 signature
 * over them. It turns the JSON answer into a WebQueryResult. Requests run through the WebSession
 * given to the constructor.
 */
package com.evlerio.reader.domain.ad;

import com.evlerio.core.sys.NamedValue;
import com.evlerio.reader.DkApp;
import com.evlerio.reader.common.webservices.HttpRequest;
import com.evlerio.reader.common.webservices.HttpResponse;
import com.evlerio.reader.common.webservices.WebQueryResult;
import com.evlerio.reader.common.webservices.WebSession;
import com.evlerio.reader.domain.account.Account;
import com.evlerio.reader.domain.store.DkServerUriConfig;
import com.evlerio.reader.domain.store.DkWebService;

import java.util.LinkedList;
import java.util.List;

import okio.ByteString;

import org.json.JSONObject;

public class DkAutoInstallSignService extends DkWebService {

    /**
     * Sends its requests with no account.
     */
    public DkAutoInstallSignService(final WebSession webSession) {
        super(webSession, (Account) null);
    }

    public WebQueryResult<AutoInstallSign> getSign(String targetApkPackageName) throws Exception {
        List<NamedValue> params = new LinkedList<>();
        params.add(new NamedValue("packageName", targetApkPackageName));
        String senderPackageName = DkApp.get().getPackageName();
        params.add(new NamedValue("senderPackageName", senderPackageName));
        // Milliseconds since the epoch as decimal text; the same string goes in both the
        // parameters and the signed text.
        String timestamp = System.currentTimeMillis() + "";
        params.add(new NamedValue("timestamp", timestamp));

        //签名用密钥
        String appSecret = "YOUR_APP_SECRET";
        // The signed text is the three parameters in this fixed order, joined by &, followed by
        // the secret. The names and values must match the parameters sent. Example:
        // "packageName=a&senderPackageName=b&timestamp=1&" plus the secret.
        String rawSign = String.format("packageName=%s&senderPackageName=%s&timestamp=%s&%s", targetApkPackageName, senderPackageName, timestamp, appSecret);
        // The signed text is encoded as ISO-8859-1, hashed with SHA-1 and sent as 40 lowercase hex
        // characters.
        ByteString byteString = ByteString.of(rawSign.getBytes("iso-8859-1"));
        String sign = byteString.sha1().hex();
        params.add(new NamedValue("sign", sign));

        // The parameters, including sign, form the POST body sent to the address DkServerUriConfig
        // provides.
        HttpResponse response = execute(new HttpRequest.Builder()
                .method("POST")
                .url(DkServerUriConfig.get().getAutoInstallSignUri())
                .body(params).build());

        JSONObject jsonObject = getJsonContent(response);

        WebQueryResult<AutoInstallSign> result = new WebQueryResult<>();
        // result and msg must be present; if either is missing, getInt or getString throws
        // JSONException out of getSign. data is parsed only for status 0, so for other codes
        // mValue is never assigned.
        result.mStatusCode = jsonObject.getInt("result");
        result.mStatusMessage = jsonObject.getString("msg");
        if (result.mStatusCode == 0) {
            result.mValue = AutoInstallSign.fromJson(jsonObject.optJSONObject("data"));
        }
        return result;
    }


}
