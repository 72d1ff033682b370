/*
 * Keeps one shared ad state for the book being read and asks the server, through WebSession, for
 * an ad image address. initForBook resets that state and starts a preload. After that, each page
 * flip goes through loadAd, which counts flips. Halfway through each cycle of mFrequency flips it
 * fetches the address and has Glide pull the image into its cache. On the cycle's last flip it
 * gives the address to the caller's listener, taken from the preload if one stored it or from a
 * fresh request. Only books whose id passes checkFictionId take part. isShowFreeTabFromServer is a
 * separate request whose answer is kept in isShowFreeTab.
 */
package com.evlerio.reader.domain.ad;

import android.content.Context;
import android.text.TextUtils;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.evlerio.core.diagnostic.Debugger;
import com.evlerio.core.diagnostic.LogLevel;
import com.evlerio.core.sys.MainThread;
import com.evlerio.reader.BaseEnv;
import com.evlerio.reader.common.webservices.HttpRequest;
import com.evlerio.reader.common.webservices.HttpResponse;
import com.evlerio.reader.common.webservices.WebService;
import com.evlerio.reader.common.webservices.WebSession;
import com.evlerio.reader.domain.store.DkServerUriConfig;

import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * @description: 自定义广告加载
 */
public class DkAdManager {
    private static final String TAG = "DkAdManager";

    /**
     * Created eagerly; every caller of get() shares the flip counter, frequency and last image
     * address below.
     */
    private static DkAdManager mDkAdManager = new DkAdManager();
    public static final String HTTP = "http://";
    public static final String HTTPS = "https://";

    private static final String AD_URL = "/api/ad/reader/ad-config";//获取广告图片地址
    private static final String IS_SHOW_URL = "/api/ad/reader/tab/free/show";//是否展示免费tab

    public static final long MIN_COMIC_ID = 10000000L;//仅ID小于该值的书有广告
    /**
     * Replaced by the server's frequency field whenever a response asks to show an ad, so the
     * cycle length can change between cycles.
     */
    public int mFrequency = 10;//广告加载频次,默认10
    private boolean isShowFreeTab = false;//默认不展示
    /**
     * Counts loadAd calls since the last reset. It returns to 0 in initForBook and when it reaches
     * mFrequency.
     */
    private int mFlipPageNum = 0;//翻页的次数
    /**
     * Set only after a preload response carried an ad. While true, loadAdFromServer answers from
     * mLastImgUrl without a request. initForBook clears it, and so does loadAd at mid-cycle before
     * the next preload.
     */
    private boolean mHasPreload = false;//广告是否预加载
    private String mFictionId;
    /**
     * Also the fallback given to the listener when a request fails or throws; while it is null,
     * those paths do not call the listener.
     */
    private String mLastImgUrl;//request生成的图片地址

    private DkAdManager() {
    }

    public static DkAdManager get() {
        return mDkAdManager;
    }

    /**
     * Call when a book is opened. It clears the counter and the stored address so nothing carries
     * over from the previous book, then starts a preload with no listener.
     */
    public void initForBook(Context ctx, String fictionId) {
        this.mFlipPageNum = 0;
        this.mFictionId = fictionId;
        this.mLastImgUrl = null;
        this.mHasPreload = false;
        loadAdFromServer(ctx, true, null);
    }


    /**
     * With mFrequency 10, flips 1 to 9 return early. Flip 5 (10 / 2) clears mHasPreload and starts
     * a preload. Flip 10 resets the count and asks for the ad, which a stored preload answers at
     * once. With mFrequency 1, half is 0, which the count never equals after the increment, so
     * every flip goes straight to the fetch.
     */
    public void loadAd(Context ctx, OnLoadFromServerListener onLoadFromServerListener) {
        if (!checkFictionId(mFictionId)) {
            return;
        }
        mFlipPageNum++;
        if (mFlipPageNum < mFrequency) {//小于mFrequency次不请求
            if (mFlipPageNum == mFrequency / 2) {//mFrequency次的一半开始异步请求
                // Cleared first so the new preload really goes to the server instead of returning
                // the address from the previous cycle.
                mHasPreload = false;
                loadAdFromServer(ctx, true, onLoadFromServerListener);
            }
            return;
        }
        mFlipPageNum = 0;
        loadAdFromServer(ctx, false, onLoadFromServerListener);
    }

