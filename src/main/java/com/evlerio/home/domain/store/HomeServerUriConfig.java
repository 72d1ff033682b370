/*
 * Builds the server addresses used by the home process, and startup(env) installs one instance as
 * the shared singleton that get() casts back. Web-root addresses combine httpScheme() and
 * webHost(). The scheme is https only on the online server. The host is a scheme-stripped pref
 * value when off the online server and that pref is set; otherwise it is mBaseUri. Several page
 * addresses are passed through DkServerUriConfig.get().mapUrl, while account and withdraw pages
 * are appended to the web root.
 */
package com.evlerio.home.domain.store;

import android.text.TextUtils;

import com.evlerio.core.sys.ThreadSafe;
import com.evlerio.home.DkHomeEnv;
import com.evlerio.home.utils.ServerConfig;
import com.evlerio.reader.BaseEnv;
import com.evlerio.reader.domain.store.BaseServerUriConfig;
import com.evlerio.reader.domain.store.DkServerUriConfig;

public class HomeServerUriConfig extends BaseServerUriConfig implements ThreadSafe {
    public static final String HTTP = "http://";
    public static final String HTTPS = "https://";
    public static final String CONFIG_URL = "server_config_url";

    private final DkHomeEnv mEnv;
    /**
     * Read once when the instance is built, so later changes inside ServerConfig do not reach this
     * field or any address built from it.
     */
    private String mBaseUri = ServerConfig.getBaseUri();

    @Override
    public boolean isOnlineServer(){
        return ServerConfig.isOnlineServer();
    }

    @Override
    public String getWebRootUrl(){
        return webRootUrl();
    }

    /**
     * Must run before get(), because get() casts whatever the shared singleton holds to this type.
     */
    public static void startup(DkHomeEnv env) {
        mSingleton = new HomeServerUriConfig(env);
    }

    public static HomeServerUriConfig get() {
        return (HomeServerUriConfig) mSingleton;
    }

    public HomeServerUriConfig(DkHomeEnv env) {
        this.mEnv = env;
    }

    private String webRootUrl() {
        return httpScheme() + webHost();
    }

    private String webHost() {
        String host = testHost();

        if (!TextUtils.isEmpty(host)) {
            return host;
        }
        return mBaseUri;
    }

    private String testHost() {
        // The pref is honoured only off the online server. Online, or when it is empty, the empty
        // result makes webHost fall back to mBaseUri.
        if (!isOnlineServer() && !TextUtils.isEmpty(mEnv.getPrefString(BaseEnv.PrivatePref.STORE, CONFIG_URL, ""))) {
            String url = mEnv.getPrefString(BaseEnv.PrivatePref.STORE, CONFIG_URL, "");

            if (url.startsWith(HTTP)) {
                url = url.substring(HTTP.length());
            } else if (url.startsWith(HTTPS)) {
                url = url.substring(HTTPS.length());
            }

            return url;
        }
        return  "";
    }

    private String httpScheme() {
        return isOnlineServer() ? HTTPS : HTTP;
    }

    public String getBaseUri() {
        return mBaseUri;
    }

    /**
     * A fixed page address; with a server set by the pref it is served by that server (mapUrl).
     */
    public final String getServiceAgreementUrl() {
        return DkServerUriConfig.get().mapUrl("https://www.reader.example/c/permit");
    }

    public final String getDestroyMiAccountUrl(){
        return getWebRootUrl() + "/dk_id/api/UDRC/unregister";
    }

    public final String getDestroyWeChatAccountUrl(){
        return getWebRootUrl() + "/dk_id/api/wx/unregister";
    }

    /**
     * Unlike getWebRootUrl, these two privacy endpoints always use mBaseUri, so the host pref does
     * not redirect them.
     */
    public String getAgreePrivacyVersionUrl() {
        return httpScheme() + mBaseUri + "/api/system/privacy/agree";
    }

    public String getPrivacyVersionUrl() {
        return  httpScheme() + mBaseUri + "/api/system/privacy/update";
    }

    public final String getTeenagerModePageUrl() {
        return DkServerUriConfig.get().mapUrl("https://privacy.vendor.example/reader-kids/zh_CN/");
    }

    public final String getPrivacyUrl() {
        return DkServerUriConfig.get().mapUrl("https://privacy.vendor.example/reader/zh_CN/");
    }

    public final String getRevokePrivacyPageUrl(){
        return getWebRootUrl() + "/phone/#path=/hs/privacy/withdraw";
    }

    public String getMiServiceAgreementUrl() {
        return DkServerUriConfig.get().mapUrl("https://static.account.vendor.example/html/agreement/user/zh_CN.html");
    }

    public String getMiPrivacyUrl() {
        return DkServerUriConfig.get().mapUrl("https://privacy.vendor.example/account/zh_CN/");
    }

    /**
     * Same addresses as getServiceAgreementUrl and getPrivacyUrl, under a second name.
     */
    public String getDKServiceAgreementUrl() {
        return getServiceAgreementUrl();
    }

    public String getDKPrivacyUrl() {
        return getPrivacyUrl();
    }
}
