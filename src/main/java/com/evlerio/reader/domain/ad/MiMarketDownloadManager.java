/*
 * Starts app installs through the device's store app and passes their outcome to listeners. The
 * public download first fetches a signature with DkAutoInstallSignService in a WebSession. The
 * private download then builds a store intent that carries it. Only when that intent starts is the
 * caller's listener filed under the target package name. notifySuccess and notifyFail later call
 * the listeners filed for a package and drop the entry. One instance is shared through
 * SingletonWrapper, which startup fills.
 */
package com.evlerio.reader.domain.ad;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.widget.Toast;

import com.evlerio.core.app.Singleton;
import com.evlerio.core.app.SingletonWrapper;
import com.evlerio.reader.DkApp;
import com.evlerio.reader.IntentUtils;
import com.evlerio.reader.common.webservices.WebQueryResult;
import com.evlerio.reader.common.webservices.WebSession;
import com.evlerio.reader.domain.store.DkSessionConfig;
import com.evlerio.readercore.R;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public class MiMarketDownloadManager implements Singleton {
    public interface AppAutoInstallLifecycleListener {
        void onSuccess();

        void onFail();
    }

    /**
     * get reads whatever startup stored here.
     */
    private static final SingletonWrapper<MiMarketDownloadManager> sWrapper = new SingletonWrapper<>();

    public static void startup() {
        sWrapper.set(new MiMarketDownloadManager());
    }

    public static MiMarketDownloadManager get() {
        return sWrapper.get();
    }

    /**
     * Maps a package name to the listeners waiting for that install's outcome. Entries are added
     * by addAdLifecycleListener and removed after a completed notify call.
     */
    private final HashMap<String, List<AppAutoInstallLifecycleListener>> mLifecycleListeners;

    private MiMarketDownloadManager() {
        mLifecycleListeners = new HashMap<>();
    }

    /**
     * Two steps: fetch a server signature, then open the store page. A non-zero status shows a
     * toast with the code and calls onFail. A session failure calls onFail.
     */
    public void download(final String targetApkPackageName, final String apkChannel, final AppAutoInstallLifecycleListener adLifecycleListener) {
        new WebSession(DkSessionConfig.VALUE) {
            WebQueryResult<AutoInstallSign> mSignWebQueryResult;

            @Override
            protected void onSessionTry() throws Exception {
                // The service sends its request through this session.
                mSignWebQueryResult = new DkAutoInstallSignService(this).getSign(targetApkPackageName);
            }

            @Override
            protected void onSessionSucceeded() {
                // Status 0 means mValue holds the signature and the store can be opened. Any other
                // code shows a toast with that code and reports failure at once.
                if (mSignWebQueryResult.mStatusCode == 0) {
                    MiMarketDownloadManager.this.download(targetApkPackageName, apkChannel, mSignWebQueryResult.mValue, adLifecycleListener);
                } else {
                    Toast.makeText(DkApp.get(), DkApp.get().getString(R.string.general__shared__unknown_error_code, mSignWebQueryResult.mStatusCode), Toast.LENGTH_SHORT).show();
                    if (adLifecycleListener != null) {
                        adLifecycleListener.onFail();
                    }
                }
            }

            @Override
            protected void onSessionFailed() {
                if (adLifecycleListener != null) {
                    adLifecycleListener.onFail();
                }
            }
        }.open();

    }

    /**
     * Calls each listener registered for the package in order, then removes the entry. If nothing
     * is registered, the map stays unchanged. Any throwable, including one from a listener, is
     * caught; the remaining listeners are then skipped and the entry is kept.
     */
    public void notifySuccess(String targetApkPackageName) {
        try {
            List<AppAutoInstallLifecycleListener> adLifecycleListeners = mLifecycleListeners.get(targetApkPackageName);
            for (AppAutoInstallLifecycleListener listener : adLifecycleListeners) {
                listener.onSuccess();
            }
            mLifecycleListeners.remove(targetApkPackageName);
        } catch (Throwable t) {
        }
    }

    /**
     * Works like notifySuccess but calls onFail.
     */
    public void notifyFail(String targetApkPackageName) {
        try {
            List<AppAutoInstallLifecycleListener> adLifecycleListeners = mLifecycleListeners.get(targetApkPackageName);
            for (AppAutoInstallLifecycleListener listener : adLifecycleListeners) {
                listener.onFail();
            }
            mLifecycleListeners.remove(targetApkPackageName);
        } catch (Throwable t) {
        }
    }

    /**
     * Appends rather than replaces, so repeated downloads of one package keep all their listeners
     * until the next notify for it.
     */
    public void addAdLifecycleListener(String targetApkPackageName, AppAutoInstallLifecycleListener listener) {
        List<AppAutoInstallLifecycleListener> list = mLifecycleListeners.get(targetApkPackageName);
        if (list == null) {
            list = new LinkedList<>();
            mLifecycleListeners.put(targetApkPackageName, list);
        }
        list.add(listener);
    }

    /**
     * The listener is registered only when the store activity starts. If the store app is missing
     * or too old, a toast is shown and the listener is neither called nor kept; a throwable
     * anywhere here is caught with the same result.
     */
    private void download(String targetApkPackageName, String apkChannel, AutoInstallSign sign, AppAutoInstallLifecycleListener adLifecycleListener) {
        try {
            if (isSupported(DkApp.get())) {
                Intent intent = new Intent();
                // The query carries the target package and the channel, plus the sign and nonce
                // from the AutoInstallSign fetched just before.
                intent.setData(Uri.parse("market://details/detailmini?id=" + targetApkPackageName + "&ref=com.evlerio.reader_inner"
                        + "&startDownload=true"
                        + "&appClientId=1004465"
                        + "&appSignature=" + sign.sign
                        + "&nonce=" + sign.nonce
                        + "&ext_apkChannel=" + apkChannel
                ));
                // Setting the package limits the intent to that one app.
                intent.setPackage("com.xiaomi.market");

                if (IntentUtils.startActivity(DkApp.get().getTopActivity(), intent)) {
                    if (adLifecycleListener != null) {
                        addAdLifecycleListener(targetApkPackageName, adLifecycleListener);
                    }
                }
            } else {
                Toast.makeText(DkApp.get(), DkApp.get().getString(R.string.general__mimarket_download_not_supported), Toast.LENGTH_SHORT).show();
            }
        } catch (Throwable th) {
        }
    }

    /**
     * True only when the store package is installed with versionCode at least 1914108. A missing
     * package throws NameNotFoundException, which becomes false.
     */
    private boolean isSupported(final Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo("com.xiaomi.market", 0);
            return packageInfo != null && packageInfo.versionCode >= 1914108;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

}
