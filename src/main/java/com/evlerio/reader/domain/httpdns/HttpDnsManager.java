/*
 * Keeps a host-to-IP mapping for HTTP DNS cached in shared preferences and refreshes it from a
 * remote service. startup builds the instance that get returns. Construction registers for
 * connectivity changes and makes a first request at once. Later requests run when the network
 * reconnects, at most once every five minutes. Each request fetches the switch status, an MD5 of
 * the remote mapping and the mapping itself in one web session. On success the switch is pushed to
 * HttpDnsHelper; if it is open and the hashes differ, the new mapping is saved and handed to
 * HttpDnsHelper.
 */
package com.evlerio.reader.domain.httpdns;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.evlerio.core.app.Singleton;
import com.evlerio.core.app.SingletonWrapper;
import com.evlerio.core.sys.DigestUtils;
import com.evlerio.reader.common.network.NetworkMonitor;
import com.evlerio.reader.common.webservices.HttpDnsHelper;
import com.evlerio.reader.common.webservices.WebQueryResult;
import com.evlerio.reader.common.webservices.WebSession;

public class HttpDnsManager implements Singleton, NetworkMonitor.OnConnectivityChangedListener {

    private static final String HTTP_DNS_IP_MAPPING = "http_dns_ip_mapping";
    private static final String NAME_PREFS = "httpDns";
    // 5分钟
    private static final long TIME_INTERVAL = 5 * 60 * 1000L;

    private final SharedPreferences mPrefs;
    /**
     * The value -1 means no request has been timed yet. The constructor's request does not set it,
     * so the first connected change after startup always passes fitTimeInterval.
     */
    private long mLastRequestTime = -1;

    private static final SingletonWrapper<HttpDnsManager> sWapper = new SingletonWrapper<>();

    private HttpDnsManager(Context context) {
        mPrefs = context.getSharedPreferences(NAME_PREFS, Context.MODE_PRIVATE);
        NetworkMonitor.get().addNetworkListener(this);
        requestHttpDnsInfo();
    }

    public static void startup(Context context) {
        sWapper.set(new HttpDnsManager(context));
    }

    public static HttpDnsManager get() {
        return sWapper.get();
    }

    private void requestHttpDnsInfo() {
        if (!NetworkMonitor.get().isNetworkConnected()) {
            return;
        }

        WebSession session = new WebSession() {

            WebQueryResult<String> mRemoteIpMd5;
            WebQueryResult<String> mIpMapping;
            WebQueryResult<String> mSwitchStatus;
            boolean mIsSwitchOpen = false;

            @Override
            protected void onSessionTry() throws Exception {
                HttpDnsService service = new HttpDnsService(this);
                mSwitchStatus = service.getSwitchStatus();
                mRemoteIpMd5 = service.getRemoteIpMd5();
                mIpMapping = service.getIpMapping();
            }

            @Override
            protected void onSessionSucceeded() {

                // If the switch result is missing, failed or empty, HttpDnsHelper keeps its
                // current switch and processing goes on to the hash check.
                if (mSwitchStatus != null && mSwitchStatus.mStatusCode == 0) {
                    final String switchStatus = mSwitchStatus.mValue;
                    if (!TextUtils.isEmpty(switchStatus)) {
                        mIsSwitchOpen = TextUtils.equals(switchStatus, "on");
                        HttpDnsHelper.get().setStatus(mIsSwitchOpen);
                        // A closed switch stops here, so the fetched mapping is neither stored nor
                        // applied.
                        if(!mIsSwitchOpen){
                            return;
                        }
                    }
                }

                // The stored mapping text (an empty string when none is saved) is hashed and
                // compared with the server's MD5; a match means the cache is current. If the MD5
                // request failed, the mapping is saved without any comparison.
                if (mRemoteIpMd5 != null && mRemoteIpMd5.mStatusCode == 0) {
                    String md5 = mRemoteIpMd5.mValue;
                    String ipListStrMd5 = mPrefs.getString(HTTP_DNS_IP_MAPPING, "");
                    String localMd5 = DigestUtils.sum(ipListStrMd5, "md5");
                    if (TextUtils.equals(localMd5, md5)) {
                        return;
                    }
                }

                if (mIpMapping != null && mIpMapping.mStatusCode == 0) {
                    // The mapping is saved before handleDnsList runs because that method reads it
                    // back from preferences, not from this result.
                    saveIpMappingInfo(mIpMapping.mValue);
                    handleDnsList();
                }
            }

            @Override
            protected void onSessionFailed() {
            }
        };
        session.setMaxRetryCount(1);
        session.open();
    }

    private void saveIpMappingInfo(String ipMappingJson) {
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putString(HTTP_DNS_IP_MAPPING, ipMappingJson);
        // apply updates the in-memory preferences at once, so handleDnsList sees the new value
        // even before the disk write ends.
        editor.apply();
    }

    private void handleDnsList() {
        if (!HttpDnsHelper.get().getSwitch()) {
            return;
        }

        final String ipMappingJson = mPrefs.getString(HTTP_DNS_IP_MAPPING, "");
        // An empty or never-saved mapping is not passed to the helper.
        if (TextUtils.isEmpty(ipMappingJson)) {
            return;
        }

        HttpDnsHelper.get().setIpMappingInfo(ipMappingJson);
    }

    @Override
    public void onConnectivityChanged(NetworkMonitor monitor) {
        if (monitor.isNetworkConnected() && fitTimeInterval()) {
            // The timestamp is set before the session runs, so a failed attempt also blocks
            // further requests for five minutes.
            mLastRequestTime = System.currentTimeMillis();
            requestHttpDnsInfo();
        }
    }

    private boolean fitTimeInterval() {
        long currentTime = System.currentTimeMillis();
        // Example: with mLastRequestTime at 1,000,000 ms, a change at 1,200,000 gives 200,000,
        // which is below 300,000 and ignored; at 1,300,000 the difference equals TIME_INTERVAL and
        // passes.
        return currentTime - mLastRequestTime >= TIME_INTERVAL;
    }
}