    /**
     * With isPreLoad true, a successful response stores the address, sets mHasPreload and warms
     * Glide's cache without calling the listener. With false, the address goes straight to the
     * listener. On failure or exception, both modes hand the listener the last known address.
     */
    private void loadAdFromServer(Context ctx, boolean isPreLoad, OnLoadFromServerListener onLoadFromServerListener) {
        if (!checkFictionId(mFictionId)) {
            return;
        }
        if (mHasPreload) {//如果广告图片已经预加载
            Debugger.get().printLine(LogLevel.INFO, TAG, "image has loaded " + mLastImgUrl);
            if (onLoadFromServerListener != null) {
                onLoadFromServerListener.onLoadFinish(mLastImgUrl);
            }
            return;
        }
        new WebSession() {

            @Override
            protected void onSessionOpen() {
            }

            @Override
            protected void onSessionTry() throws Exception {
                // Posted as UTF-8 JSON: device id, the current book id and the sn value.
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("deviceId", BaseEnv.get().getDeviceId());
                jsonObject.put("fictionId", mFictionId);
                jsonObject.put("sn", getSn());
                // The base URI gets a scheme only if it has none; the ad path is appended after
                // that.
                HttpRequest.Builder builder = new HttpRequest.Builder()
                        .url(handlerUrl(true, DkServerUriConfig.get().getBaseUri()) + AD_URL).method("POST")
                        .data(jsonObject.toString().getBytes(StandardCharsets.UTF_8));

                HttpRequest request = builder.build();
                request.addHeader("Content-Type", "application/json; charset=utf-8");
                request.addHeader("accept", "application/json");
                HttpResponse response = execute(request);

                WebService service = new WebService(this);
                JSONObject res = service.getJsonContent(response);
                Debugger.get().printLine(LogLevel.INFO, TAG, " res : " + res.toString());
                // State changes only when result is 0, both imgUrl and needShowAd are present and
                // needShowAd is true. Any other answer keeps the previous address and frequency
                // and calls no listener.
                if (res.getInt("result") == 0) {
                    JSONObject data = res.getJSONObject("data");
                    if (data.has("imgUrl") && data.has("needShowAd")) {//有广告内容
                        if (data.getBoolean("needShowAd")) {
                            // frequency is read before imgUrl, so a response without it throws
                            // here and leaves the old address in place.
                            mFrequency = data.getInt("frequency");
                            mLastImgUrl = data.getString("imgUrl");
                            if (isPreLoad) {
                                mHasPreload = true;
                                // The Glide request is posted to the main thread. preload() only
                                // fetches the image into Glide's caches, with the source data kept
                                // on disk, so a later load of the same address can come from
                                // there.
                                MainThread.run(new Runnable() {
                                    @Override
                                    public void run() {
                                        Debugger.get().printLine(LogLevel.INFO, TAG, "image start loading " + mLastImgUrl);
                                        Glide.with(ctx)
                                                .load(mLastImgUrl)
                                                .skipMemoryCache(false)
                                                .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                                                .listener(new RequestListener<String, GlideDrawable>() {
                                                    @Override
                                                    public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                                                        // Returning false leaves the failure to Glide's
                                                        // default handling; mHasPreload stays true either
                                                        // way.
                                                        return false;
                                                    }
                                                    @Override
                                                    public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                                                        Debugger.get().printLine(LogLevel.INFO, TAG, "image load success " + mLastImgUrl);
                                                        // Returning true tells Glide the resource is handled
                                                        // here, so it is not passed on to the preload
                                                        // target.
                                                        return true;
                                                    }

                                                }).preload();
                                    }
                                });
                            } else {
                                if (onLoadFromServerListener != null) {
                                    onLoadFromServerListener.onLoadFinish(mLastImgUrl);
                                }
                            }
                        }
                    }
                }
            }

            @Override
            protected void onSessionSucceeded() {
            }

            @Override
            protected void onSessionFailed() {
                // The listener gets the address from an earlier response if there is one, so a
                // previous ad can still be shown.
                if (onLoadFromServerListener != null && mLastImgUrl != null) {
                    onLoadFromServerListener.onLoadFinish(mLastImgUrl);
                }
            }

            @Override
            protected boolean onSessionException(Exception e, int retries) {
                Debugger.get().printLine(LogLevel.ERROR, TAG, "fetching ads exception" + e);
                if (onLoadFromServerListener != null && mLastImgUrl != null) {
                    onLoadFromServerListener.onLoadFinish(mLastImgUrl);
                }
                return super.onSessionException(e, retries);
            }

