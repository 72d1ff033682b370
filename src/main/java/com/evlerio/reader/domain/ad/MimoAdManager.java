/*
 * Serves ads to reading screens by keeping a cache of parsed ads for each slot id, refilling it
 * from one of two ad endpoints in a background WebSession, and reporting view, click, download,
 * install, launch and dislike events. getAdInfo hands out a cached ad that fits the caller's
 * height and calls doFetchFromServer when a slot runs dry; fetched ads are added to the slot's
 * MimoRequestInfo on the main thread. Slot ids with four dot-separated parts take the Yimi request
 * builder and analytics tracker, while others take the Mimo builder and plain GET pings. Privacy
 * consent gates fetching and analytics setup, and the pop methods drain the request counters.
 */
package com.evlerio.reader.domain.ad;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.evlerio.core.app.Singleton;
import com.evlerio.core.app.SingletonWrapper;
import com.evlerio.core.diagnostic.Debugger;
import com.evlerio.core.diagnostic.LogLevel;
import com.evlerio.core.io.FileUtils;
import com.evlerio.core.net.OutputInterrupter;
import com.evlerio.core.net.http.HttpConfig;
import com.evlerio.core.net.http.HttpUtils;
import com.evlerio.core.sys.DigestUtils;
import com.evlerio.core.sys.MainThread;
import com.evlerio.core.sys.PooledThread;
import com.evlerio.core.ui.UiUtils;
import com.evlerio.reader.DkApp;
import com.evlerio.reader.PrivacyManager;
import com.evlerio.reader.ReaderEnv;
import com.evlerio.reader.common.network.NetworkMonitor;
import com.evlerio.reader.common.webservices.HttpRequest;
import com.evlerio.reader.common.webservices.HttpResponse;
import com.evlerio.reader.common.webservices.WebQueryResult;
import com.evlerio.reader.common.webservices.WebService;
import com.evlerio.reader.common.webservices.WebSession;
import com.evlerio.reader.domain.ad.yimi.YimiRequestBuider;
import com.evlerio.reader.domain.store.DkServerUriConfig;
import com.evlerio.reader.domain.user.DkEarlyAccessManager;
import com.evlerio.reader.monitor.AdMonitor;
import com.evlerio.reader.statistic.UmengManager;
import com.evlerio.reader.ui.bookshelf.ad.BookshelfAdUtils;
import com.xiaomi.ad.feedback.DislikeManagerV2;
import com.xiaomi.ad.feedback.IAdFeedbackListener;
import com.xiaomi.analytics.Actions;
import com.xiaomi.analytics.AdAction;
import com.xiaomi.analytics.Analytics;

import java.io.File;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Process-wide singleton created by startup; it also listens for privacy consent so that analytics
 * is set up only after the user agrees.
 */
public class MimoAdManager implements Singleton, PrivacyManager.PrivacyAgreedListener {
    /**
     * Feature key that PaidFictionEarlyAccess passes to DkEarlyAccessManager.
     */
    public static final String EARLY_ACCESS_KEY = "pf_ad";
    /**
     * Feature key for ForbidAutoInstallEarlyAccess; supportAutoInstall returns the negation of
     * that feature.
     */
    public static final String FORBID_AUTO_INSTALL_EARLY_ACCESS_KEY = "ad_fi";
    /**
     * Version sent on Mimo requests; Yimi requests send "3.0" instead.
     */
    private static final String VERSION = "2.0";

    // The ad server addresses go through the server setting (DkServerUriConfig.mapUrl) when they are asked.
    private final String MIMO_HOST = "https://api.ad.xiaomi.com/u/api";
    private final String YIMI_HOST = "https://api.ad.xiaomi.com/post/v3";

    /**
     * Kept for the singleton's lifetime and used for package checks, analytics, AdFilter and the
     * signer.
     */
    private final Context mContext;
    /**
     * Rewrites a download ad's action URL from its package name, but only when support() is true.
     */
    private final MiMarketSignGenerator mSignGenerator;
    /**
     * Slot heights in pixels, converted once from dp. fetch assigns them to MimoAdInfo.height by
     * ad style, and getAdInfo compares that height against maxHeight; SINGLE_IMAGE (120dp) is also
     * the smallest maxHeight getAdInfo accepts.
     */
    private final int LARGE_IMAGE;
    private final int MULTIPLE_IMAGE;
    private final int SINGLE_IMAGE;

