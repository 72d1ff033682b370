package com.evlerio.reader.domain.store;

import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.text.TextUtils;

import com.evlerio.core.sys.NamedValue;
import com.evlerio.core.sys.ThreadSafe;
import com.evlerio.home.DkHomeEnv;
import com.evlerio.home.utils.Constant;
import com.evlerio.home.utils.ServerConfig;
import com.evlerio.home.utils.ServerUriConfig;
import com.evlerio.reader.BaseEnv;
import com.evlerio.core.app.ManagedApp;

/**
 * The reader's table of server addresses. It follows the same server setting as the home side
 * (ServerConfig / HomeServerUriConfig): off the online server, a non-empty pref "server_config_url"
 * (BaseEnv.PrivatePref.STORE) replaces the web host, and mapUrl sends every URL but the device's own
 * there, so that one setting points every web call at one server. The setting is read on every
 * call, so a change applies at once.
 */
public class DkServerUriConfig extends BaseServerUriConfig implements ThreadSafe {
    public static final String HTTP = "http://";
    public static final String HTTPS = "https://";
    public static final String CONFIG_URL = "server_config_url";

    public static final int SERVER_ONLINE = 0;
    public static final int SERVER_PUBLIC_TEST = 1;
    public static final int SERVER_PRIVATE_TEST = 2;

    private static DkServerUriConfig sConfig = null;
    private final BaseEnv mEnv;

    private DkServerUriConfig(BaseEnv env) {
        mEnv = env;
    }

    /**
     * Sets the reader's config. It also becomes the process's BaseServerUriConfig unless the home side
     * already set its own.
     */
    public static synchronized void startup(BaseEnv env) {
        sConfig = new DkServerUriConfig(env);
        if (mSingleton == null) {
            mSingleton = sConfig;
        }
    }

    public static synchronized DkServerUriConfig get() {
        if (sConfig == null) {
            startup(BaseEnv.get());
        }
        return sConfig;
    }

    private BaseEnv env() {
        return mEnv != null ? mEnv : BaseEnv.get();
    }