            @Override
            protected void onSessionClosed() {

            }
        }.open();

    }

    /**
     * The listener gets a value on success, failure and exception alike. On error it is the last
     * known value, false until a response sets it. onFailed is never called here. The address goes
     * through the server setting (DkServerUriConfig.mapUrl), as the ad servers' do.
     */
    public void isShowFreeTabFromServer(String baseUrl, boolean mOnlineServer, OnLoadIsShowFreeTabsListener onLoadIsShowFreeTabsListener) {
        new WebSession() {

            @Override
            protected void onSessionOpen() {
            }

            @Override
            protected void onSessionTry() throws Exception {
                JSONObject jsonObject = new JSONObject();
                // Only the sn value is sent; the answer does not depend on the current book.
                jsonObject.put("sn", getSn());
                // baseUrl and the path are joined first. They then get a scheme from the
                // mOnlineServer argument rather than the global server setting, and only after
                // that are mapped.
                HttpRequest.Builder builder = new HttpRequest.Builder()
                        .url(DkServerUriConfig.get().mapUrl(handlerUrl(true, mOnlineServer, baseUrl + IS_SHOW_URL))).method("POST")
                        .data(jsonObject.toString().getBytes(StandardCharsets.UTF_8));

                HttpRequest request = builder.build();
                request.addHeader("Content-Type", "application/json; charset=utf-8");
                request.addHeader("accept", "application/json");
                HttpResponse response = execute(request);

                WebService service = new WebService(this);
                JSONObject res = service.getJsonContent(response);
                Debugger.get().printLine(LogLevel.INFO, TAG, "res : " + res.toString());
                JSONObject data;
                // The result code is not read. A response without data or without showFreeTab
                // keeps the current value, which is then passed to the listener unchanged.
                if (res.has("data")) {
                    data = res.getJSONObject("data");
                    if (data.has("showFreeTab")) {
                        isShowFreeTab = data.getBoolean("showFreeTab");
                    }
                }
                if (onLoadIsShowFreeTabsListener != null) {
                    onLoadIsShowFreeTabsListener.onSuccess(isShowFreeTab);
                }
            }

            @Override
            protected void onSessionSucceeded() {
            }

            @Override
            protected void onSessionFailed() {
                Debugger.get().printLine(LogLevel.ERROR, TAG, "fetching free show tab error");
                if (onLoadIsShowFreeTabsListener != null) {
                    onLoadIsShowFreeTabsListener.onSuccess(isShowFreeTab);
                }
            }

            @Override
            protected boolean onSessionException(Exception e, int retries) {
                Debugger.get().printLine(LogLevel.ERROR, TAG, "fetching free show tab exception");
                if (onLoadIsShowFreeTabsListener != null) {
                    onLoadIsShowFreeTabsListener.onSuccess(isShowFreeTab);
                }
                return super.onSessionException(e, retries);
            }

            @Override
            protected void onSessionClosed() {

            }
        }.open();

    }

    private String getSn() {
        return BaseEnv.get().getSn();
    }

    public boolean isShowFreeTab() {
        return isShowFreeTab;
    }

    private String handlerUrl(boolean permitSSL, String url) {
        if (!url.startsWith(HTTPS) &&
                !url.startsWith(HTTP)) {
            if (permitSSL && DkServerUriConfig.get().isOnlineServer()) {
                return HTTPS + url;
            } else {
                return HTTP + url;
            }
        }
        return url;
    }

    /**
     * Same rule as above, but the online flag comes from the caller instead of DkServerUriConfig.
     */
    private String handlerUrl(boolean permitSSL, boolean mOnlineServer, String url) {
        if (!url.startsWith(HTTPS) &&
                !url.startsWith(HTTP)) {
            if (permitSSL && mOnlineServer) {
                return HTTPS + url;
            } else {
                return HTTP + url;
            }
        }
        return url;
    }

    /**
     * Accepts only a non-empty, all-digit id below MIN_COMIC_ID. For example, "9999999" passes,
     * while "10000000", "12a", "" and null fail. loadAd and loadAdFromServer use it to skip books
     * without ads.
     */
    public boolean checkFictionId(String fictionId) {
        if (TextUtils.isEmpty(fictionId)) {
            return false;
        }
        if (!TextUtils.isDigitsOnly(fictionId)) {
            return false;
        }
        long fid = Long.parseLong(fictionId);
        if (fid >= MIN_COMIC_ID) {
            return false;
        }
        return true;
    }

    /**
     * The address may come from an earlier response when the current request fails or throws.
     */
    public interface OnLoadFromServerListener {
        void onLoadFinish(String adImgUrl);
    }

    public interface OnLoadIsShowFreeTabsListener {
        void onSuccess(boolean isShowFreeTab);

        void onFailed();
    }

}