    /**
     * Heights used when an ad's target type is DOWNLOAD, e.g. 285dp instead of 275dp for the large
     * style; the icon height (115dp) is for single-image ads that have no images.
     */
    private final int LARGE_IMAGE_DOWNLOAD;
    private final int MULTIPLE_IMAGE_DOWNLOAD;
    private final int SINGLE_IMAGE_DOWNLOAD;
    private final int SINGLE_IMAGE_DOWNLOAD_ICON;

    private final ForbidAutoInstallEarlyAccess mForbidAutoInstall;
    private final PaidFictionEarlyAccess mPaidFictionEarlyAccess;

    /**
     * Receives exposure and click counts keyed by the ad's tag id.
     */
    private final AdMonitor mAdMonitor;

    private static final SingletonWrapper<MimoAdManager> sWrapper = new SingletonWrapper<>();

    //fiction id
    private String mFictionId;

    /**
     * Counters drained by the pop methods: mRequest counts fetch sessions opened plus fetchAdForJS
     * calls, and mNoAd counts successful responses that held no usable ads.
     */
    private int mRequest = 0;
    private int mNoAd = 0;
    private int mSpaceNotEnough = 0;

    /**
     * One MimoRequestInfo per slot id, created lazily by getAdInfo or addOnAdFetchedListener and
     * removed when a dislike finishes with any code but -1.
     */
    private Map<String, MimoRequestInfo> mAdRequestInfoListMap = new HashMap<>();

    /**
     * Private, so instances come only from startup.
     */
    private MimoAdManager(Context context) {
        mContext = context;
        mSignGenerator = new MiMarketSignGenerator(context);
        LARGE_IMAGE = UiUtils.dip2px(context, 275.0F);
        MULTIPLE_IMAGE = UiUtils.dip2px(context, 185.0F);
        SINGLE_IMAGE = UiUtils.dip2px(context, 120.0F);

        LARGE_IMAGE_DOWNLOAD = UiUtils.dip2px(context, 285.0F);
        MULTIPLE_IMAGE_DOWNLOAD = UiUtils.dip2px(context, 205.0F);
        SINGLE_IMAGE_DOWNLOAD = UiUtils.dip2px(context, 155.0F);
        SINGLE_IMAGE_DOWNLOAD_ICON = UiUtils.dip2px(context, 115.0F);

        mForbidAutoInstall = new ForbidAutoInstallEarlyAccess();
        mPaidFictionEarlyAccess = new PaidFictionEarlyAccess();

        mAdMonitor = new AdMonitor(UmengManager.get());
        // Analytics is set up once the UI is ready if consent already exists; otherwise setup
        // waits for onPrivacyAgreed.
        DkApp.get().runWhenUiReady(new Runnable() {
            @Override
            public void run() {
                if (PrivacyManager.get().isPrivacyAgreed()) {
                    Analytics.getInstance(mContext);
                } else {
                    PrivacyManager.get().addOnPrivacyAgreedListener(MimoAdManager.this);
                }
            }
        });
    }

    /**
     * get returns the instance stored here, so startup has to run before any caller uses get.
     */
    public static void startup(Context context) {
        sWrapper.set(new MimoAdManager(context));
    }

    public static MimoAdManager get() {
        return sWrapper.get();
    }

    /**
     * Must run on the main thread; the uuid is attached to later fetch requests until resetBookId
     * clears it.
     */
    public void initForBook(String uuid) {
        Debugger.get().assertMainThread();
        mFictionId = uuid;
    }

    public void resetBookId() {
        Debugger.get().assertMainThread();
        mFictionId = null;
    }

