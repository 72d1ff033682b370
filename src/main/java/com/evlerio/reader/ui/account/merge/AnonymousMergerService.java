package com.evlerio.reader.ui.account.merge;

import com.evlerio.reader.common.webservices.HttpRequest;
import com.evlerio.reader.common.webservices.WebSession;
import com.evlerio.reader.domain.account.Account;
import com.evlerio.reader.domain.account.AccountManager;
import com.evlerio.reader.domain.account.UnmergedData;
import com.evlerio.reader.domain.store.DkServerUriConfig;
import com.evlerio.reader.domain.store.DkWebService;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Asks the web API whether the device's anonymous data (purchases, notes, progress) should move
 * to the account that is logging in, and moves it. Requests carry the cookie of that account (the
 * unmerged login) together with the device hash.
 */
public class AnonymousMergerService extends DkWebService {

    public static class AnonymousStatus {
        private final boolean mMerge;
        private final boolean mSilent;

        public AnonymousStatus(boolean merge, boolean silent) {
            mMerge = merge;
            mSilent = silent;
        }

        /**
         * True when there is anonymous data to move.
         */
        public boolean merge() {
            return mMerge;
        }

        /**
         * True when the move needs no confirmation by the user.
         */
        public boolean silent() {
            return mSilent;
        }
    }

    public AnonymousMergerService(WebSession webSession) {
        super(webSession, (Account) null);
    }

    public AnonymousStatus check() throws Exception {
        String uri = DkServerUriConfig.get().getStoreBookServerBaseUri() + "/anonymous/assets/merge/check";
        JSONObject json = getJsonContent(execute(createPostRequest(true, uri)));
        if (json.getInt("result") != 0) {
            return null;
        }
        JSONObject data = json.optJSONObject("data");
        if (data == null) {
            return new AnonymousStatus(false, false);
        }
        return new AnonymousStatus(data.optBoolean("merge"), data.optBoolean("silent"));
    }

    /**
     * Moves the data; throws when the server refuses, so the session fails.
     */
    public boolean merge() throws Exception {
        String uri = DkServerUriConfig.get().getStoreBookServerBaseUri() + "/anonymous/assets/merge";
        JSONObject json = getJsonContent(execute(createPostRequest(true, uri)));
        int result = json.getInt("result");
        if (result != 0) {
            throw new Exception(json.optString("msg", "merge failed: " + result));
        }
        return true;
    }

    @Override
    protected void patchUserInfo(HttpRequest request) throws Exception {
        Map<String, String> cookie = new HashMap<>();
        UnmergedData unmerged = AccountManager.get().getUnmergedAccount();
        if (unmerged != null) {
            cookie.putAll(unmerged.getJsLoginCookie());
        }
        String deviceHash = AccountManager.get().getImeiMd5();
        long ts = System.currentTimeMillis() / 1000;
        cookie.put("device_hash", deviceHash == null ? "" : deviceHash);
        cookie.put("en_device_hash", AccountManager.get().getEncryptedImeiMd5(deviceHash, ts));
        cookie.put("en_ts", "" + ts);
        addHeader(request, "Cookie", concatCookiePatch(cookie));
    }
}
