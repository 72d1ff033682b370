/*
 * Binds to the system ad SDK's landing-page service at construction and uses it to launch, open or
 * download the app an ad promotes. startDownload takes one of three paths. It launches the app or
 * its deep link when the app is installed or the SDK is unusable. It reopens the action URL when a
 * download is already under way. Otherwise it registers a per-package listener with the service
 * and starts a download. The listener forwards the service's download and install events to
 * AdLifecycleManager.
 */
package com.evlerio.reader.domain.ad;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;

import com.evlerio.core.diagnostic.Debugger;
import com.evlerio.core.diagnostic.LogLevel;
import com.evlerio.core.sys.MainThread;
import com.evlerio.reader.DkApp;
import com.evlerio.reader.ReaderEnv;
import com.evlerio.reader.common.network.NetworkMonitor;
import com.miui.systemAdSolution.landingPage.ILandingPageListener;
import com.miui.systemAdSolution.landingPage.ILandingPageService;

import java.net.URISyntaxException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class MiuiAdService {
    /**
     * Both the version lookup and the bind intent target this package.
     */
    private final String AD_SDK_PACKAGE_NAME = "com.miui.systemAdSolution";

    /**
     * Set only by bindService, and it stays false if the bind fails or throws.
     */
    private boolean mSdkAvailable = false;

    private final AdLifecycleManager mAdLifecycleManager;
    private final MiuiAdBundleCreator mMiuiAdBundleCreator;
    /**
     * Keyed by package name. Entries are added but never removed here, so a listener stays
     * registered for the life of this object.
     */
    private final Map<String, ILandingPageListener> mLandingPageListenerMap;

    public MiuiAdService(AdLifecycleManager adLifecycleManager) {
        mAdLifecycleManager = adLifecycleManager;
        mMiuiAdBundleCreator = new MiuiAdBundleCreator();
        mLandingPageListenerMap = new ConcurrentHashMap<>();
        // Binding starts in the constructor, so available() reflects the bind result once the
        // object exists. mService is filled in later, by onServiceConnected.
        bindService();
    }

    public boolean available() {
        return mSdkAvailable;
    }

    /**
     * Null until onServiceConnected runs, which the system calls back after bindService has
     * already returned.
     */
    private ILandingPageService mService = null;
    private ServiceConnection mServiceConnection;
    private boolean mIsConnected = false;

    private void bindService() {
        try {
            int versionCode;
            // Off this platform the version is taken as 0. In that case available() can be true
            // only if supportAdSdkVersion() is 0 or less and the bind succeeds.
            if (ReaderEnv.get().onMiui()) {
                // getPackageInfo throws when the SDK package is not installed. The empty catch
                // below swallows that and leaves mSdkAvailable false.
                PackageInfo packageInfo = DkApp.get().getPackageManager().getPackageInfo(AD_SDK_PACKAGE_NAME, 0);
                versionCode = packageInfo.versionCode;
            } else {
                versionCode = 0;
            }

            Intent intent;
            intent = new Intent("miui.intent.action.ad.LANDING_PAGE_SERVICE");
            intent.setPackage(AD_SDK_PACKAGE_NAME);

            mServiceConnection = new ServiceConnection() {

                @Override
                public void onServiceConnected(ComponentName name, IBinder service) {

                    mService = ILandingPageService.Stub.asInterface(service);
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                }
            };
            // bindService returns true when the system found the service and will connect. It does
            // not wait for the connection itself.
            mIsConnected = DkApp.get().bindService(intent, mServiceConnection, Service.BIND_AUTO_CREATE);
            // Example: a version code of 120 against a required 100 with a successful bind gives
            // true. A version code of 90 gives false even when bound.
            mSdkAvailable = versionCode >= DkApp.get().supportAdSdkVersion() && mIsConnected;
        } catch (Throwable throwable) {
        }
    }

    public void unBindService() {
        // Unbinds only when bind reported success, since unbinding a connection that was never
        // registered throws IllegalArgumentException.
        if (mIsConnected) {
            DkApp.get().unbindService(mServiceConnection);
        }
    }

    public void startDownload(MimoAdInfo adInfo) {
        // This path is also taken when the SDK is unavailable. An app that is not installed can
        // then be reached only through its deep link.
        if (PackageUtil.isPackageInstalled(DkApp.get(), adInfo.mPackageName) || !available()) {
            // A deep link takes priority over the launcher activity. Tracking brackets the launch:
            // start before, success only if startActivity returns, and fail on any throwable.
            if (!TextUtils.isEmpty(adInfo.mDeepLink)) {
                try {
                    MimoAdManager.get().trackLauchStart(adInfo);
                    Intent oldIntent = parseLinkIntent(adInfo.mDeepLink);
                    DkApp.get().getTopActivity().startActivity(oldIntent);
                    MimoAdManager.get().trackLauchSuccess(adInfo);
                } catch (Throwable throwable) {
                    if (!TextUtils.isEmpty(adInfo.mDeepLink)) {
                        Debugger.get().printThrowable(LogLevel.WARNING, "task_wall", "an exception occurs for deepLink", throwable);
                    }
                    MimoAdManager.get().trackLauchFail(adInfo);
                }
            } else {
                // getLaunchIntentForPackage returns null when the package has no launcher
                // activity. startActivity then throws, and the failure is tracked.
                Intent intent = DkApp.get().getPackageManager().getLaunchIntentForPackage(adInfo.mPackageName);
                try {
                    MimoAdManager.get().trackLauchStart(adInfo);
                    DkApp.get().getTopActivity().startActivity(intent);
                    MimoAdManager.get().trackLauchSuccess(adInfo);
                } catch (Exception e) {
                    MimoAdManager.get().trackLauchFail(adInfo);
                }
            }
        } else if (mAdLifecycleManager.isDownloading(adInfo.mPackageName)) { //如果在下载中（包括手动暂停）
            // A download already in progress is not restarted. The ad's action URL is opened
            // instead, and any failure is dropped silently.
            try {
                Intent oldIntent = parseLinkIntent(adInfo.mActionUrl);
                DkApp.get().getTopActivity().startActivity(oldIntent);
            } catch (Throwable throwable) {
            }
        } else { //准备下载
            // mConsumed marks the ad's first download attempt. The Wi-Fi check only logs and does
            // not change the flow.
            if (!adInfo.mConsumed) {
                if (NetworkMonitor.get().isWifiConnected()) {
                    Debugger.get().printLine(LogLevel.INFO, "task_wall", "wifi connected");
                }
                adInfo.mConsumed = true;
            }

            // This JSON identifies the package to the service for both registerListener and
            // startDownload.
            String appInfo = getAppInfo(adInfo);
            try {
                Bundle adBundle = mMiuiAdBundleCreator.fromAd(adInfo);

                // one listener per package, registered only once
                ILandingPageListener currentAdListener = mLandingPageListenerMap.get(adInfo.mPackageName);
                if (currentAdListener == null) {
                    // Pause, resume, start, download success, install success and market denial
                    // are posted to the main thread before reaching AdLifecycleManager. Progress,
                    // cancel and fail are forwarded directly on the thread the service calls back
                    // on.
                    ILandingPageListener landingPageListener = new ILandingPageListener.Stub() {
                        @Override
                        public void onStartDownloadFail() throws RemoteException {
                        }

                        @Override
                        public void onDownloadPaused() throws RemoteException {
                            MainThread.run(new Runnable() {
                                @Override
                                public void run() {
                                    mAdLifecycleManager.notifyPackageDownloadPause(adInfo.mPackageName);
                                }
                            });
                        }

                        @Override
                        public void onDownloadResume() throws RemoteException {
                            MainThread.run(new Runnable() {
                                @Override
                                public void run() {
                                    mAdLifecycleManager.notifyPackageDownloadResume(adInfo.mPackageName);
                                }
                            });
                        }

                        @Override
                        public void onLanuchAppSuccess() {
                        }

                        @Override
                        public void onLanuchAppFail() {

                        }

                        @Override
                        public void onDeeplinkSuccess() {
                        }

                        @Override
                        public void onDeeplinkFail() {
                        }

                        @Override
                        public void onH5Success() {

                        }

                        @Override
                        public void onH5Fail() {

                        }

                        @Override
                        public void onDownloadSuccess() {
                            // Download success and install start are reported in that order,
                            // within one main-thread task. onInstallStart itself does nothing.
                            MainThread.run(new Runnable() {
                                @Override
                                public void run() {
                                    mAdLifecycleManager.notifyPackageDownloadSuccess(adInfo.mPackageName);
                                    mAdLifecycleManager.notifyPackageInstallStart(adInfo.mPackageName);
                                }
                            });
                        }

                        @Override
                        public void onInstallSuccess() {
                            MainThread.run(new Runnable() {
                                @Override
                                public void run() {
                                    mAdLifecycleManager.notifyPackageInstallSuccess(adInfo.mPackageName);
                                }
                            });
                        }

                        @Override
                        public void onDownloadProgress(int i) {
                            // The progress value is passed through unchanged. Since it is not
                            // posted, AdLifecycleManager receives it off the main thread.
                            mAdLifecycleManager.notifyDownloadProgress(adInfo.mPackageName, i);
                        }

                        @Override
                        public void onDownloadPause(String packageName) throws RemoteException {

                        }

                        @Override
                        public void onDownloadCancel() {
                            mAdLifecycleManager.notifyDownloadCancel(adInfo.mPackageName);
                        }

                        @Override
                        public void onDownloadFail(String packageName) {
                            mAdLifecycleManager.notifyDownloadFail(adInfo.mPackageName);
                        }

                        @Override
                        public void onDownloadStart() {
                            MainThread.run(new Runnable() {
                                @Override
                                public void run() {
                                    mAdLifecycleManager.notifyPackageStartDownload(adInfo.mPackageName);
                                }
                            });
                        }

                        @Override
                        public void onInstallStart() {

                        }

                        @Override
                        public void onInstallFail(String packageName)  {

                        }

                        @Override
                        public void onMarketDownloadDenied() {
                            MainThread.run(new Runnable() {
                                @Override
                                public void run() {
                                    mAdLifecycleManager.notifyMarketDownloadDenied(adInfo.mPackageName);
                                }
                            });
                        }
                    };
                    // Registration comes before the map entry. If registerListener throws, nothing
                    // is stored, so the next call tries again, and startDownload is skipped
                    // because control jumps to the catch.
                    mService.registerListener(appInfo, landingPageListener);
                    mLandingPageListenerMap.put(adInfo.mPackageName, landingPageListener);
                }
                // Runs on every download request, including those whose package already has a
                // listener.
                mService.startDownload(appInfo, adBundle);
                Debugger.get().printLine(LogLevel.INFO, "task_wall", "download start");
            } catch (Throwable throwable) {
                // Any throwable from building the bundle or calling the service is logged, and the
                // download does not start. This includes calls made before the connection has set
                // mService.
                Debugger.get().printThrowable(LogLevel.ERROR, "task_wall", "unexpected exception!", throwable);
            }
        }
    }

    /**
     * All failures are swallowed, including calls made before the service has connected, so
     * callers get no signal.
     */
    public void resumeDownload(MimoAdInfo adInfo) {
        try {
            mService.resumeDownload(adInfo.mPackageName);
        } catch (Throwable throwable) {
        }

    }

    /**
     * Parses an intent or plain URI and forces it to resolve as a browsable link. Clearing
     * component and selector stops the URI from naming an exact target. Clearing the URI grant
     * flags stops it from passing this app's URI permissions on. Malformed input throws
     * URISyntaxException.
     */
    private static Intent parseLinkIntent(String uri) throws URISyntaxException {
        Intent intent = Intent.parseUri(uri, 0);
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        intent.setComponent(null);
        intent.setSelector(null);
        intent.setFlags(intent.getFlags() & ~(Intent.FLAG_GRANT_READ_URI_PERMISSION
                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION));
        return intent;
    }

    /**
     * Builds a JSON object with the keys "package" and "landingPageDeeplinkUrl". JSONObject.put
     * removes a key whose value is null, so a missing landing URL leaves only the package key.
     */
    private String getAppInfo(MimoAdInfo adInfo) {
        JSONObject appInfo = new JSONObject();
        try {
            appInfo.put("package", adInfo.mPackageName);
            appInfo.put("landingPageDeeplinkUrl", adInfo.mLandingPageUrl);
        } catch (JSONException e) {
        }
        return appInfo.toString();
    }
}