    /**
     * Returns the first cached ad for upid whose height is strictly below maxHeight. It skips ads
     * without valid text when needValidTextInfo is set, ads in blockAds, and installed ads when
     * withTrackedCheck is set. Example at density 2: SINGLE_IMAGE is 240px, so maxHeight 200
     * returns null at once with no fetch; with maxHeight 500, a non-download style-7 ad (370px)
     * qualifies, while a style-4 ad (550px) is skipped.
     */
    public @Nullable
    MimoAdInfo getAdInfo(String upid, int maxHeight, boolean needValidTextInfo, boolean withTrackedCheck, List<MimoAdInfo> blockAds) {
        Debugger.get().assertMainThread();
        if (maxHeight < SINGLE_IMAGE) {
            return null;
        }

        MimoRequestInfo adRequestInfo = mAdRequestInfoListMap.get(upid);
        if (adRequestInfo != null && adRequestInfo.adCount() > 0) {
            //find valid ad which can be show
            List<MimoAdInfo> adInfos = adRequestInfo.ads();
            for (MimoAdInfo mimoAdInfo : adInfos) {
                // The comparison is strict, so an ad exactly as tall as maxHeight is passed over.
                if (mimoAdInfo.height < maxHeight) {
                    // 如果视图的高度大于0~maxHeight, 展示广告
                    if (needValidTextInfo && !mimoAdInfo.hasValidTextInfo()) {
                        //have no valid text info continue
                        continue;
                    }
                    // contains relies on MimoAdInfo.equals to match blocked ads.
                    if (blockAds != null && blockAds.size() != 0 && blockAds.contains(mimoAdInfo)) {
                        continue;
                    }
                    if (withTrackedCheck && mimoAdInfo.mHasInstalled) {
                        continue;
                    }
                    // The ad is removed before it is returned so it is never handed out twice, and
                    // taking the last one starts a refill right away.
                    adRequestInfo.removeAd(mimoAdInfo);
                    if (adRequestInfo.adCount() <= 0) {
                        doFetchFromServer(adRequestInfo);
                    }
                    return mimoAdInfo;
                }
            }
        }

        // A fetch starts only when the slot is missing or empty; a slot that still holds ads that
        // are all too tall keeps them and gets null back with no new request.
        if (adRequestInfo == null || adRequestInfo.adCount() == 0) {
            if (adRequestInfo == null) {
                adRequestInfo = new MimoRequestInfo();
                adRequestInfo.adRequestID = upid;
                mAdRequestInfoListMap.put(upid, adRequestInfo);
            }
            doFetchFromServer(adRequestInfo);
        }
        return null;
    }

    public boolean supportPaidFictionAd() {
        return mPaidFictionEarlyAccess.support();
    }

    /**
     * Auto install is allowed unless the forbid feature is switched on.
     */
    public boolean supportAutoInstall() {
        return !mForbidAutoInstall.support();
    }

