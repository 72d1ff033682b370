package com.evlerio.reader.domain.ad;

import com.evlerio.reader.PrivacyManager;
import com.evlerio.reader.common.webservices.HttpRequest;
import com.evlerio.reader.common.webservices.HttpResponse;
import com.evlerio.reader.common.webservices.WebService;
import com.evlerio.reader.common.webservices.WebSession;
import com.evlerio.reader.domain.store.DkServerUriConfig;

import org.json.JSONObject;

/**
 * Keeps the shopping ad the web API offers for the reading pages. Asking for the ad while none is kept
 * starts one fetch (after privacy consent); the answer is there for the next page.
 */
public class ShenghuoAdManager {
    private static ShenghuoAdManager sInstance;

    private volatile ShenghuoAdInfo mAdInfo = null;
    private volatile boolean mFetching = false;

    private ShenghuoAdManager() {
    }

    public static synchronized ShenghuoAdManager get() {
        if (sInstance == null) {
            sInstance = new ShenghuoAdManager();
        }
        return sInstance;
    }

    public ShenghuoAdInfo getAdInfo() {
        ShenghuoAdInfo adInfo = mAdInfo;
        if (adInfo == null) {
            fetch();
        }
        return adInfo;
    }

    private void fetch() {
        if (mFetching || PrivacyManager.get() == null || !PrivacyManager.get().isPrivacyAgreed()) {
            return;
        }
        mFetching = true;
        new WebSession() {
            private ShenghuoAdInfo mResult = null;

            @Override
            protected void onSessionTry() throws Exception {
                HttpResponse response = execute(new HttpRequest.Builder()
                        .url(DkServerUriConfig.get().getBaseUri() + "/hs/ad/shenghuo")
                        .method("GET").build());
                JSONObject body = new WebService(this).getJsonContent(response);
                if (body.optInt("result", -1) == 0) {
                    mResult = ShenghuoAdInfo.fromJson(body.optJSONArray("data"));
                }
            }

            @Override
            protected void onSessionSucceeded() {
                if (mResult != null && !mResult.isEmpty()) {
                    mAdInfo = mResult;
                }
            }

            @Override
            protected void onSessionFailed() {
            }

            @Override
            protected void onSessionClosed() {
                mFetching = false;
            }
        }.open();
    }
}
