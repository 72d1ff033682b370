/*
 * Web service that runs store requests with no account attached and identifies the caller by a
 * device hash instead. checkProperty posts to the anonymous asset-check endpoint and turns the
 * JSON reply into a WebQueryResult. The overridden patchUserInfo hook adds a Cookie header
 * carrying the device hash, a value derived from it, and a timestamp.
 */
package com.evlerio.reader.ui.account;

import com.evlerio.reader.common.webservices.HttpRequest;
import com.evlerio.reader.common.webservices.WebQueryResult;
import com.evlerio.reader.common.webservices.WebSession;
import com.evlerio.reader.domain.account.Account;
import com.evlerio.reader.domain.account.AccountManager;
import com.evlerio.reader.domain.store.DkServerUriConfig;
import com.evlerio.reader.domain.store.DkWebService;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class AnonymousService extends DkWebService {
    private final String mDeviceHash;

    public AnonymousService(WebSession webSession, String deviceHash) {
        // The account is null, so request identity comes only from the device hash cookie.
        super(webSession, (Account) null);
        mDeviceHash = deviceHash;
    }

    /**
     * Status 0 returns the server's "data" boolean, and 1002 becomes status 0 with value false.
     * Any other code keeps its nonzero status with value left true, so callers must check
     * mStatusCode before trusting mValue.
     */
    public WebQueryResult<Boolean> checkProperty() throws Exception {
        String uri = DkServerUriConfig.get().getStoreBookServerBaseUri()
                           + "/anonymous/assets/check";
        JSONObject jsonObject = getJsonContent(execute(createPostRequest(true, uri)));
        WebQueryResult<Boolean> result = new WebQueryResult<Boolean>();
        result.mStatusCode = jsonObject.getInt("result");
        result.mStatusMessage = jsonObject.getString("msg");
        result.mValue = true;

        if (result.mStatusCode == 0) {
            result.mValue = jsonObject.getBoolean("data");
        } else if (result.mStatusCode == 1002) {            // 1002 视为成功，结果为 false
            result.mStatusCode = 0;
            result.mValue = false;
        }
        return result;
    }

    @Override
    protected void patchUserInfo(HttpRequest request) throws Exception {
        Map<String, String> patchInfo = new HashMap<>();
        // Seconds since the epoch; the same currentTime feeds the derived value and the en_ts
        // field, so the two always agree.
        long currentTime = System.currentTimeMillis() / 1000;
        String encryptedIMEI = AccountManager.get().getEncryptedImeiMd5(mDeviceHash, currentTime);
        patchInfo.put("device_hash", mDeviceHash);
        patchInfo.put("en_device_hash", encryptedIMEI);
        patchInfo.put("en_ts", "" + currentTime);
        addHeader(request, "Cookie", concatCookiePatch(patchInfo));
    }
}