    /**
     * Stops when consent is missing or a request for this slot is already in flight. After three
     * closed sessions in a row leave the slot empty, new attempts within five minutes of the last
     * start are dropped. Example: 4 min 59 s gives 299999/60000 = 4, so the attempt returns; at 5
     * min the result is 5, so mNoAdTime resets and the fetch proceeds.
     */
    private void doFetchFromServer(final MimoRequestInfo requestInfo) {
        if (!PrivacyManager.get().isPrivacyAgreed()) {
            return;
        }
        if (requestInfo.isRequesting) {
            return;
        }
        if (requestInfo == null) {
            return;
        }
        if (requestInfo.mNoAdTime >= 3) {
            long interval = System.currentTimeMillis() - requestInfo.mLastRequestTime;
            if ((interval / (60 * 1000)) < 5) {
                //ignore if the time interval is less than 5min
                return;
            } else {
                requestInfo.mNoAdTime = 0;
            }
        }
        // Set for every attempt that passes the gates, so the backoff window is measured from the
        // last attempt's start.
        requestInfo.mLastRequestTime = System.currentTimeMillis();

        // result carries the parsed list from onSessionTry to onSessionSucceeded.
        new WebSession() {

            WebQueryResult<LinkedList<MimoAdInfo>> result = new WebQueryResult<>();

            @Override
            protected void onSessionOpen() {
                // isRequesting stays true until onSessionClosed, which blocks a second fetch for
                // the same slot.
                mRequest += 1;
                requestInfo.isRequesting = true;
            }

            @Override
            protected void onSessionTry()
                    throws Exception {
                HttpRequest httpRequest;
                Map<String, String> extraParams = new HashMap<>();
                if (!TextUtils.isEmpty(mFictionId)) {
                    extraParams.put("fictionId", mFictionId);
                }

                // The slot id's shape picks the endpoint: four dotted parts go to Yimi, anything
                // else to Mimo.
                boolean isYimiRequest = checkIsYimiChannel(requestInfo.adRequestID);
                if (isYimiRequest) {
                    String[] tagIds = new String[1];
                    tagIds[0] = requestInfo.adRequestID;

                    boolean isSearchPage = TextUtils.equals(requestInfo.adRequestID, "1.45.c.2");
                    boolean isBookshelfAd = BookshelfAdUtils.isBookshelfAd(requestInfo.adRequestID);
                    // 搜索页按1条请求，书架按4条请求，其他按5条请求
                    int requestAdCount = isSearchPage ? 1 : (isBookshelfAd ? 4 : 5);
                    String[] adCounts = new String[]{String.valueOf(requestAdCount)};
                    // Yimi takes one count string per tag id, so tagIds and adCounts stay the same
                    // length.
                    httpRequest = new YimiRequestBuider().url(DkServerUriConfig.get().mapUrl(YIMI_HOST)).mTagIds(tagIds).version("3.0").adCount(adCounts)
                            .mFictionId(mFictionId).build();
                } else {
                    int adCount = Integer.parseInt(requestInfo.adRequestID, 1);
                    // The Mimo path sends the slot id as upId, plus VERSION and the fictionId
                    // extra when a book is set.
                    httpRequest = new MimoRequestBuilder().url(DkServerUriConfig.get().mapUrl(MIMO_HOST)).upId(requestInfo.adRequestID)
                            .version(VERSION).adCount(adCount).extraInfo(extraParams).build();
                }

                HttpResponse httpResponse = execute(httpRequest);
                JSONObject body = new WebService(this).getJsonContent(httpResponse);
                // A code of 0 means success; any other code is only logged, mValue stays unset,
                // and onSessionSucceeded adds nothing.
                result.mStatusCode = body.getInt("code");
                if (result.mStatusCode == 0) {
                    JSONArray danmakoAdInfos = body.getJSONArray("adInfos");
                    LinkedList<MimoAdInfo> infos = new LinkedList<>();
                    for (int i = 0; i < danmakoAdInfos.length(); i++) {
                        // fromJson can return null, and those entries are skipped.
                        MimoAdInfo info = MimoAdInfo.fromJson(danmakoAdInfos.optJSONObject(i));
                        if (info != null) {
                            // The style decides the height. Styles not listed here hit continue,
                            // which moves on to the next JSON entry, so those ads are dropped;
                            // style 20 keeps whatever height fromJson set.
                            switch (info.mAdStyle) {
                                case 20:
                                    // height left unchanged
                                    break;
                                case 7:
                                    info.height = info.mTargetType == MimoAdInfo.DOWNLOAD ?
                                            MULTIPLE_IMAGE_DOWNLOAD : MULTIPLE_IMAGE;
                                    break;
                                case 4:
                                    info.height = info.mTargetType == MimoAdInfo.DOWNLOAD ?
                                            LARGE_IMAGE_DOWNLOAD : LARGE_IMAGE;
                                    break;
                                case 60:
                                    info.height = LARGE_IMAGE_DOWNLOAD;
                                    break;
                                // A single-image ad with no image URLs gets the shorter icon
                                // height; otherwise the height depends on whether it is a download
                                // ad.
                                case 6:
                                    if (info.mImageUrls == null || info.mImageUrls.isEmpty()) {
                                        info.height = SINGLE_IMAGE_DOWNLOAD_ICON;
                                    } else {
                                        info.height = info.mTargetType == MimoAdInfo.DOWNLOAD
                                                ? SINGLE_IMAGE_DOWNLOAD : SINGLE_IMAGE;
                                    }
                                    break;
                                default:
                                    continue;
                            }
                            // Download ads without a package name are dropped. The installed flag
                            // set here is what withTrackedCheck in getAdInfo filters on.
                            if (info.mTargetType == MimoAdInfo.DOWNLOAD) {
                                if (TextUtils.isEmpty(info.mPackageName)) {
                                    continue;
                                }
                                if (!TextUtils.isEmpty(info.mActionUrl)) {
                                    if (mSignGenerator.support()) {
                                        info.mActionUrl = mSignGenerator.signPackage(info.mPackageName);
                                    }
                                }
                                if (PackageUtil.isPackageInstalled(mContext, info.mPackageName)) {
                                    info.mHasInstalled = true;
                                }
                            }

                            // Style-60 videos are saved to a temp file named by the md5 of the URL
                            // plus .mp4, after any stale copy is deleted. The interrupter aborts
                            // the download whenever Wi-Fi is not connected. A saved size of 0
                            // drops the ad; on success mVideoUrl is replaced with the local path.
                            if (info.mAdStyle == 60) {
                                if (!TextUtils.isEmpty(info.mVideoUrl)) {
                                    String tempFile = ReaderEnv.get().getTempDirectory().getPath()
                                            + "/" + DigestUtils.sum(info.mVideoUrl, "md5") + ".mp4";
                                    FileUtils.safeDelete(new File(tempFile));
                                    HttpConfig httpConfig = new HttpConfig();
                                    httpConfig.interrupter(new OutputInterrupter(){
                                        @Override
                                        public boolean interrupted() {
                                            //download url when wifi connected
                                            return !NetworkMonitor.get().isWifiConnected();
                                        }
                                    });
                                    long total = HttpUtils.safeSaveFile(info.mVideoUrl, new File(tempFile), httpConfig);
                                    if (total > 0L) {
                                        info.mVideoUrl = tempFile;
                                    } else {
                                        continue;
                                    }
                                }
                            }
                            infos.add(info);
                        }
                    }
                    // Set even when every entry was filtered out, so an empty list counts as a
                    // no-ad response.
                    result.mValue = infos;
                } else {
                    Debugger.get().printLine(LogLevel.ERROR, "ads", String.format("fetching ads errorCode %d", result.mStatusCode));
                }
            }

            @Override
            protected boolean onSessionException(Exception e, final int tryCount) {
                Debugger.get().printLine(LogLevel.ERROR, "ads", "fetching ads exception");
                return super.onSessionException(e, tryCount);
            }

            @Override
            protected void onSessionSucceeded() {
                // Posted to the main thread so the cache changes on the same thread that getAdInfo
                // asserts.
                MainThread.run(new Runnable() {
                    public void run() {
                        if (result != null && result.mStatusCode == 0) {
                            if (result.mValue == null || result.mValue.size() == 0) {
                                mNoAd += 1;
                                Debugger.get().printLine(LogLevel.WARNING, "ads", "Empty ads list");
                            } else {
                                requestInfo.addAll(result.mValue);
                            }
                        }
                    }
                });
            }

            @Override
            protected void onSessionFailed() {
            }

            // Drives the backoff in doFetchFromServer: a slot that holds ads resets the streak,
            // and an empty one adds to it.
            @Override
            protected void onSessionClosed() {
                if (requestInfo.adCount() > 0) {
                    requestInfo.mNoAdTime = 0;
                } else {
                    requestInfo.mNoAdTime++;
                }
                requestInfo.isRequesting = false;
            }
        }.open();
    }