    private static boolean isDebuggable() {
        try {
            return (ManagedApp.get().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        } catch (Throwable e) {
            return false;
        }
    }

    /**
     * The chosen server, as ServerConfig keeps it: only debuggable builds leave the online server. The
     * home process keeps the choice in DkHomeEnv; another process counts a set server_config_url as
     * leaving the online server.
     */
    public int getServerConfig() {
        if (!isDebuggable()) {
            return SERVER_ONLINE;
        }
        BaseEnv env = env();
        if (env instanceof DkHomeEnv) {
            ServerUriConfig config = ((DkHomeEnv) env).getServerConfig();
            return config.ordinal();
        }
        return TextUtils.isEmpty(configuredUrl()) ? SERVER_ONLINE : SERVER_PUBLIC_TEST;
    }

    @Override
    public boolean isOnlineServer() {
        return getServerConfig() == SERVER_ONLINE;
    }

    public boolean isTestServer() {
        return !isOnlineServer();
    }

    private String configuredUrl() {
        BaseEnv env = env();
        if (env == null) {
            return "";
        }
        String url = env.getPrefString(BaseEnv.PrivatePref.STORE, CONFIG_URL, "");
        return url == null ? "" : url.trim();
    }

    private String defaultHost() {
        switch (getServerConfig()) {
            case SERVER_PUBLIC_TEST:
                return Constant.PUBLIC_TEST_HOST;
            case SERVER_PRIVATE_TEST:
                return Constant.PRIVATE_TEST_HOST;
            default:
                return Constant.ONLINE_HOST;
        }
    }

    /**
     * The web host (and port), the pref's value when one is set off the online server.
     */
    public String getWebHost() {
        if (!isOnlineServer()) {
            String url = configuredUrl();
            if (!TextUtils.isEmpty(url)) {
                if (url.startsWith(HTTP)) {
                    url = url.substring(HTTP.length());
                } else if (url.startsWith(HTTPS)) {
                    url = url.substring(HTTPS.length());
                }
                while (url.endsWith("/")) {
                    url = url.substring(0, url.length() - 1);
                }
                return url;
            }
        }
        return defaultHost();
    }

    /**
     * True for the device itself (the local audio proxy and the like), which no setting redirects.
     */
    private static boolean isLocalHost(String host) {
        return "127.0.0.1".equals(host) || "localhost".equals(host) || "::1".equals(host) || "[::1]".equals(host);
    }

    /**
     * Points a URL at the configured server: a URL without scheme gets one, and when a server is set
     * by the pref, a URL on any other host than the device itself (the app's own hosts and the
     * outside services it names) is sent to that server (path and query stay).
     */
    public String mapUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            return url;
        }
        String full = url;
        if (!full.startsWith(HTTP) && !full.startsWith(HTTPS) && !full.contains("://")) {
            full = httpScheme() + full;
        }
        if (isOnlineServer() || TextUtils.isEmpty(configuredUrl())) {
            return full;
        }
        Uri uri = Uri.parse(full);
        String host = uri.getHost();
        if (TextUtils.isEmpty(host) || isLocalHost(host)) {
            return full;
        }
        String rest = uri.getEncodedPath() == null ? "" : uri.getEncodedPath();
        if (uri.getEncodedQuery() != null) {
            rest += "?" + uri.getEncodedQuery();
        }
        if (uri.getEncodedFragment() != null) {
            rest += "#" + uri.getEncodedFragment();
        }
        return getWebRootUrl() + rest;
    }

    private String httpScheme() {
        return isOnlineServer() ? HTTPS : HTTP;
    }

    @Override
    public String getWebRootUrl() {
        return httpScheme() + getWebHost();
    }

    public String getBaseUri() {
        return getWebRootUrl();
    }

    public String getStoreBookServerBaseUri() {
        return getWebRootUrl() + "/store/v0";
    }

    public String getSyncServerBaseUri() {
        return getWebRootUrl();
    }

    /**
     * A backup address for one of the given download addresses: name is the original address, value
     * the backup one. No backup servers are configured, so there is none.
     */
    public NamedValue getBackupAddress(String[] httpUris) {
        return null;
    }

    private static String enc(String value) {
        return value == null ? "" : Uri.encode(value);
    }

    // --- web pages shown by StorePageController ---
    public String getStoreV4Url() {
        return getWebRootUrl() + "/hs/market";
    }

    public String getPubStoreHomeUrl() {
        return getWebRootUrl() + "/hs/market/pub";
    }

    public String getFictionStoreHomeUrl() {
        return getWebRootUrl() + "/hs/market/fiction";
    }

    public String getMaleFictionStoreHomeUrl() {
        return getWebRootUrl() + "/hs/market/male";
    }

    public String getFemaleFictionStoreHomeUrl() {
        return getWebRootUrl() + "/hs/market/female";
    }

    public String getComicStoreHomeUrl() {
        return getWebRootUrl() + "/hs/market/comic";
    }

    public String getAudioStoreHomeUrl() {
        return getWebRootUrl() + "/hs/market/audio";
    }

    public String getFreeStoreHomeUrl() {
        return getWebRootUrl() + "/hs/market/free";
    }

    public String getVipStoreHomeUrl() {
        return getWebRootUrl() + "/hs/market/vip";
    }

    public String getPleasureReadStoreHomeUrl() {
        return getWebRootUrl() + "/hs/market/pleasure";
    }

    public String getBookDetailUrlV4(String from, int sourceType, String bookId, String md5) {
        String url = getWebRootUrl() + "/hs/book/" + enc(bookId) + "?source=" + sourceType + "&from=" + enc(from);
        if (!TextUtils.isEmpty(md5)) {
            url += "&md5=" + enc(md5);
        }
        return url;
    }

    public String getBookShareUrl(String... bookIds) {
        return getWebRootUrl() + "/hs/share/book/" + enc(TextUtils.join(",", bookIds == null ? new String[0] : bookIds));
    }

    public String getTipUrl(String bookId, String from) {
        String url = getWebRootUrl() + "/hs/tip/" + enc(bookId);
        if (!TextUtils.isEmpty(from)) {
            url += "?from=" + enc(from);
        }
        return url;
    }

    public String getFictionTopicUrl(String topicId, String from) {
        String url = getWebRootUrl() + "/hs/fiction/topic/" + enc(topicId);
        if (!TextUtils.isEmpty(from)) {
            url += "?from=" + enc(from);
        }
        return url;
    }

    public String getAuthorDetailUrl(String authorId, String authorName, String authorType) {
        return getWebRootUrl() + "/hs/author?id=" + enc(authorId) + "&name=" + enc(authorName) + "&type=" + enc(authorType);
    }

    public String getSerialCatalogUrl(String bookId) {
        return getWebRootUrl() + "/hs/fiction/catalog/" + enc(bookId);
    }

    public String getAudioCatalog(String bookId) {
        return getWebRootUrl() + "/hs/audio/catalog/" + enc(bookId);
    }

    public String getBookCommentUrl(String bookId) {
        return getWebRootUrl() + "/hs/comment/book/" + enc(bookId);
    }

    public String getAllBookCommentUrl(String bookId) {
        return getWebRootUrl() + "/hs/comment/book/" + enc(bookId) + "?all=1";
    }

    public String getIdeaCommentUrl(String ideaId) {
        return getWebRootUrl() + "/hs/comment/idea/" + enc(ideaId);
    }

    public String getFeedCommentUrl(String feedId) {
        return getWebRootUrl() + "/hs/comment/feed/" + enc(feedId);
    }

    public String getDiscoveryContentUrl(String channelId) {
        return getWebRootUrl() + "/hs/discover/" + enc(channelId);
    }

    public String getDiscoveryTitleItemH5Uri(String bookId, String coverUri, String title, String adId) {
        return getWebRootUrl() + "/hs/discover/item?book_id=" + enc(bookId) + "&cover=" + enc(coverUri)
                + "&title=" + enc(title) + "&ad_id=" + enc(adId);
    }

    public String getDiscountPurchaseUrl(String bookId, long chapterIndex, int price) {
        return getWebRootUrl() + "/hs/purchase/discount?book_id=" + enc(bookId) + "&chapter=" + chapterIndex + "&price=" + price;
    }

    public String getDiscountChapterPurchase(String title, String bookId, int price, int oldPrice, String chapterIds) {
        return getWebRootUrl() + "/hs/purchase/chapters?book_id=" + enc(bookId) + "&title=" + enc(title)
                + "&price=" + price + "&old_price=" + oldPrice + "&chapters=" + enc(chapterIds);
    }

    public String getResignUrl(int amount) {
        return getWebRootUrl() + "/hs/task/resign?amount=" + amount;
    }

    public String getUserShoppingCartUrl(String bookId) {
        String url = getWebRootUrl() + "/hs/user/cart";
        if (!TextUtils.isEmpty(bookId)) {
            url += "?book_id=" + enc(bookId);
        }
        return url;
    }

    public String getWishUrl() {
        return getWebRootUrl() + "/hs/user/wish";
    }

    public String getSubscribeUrl() {
        return getWebRootUrl() + "/hs/user/subscribe";
    }

    public String getRecommendUrl() {
        return getWebRootUrl() + "/hs/user/recommend";
    }

    public String getFavouriteUrl() {
        return getWebRootUrl() + "/hs/user/favourite";
    }

    public String getFavSettingUrl() {
        return getWebRootUrl() + "/hs/user/favourite/setting";
    }

    public String getCouponUrl() {
        return getWebRootUrl() + "/hs/user/coupon";
    }

    public String getCouponsPageUrl() {
        return getWebRootUrl() + "/hs/user/coupons";
    }

    public String getCashUrl() {
        return getWebRootUrl() + "/hs/user/cash";
    }

    public String getAddFundUrl() {
        return getWebRootUrl() + "/hs/user/fund";
    }

    public String getRewardUrl() {
        return getWebRootUrl() + "/hs/user/reward";
    }

    public String getVipPurchaseUrl() {
        return getWebRootUrl() + "/hs/vip/purchase";
    }

    public String getInviteUrl() {
        return getWebRootUrl() + "/hs/task/invite";
    }

    public String getSignInTaskUrl() {
        return getWebRootUrl() + "/hs/task/sign_in";
    }

    public String getPersonalCenterUrl() {
        return getWebRootUrl() + "/hs/user/center";
    }

    public String getAnonymousMyReadUrl() {
        return getWebRootUrl() + "/hs/anonymous/read";
    }

    public String getAnonymousNotesUrl() {
        return getWebRootUrl() + "/hs/anonymous/notes";
    }

    public String getEarlyAccessFeatureSetUrl() {
        return getWebRootUrl() + "/hs/early_access/features";
    }

    public String getFeedbackUrl() {
        return getWebRootUrl() + "/hs/feedback";
    }

    public String getNoImeiFeedbackUri() {
        return getWebRootUrl() + "/hs/feedback?no_imei=1";
    }

    public String getAppDownloadUrl() {
        return getWebRootUrl() + "/hs/app/download";
    }

    public String getPrivacyUrl() {
        return ServerConfig.getPrivacyUrl();
    }

    public String getServiceAgreementUrl() {
        return ServerConfig.getServiceAgreementUrl();
    }

    // --- web API addresses ---
    public String getFontListUrl() {
        return getWebRootUrl() + "/store/v0/font/list";
    }

    public String getMiAccountExchangeUri() {
        return getWebRootUrl() + "/dk_id/api/exchange";
    }

    public String getMiQRCodeUrl() {
        return getWebRootUrl() + "/dk_id/api/qrcode/login";
    }

    public String getWxQRCodeSignature() {
        return getWebRootUrl() + "/dk_id/api/wx/qrcode/signature";
    }

    public String getAutoInstallSignUri() {
        return getWebRootUrl() + "/store/v0/ad/auto_install/sign";
    }
}