    /**
     * Creates the slot entry if needed but starts no fetch; the listener is kept on that slot's
     * MimoRequestInfo.
     */
    public void addOnAdFetchedListener(@NonNull String upid, @NonNull AdFetchedListener listener) {
        MimoRequestInfo adRequestInfo = mAdRequestInfoListMap.get(upid);
        if (adRequestInfo != null) {
            adRequestInfo.addListener(listener);
        } else {
            adRequestInfo = new MimoRequestInfo();
            adRequestInfo.addListener(listener);
            adRequestInfo.adRequestID = upid;
            mAdRequestInfoListMap.put(upid, adRequestInfo);
        }
    }

    /**
     * Does nothing for an unknown slot.
     */
    public void removeOnAdFetchedListener(String upid, AdFetchedListener listener) {
        MimoRequestInfo requestInfo = mAdRequestInfoListMap.get(upid);
        if (requestInfo != null) {
            requestInfo.removeListener(listener);
        }
    }

    /**
     * Bypasses the cache and returns results through JSDataFetcher. It calls onError when consent
     * is missing, AdFilter rejects the device or upids is empty. The first upid picks the
     * endpoint: Yimi sends every upid and count, while Mimo uses only the first of each and raises
     * a count of 0 or less to 1.
     */
    public void fetchAdForJS(String[] upids, String[] adCounts, JSAdFetchResult callBack) {
        if (!PrivacyManager.get().isPrivacyAgreed()) {
            callBack.onError();
            return;
        }
        if (!AdFilter.isFit(mContext)) {
            callBack.onError();
            return;
        }
        if (upids.length <= 0) {
            callBack.onError();
            return;
        }
        // The lock matches the one the pop methods take on this.
        synchronized (this) {
            mRequest += 1;
        }

        HttpRequest httpRequest;
        boolean isYimiRequest = checkIsYimiChannel(upids[0]);
        if (isYimiRequest) {
            httpRequest = new YimiRequestBuider().url(DkServerUriConfig.get().mapUrl(YIMI_HOST)).mTagIds(upids).version("3.0").adCount(adCounts).build();
        } else {
            int adCount = Integer.parseInt(adCounts[0]);
            if (adCount <= 0) {
                adCount = 1;
            }
            httpRequest = new MimoRequestBuilder().url(DkServerUriConfig.get().mapUrl(MIMO_HOST)).upId(upids[0]).version(VERSION).adCount(adCount).build();
        }

        new JSDataFetcher(httpRequest, callBack).execute();
    }

    /**
     * String.split treats its argument as a regex, hence the escaped dot, and drops trailing empty
     * parts. "1.45.c.2" gives 4 parts and goes to Yimi; "a.b.c." gives 3 parts and goes to Mimo.
     */
    private boolean checkIsYimiChannel(String upid) {
        String[] split = upid.split("\\.");
        return split.length == 4;
    }

    /**
     * 上报广告展示
     */
    public void trackViewed(MimoAdInfo info) {
        //UMeng统计上报
        if (info != null && !TextUtils.isEmpty(info.mTagId)) {
            // Only counted when the tag id is non-empty; the event report below still runs for a
            // null tag id, through the Mimo route.
            mAdMonitor.onAdExpose(info.mTagId);
        }

        //广告监测上报
        if (info == null) {
            return;
        }
        if (info.mTagId != null && checkIsYimiChannel(info.mTagId)) {
            trackForYimi("VIEW", info.mViewMonitorUrls, info.mEx, info);
        } else {
            trackForMimo("VIEW", info.mViewMonitorUrls, info.mEx, info);
        }
    }

    /**
     * Opens the dislike window, using the staging event id when the server config is 3. The result
     * comes back on the main thread: the listener always receives the code first, and any code
     * except -1 removes the whole slot entry for the ad's tag id, which drops its cached ads and
     * listeners. A failure to open the window is only logged.
     */
    public void trackClosed(final MimoAdInfo info, final AdTrackClosedListener listener) {
        if (info == null) {
            return;
        }

        try {
            String eventId;
            int config = DkServerUriConfig.get().getServerConfig();
            if (config == 3) {
                eventId = "systemadsolution_commonadeventsstaging";
            } else {
                eventId = "systemadsolution_commonadevents";
            }
            DislikeManagerV2.getInstance(DkApp.get()).showDislikeWindow(new IAdFeedbackListener.Stub() {

                @Override
                public void onFinished(final int code) {
                    MainThread.run(new Runnable() {
                        @Override
                        public void run() {
                            if (listener != null) {
                                listener.onFinished(code);
                            }
                            if (code == -1) {
                                return;
                            }

                            //移除广告展示信息
                            mAdRequestInfoListMap.remove(info.mTagId);
                        }
                    });
                }
            }, "com.miui.systemAdSolution", eventId, info.mEx);
        } catch (Exception e) {
            Debugger.get().printLine(LogLevel.ERROR, "adTrack", "action = closed" + " adId = " + info.mId + "track error");
        }
    }

    /**
     * Same flow as trackViewed: a monitor count when the tag id is present, then a Yimi or Mimo
     * click report.
     */
    public void trackClicked(MimoAdInfo info) {

        //UMeng统计上报
        if (info != null && !TextUtils.isEmpty(info.mTagId)) {
            mAdMonitor.onAdClick(info.mTagId);
        }

        if (info == null) {
            return;
        }
        if (info.mTagId != null && checkIsYimiChannel(info.mTagId)) {
            trackForYimi("CLICK", info.mClickMonitorUrls, info.mEx, info);
        } else {
            trackForMimo("CLICK", info.mClickMonitorUrls, info.mEx, info);
        }
    }

    /**
     * Launch events are reported only for Yimi ads, with no monitor URLs; ads on the Mimo route
     * are ignored.
     */
    public void trackLauchStart(MimoAdInfo info) {
        if (info == null) {
            return;
        }
        if (info.mTagId != null && checkIsYimiChannel(info.mTagId)) {
            trackForYimi("APP_LAUNCH_START", null, info.mEx, info);
        }
    }

    public void trackLauchFail(MimoAdInfo info) {
        if (info == null) {
            return;
        }
        if (info.mTagId != null && checkIsYimiChannel(info.mTagId)) {
            trackForYimi("APP_LAUNCH_FAIL", null, info.mEx, info);
        }
    }

    public void trackLauchSuccess(MimoAdInfo info) {
        if (info == null) {
            return;
        }
        if (info.mTagId != null && checkIsYimiChannel(info.mTagId)) {
            trackForYimi("APP_LAUNCH_SUCCESS", null, info.mEx, info);
        }
    }

    /**
     * Download and install events follow the same split: Yimi reports through analytics, and Mimo
     * pings the ad's URL list.
     */
    public void trackDownloadStart(MimoAdInfo info) {
        if (info == null) {
            return;
        }
        if (info.mTagId != null && checkIsYimiChannel(info.mTagId)) {
            trackForYimi("APP_START_DOWNLOAD", info.mDownloadStartMonitorUrls, info.mEx, info);
        } else {
            trackForMimo("APP_START_DOWNLOAD", info.mDownloadStartMonitorUrls, info.mEx, info);
        }
    }

    public void trackDownloadSuccess(MimoAdInfo info) {
        if (info == null) {
            return;
        }
        if (info.mTagId != null && checkIsYimiChannel(info.mTagId)) {
            trackForYimi("APP_DOWNLOAD_SUCCESS", info.mDownloadSuccessUrls, info.mEx, info);
        } else {
            trackForMimo("APP_DOWNLOAD_SUCCESS", info.mDownloadSuccessUrls, info.mEx, info);
        }
    }

    public void trackInstallStart(MimoAdInfo info) {
        if (info == null) {
            return;
        }
        if (info.mTagId != null && checkIsYimiChannel(info.mTagId)) {
            trackForYimi("APP_INSTALL_START", info.mInstallStartUrls, info.mEx, info);
        } else {
            trackForMimo("APP_INSTALL_START", info.mInstallStartUrls, info.mEx, info);
        }
    }

    public void trackInstallSuccess(MimoAdInfo info) {
        if (info == null) {
            return;
        }
        if (info.mTagId != null && checkIsYimiChannel(info.mTagId)) {
            trackForYimi("APP_INSTALL_SUCCESS", info.mInstallSuccessUrls, info.mEx, info);
        } else {
            trackForMimo("APP_INSTALL_SUCCESS", info.mInstallSuccessUrls, info.mEx, info);
        }
    }

    /**
     * Sends the action with the ad's ex value and attaches the monitor URLs when there are any.
     * The tracker id is fixed here, unlike the staging switch in trackClosed. Any exception is
     * logged, so callers never see a failure.
     */
    private void trackForYimi(String action, List<String> urls, String ex, MimoAdInfo info) {
        try {
            Analytics analytics = Analytics.getInstance(mContext);
            analytics.setDebugOn(false);
            AdAction adAction = Actions.newAdAction(action);
            adAction.addParam("ex", ex);
            if (urls != null && urls.size() != 0) {
                adAction.addAdMonitor(urls);
            }
            Debugger.get().printLine(LogLevel.INFO, "adTrack", "action = " + action + " adId = " + info.mId);
            analytics.getTracker("systemadsolution_commonadevents").track("com.miui.systemAdSolution", adAction);
        } catch (Exception e) {
            Debugger.get().printLine(LogLevel.ERROR, "adTrack", "action = " + action + " adId = " + info.mId + "track error");
        }
    }

    /**
     * Does nothing without URLs. Each URL gets its own GET inside its own try, so one failing ping
     * does not stop the rest; responses are not read.
     */
    private void trackForMimo(final String action, final List<String> urls, String ex, final MimoAdInfo info) {
        if (urls == null || urls.isEmpty()) {
            return;
        }
        new WebSession() {

            @Override
            protected void onSessionTry() throws Exception {
                for (String url : urls) {
                    try {
                        Debugger.get().printLine(LogLevel.INFO, "adTrack", "action = " + action + " adId = " + info.mId);
                        HttpRequest httpRequest = new HttpRequest.Builder().url(url).method("GET").build();
                        HttpResponse httpResponse = execute(httpRequest);
                    } catch (Throwable th) {
                        Debugger.get().printLine(LogLevel.ERROR, "adTrack", "action = " + action + " adId = " + info.mId + "track error");
                    }
                }
            }

            @Override
            protected void onSessionSucceeded() {
                Debugger.get().printLine(LogLevel.INFO, "adTrack", "action = " + action + " adId = " + info.mId + "track success");
            }

            @Override
            protected void onSessionFailed() {
                Debugger.get().printLine(LogLevel.INFO, "adTrack", "action = " + action + " adId = " + info.mId + "track failed");
            }

        }.open();
    }

    /**
     * Read and reset as one step under the lock. After three fetch sessions, popAdRequestNum
     * returns 3 and the next call returns 0 until more requests arrive.
     */
    public int popNoAdNum() {
        int num;
        synchronized (this) {
            num = mNoAd;
            mNoAd = 0;
        }
        return num;
    }

    public int popAdRequestNum() {
        int num;
        synchronized (this) {
            num = mRequest;
            mRequest = 0;
        }
        return num;
    }

    public int popSpaceNotEnough() {
        int num;
        synchronized (this) {
            num = mSpaceNotEnough;
            mSpaceNotEnough = 0;
        }
        return num;
    }

    /**
     * Analytics setup is queued on the "privacy" pooled thread rather than done inside the consent
     * callback.
     */
    @Override
    public void onPrivacyAgreed() {
        PooledThread.runInQueue(new Runnable() {
            @Override
            public void run() {
                Analytics.getInstance(mContext);
            }
        }, "privacy");
    }

    /**
     * Reports support for key pf_ad through DkEarlyAccessManager, with default value 0.
     */
    private static class PaidFictionEarlyAccess implements DkEarlyAccessManager.EarlyAccessFeature {

        public PaidFictionEarlyAccess() {
        }

        @Override
        public boolean support() {
            return DkEarlyAccessManager.get().support(this);
        }

        @Override
        public int defaultFeatureValue() {
            return 0;
        }

        @Override
        public String featureKey() {
            return EARLY_ACCESS_KEY;
        }
    }

    /**
     * Same pattern for key ad_fi; supportAutoInstall turns its answer around.
     */
    private static class ForbidAutoInstallEarlyAccess implements DkEarlyAccessManager.EarlyAccessFeature {
        @Override
        public boolean support() {
            return DkEarlyAccessManager.get().support(this);
        }

        @Override
        public int defaultFeatureValue() {
            return 0;
        }

        @Override
        public String featureKey() {
            return FORBID_AUTO_INSTALL_EARLY_ACCESS_KEY;
        }
    }
}
