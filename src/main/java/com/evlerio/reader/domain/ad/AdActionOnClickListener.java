/*
 * Handles a click on an ad's download control. It drops clicks that come too soon after scrolling
 * and records every click that passes. It then shows the installed label, starts a new download,
 * or resumes one already under way. A new download registers an AdLifecycleManager listener whose
 * callbacks show toasts for start, failure, cancel and denial. The download itself goes through
 * DownloadInstallManager when ReaderEnv does not report onMiui(), and through MiuiAdService
 * otherwise. Last, the ad is put into AdLifecycleManager's downloading map, which later
 * isDownloading calls and the tracking in lifecycle notifications depend on.
 */
package com.evlerio.reader.domain.ad;

import android.content.Context;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.evlerio.core.sys.MainThread;
import com.evlerio.reader.DkApp;
import com.evlerio.reader.ReaderEnv;
import com.evlerio.reader.ui.bookshelf.ProgressButton;
import com.evlerio.reader.ui.general.DkToast;
import com.evlerio.reader.ui.reading.AdResourceProvider;
import com.evlerio.readercore.R;
import com.evlerio.update.DownloadInstallManager;

public class AdActionOnClickListener implements View.OnClickListener {

    private final MimoAdInfo mAdInfo;
    private final Context mContext;
    private final View mAdView;
    private final MiuiAdService mMiuiAdService;
    private final AdCounter mAdCounter;
    private final AdLifecycleManager mAdLifecycleManager;
    /**
     * Source of the download view id and of the installed and downloading labels written onto that
     * view.
     */
    private final AdResourceProvider mLayoutMap;

    public AdActionOnClickListener(Context context, MimoAdInfo adInfo, View adView, MiuiAdService miuiAdService,
                                   AdCounter adCounter, AdLifecycleManager adLifecycleManager,
                                   AdResourceProvider layoutMap) {
        mAdView = adView;
        mAdInfo = adInfo;
        mContext = context;
        mMiuiAdService = miuiAdService;
        mAdCounter = adCounter;
        mAdLifecycleManager = adLifecycleManager;
        mLayoutMap = layoutMap;
    }

    @Override
    public void onClick(View v) {
        // Looked up inside the ad view rather than taken from v, so the scroll guard and the label
        // updates act on the download label whichever child was clicked.
        TextView downloadView = mAdView.findViewById(mLayoutMap.downloadViewId());
        if (!AdUtil.checkClickable(downloadView)) {
            //防误点
            return;
        }

        ProgressButton downloadProgress = mAdView.findViewById(R.id.bookshelf__bottom_banner_ad__download_bg);

        // Everything from here on sits inside a catch of Throwable, so a failure in tracking,
        // package lookup or starting a download ends the click silently.
        try {
            // Click tracking and the click counter run before the install check, so a click is
            // counted even when the app is already installed.
            MimoAdManager.get().trackClicked(mAdInfo);
            mAdCounter.increaseClickCount();

            if (PackageUtil.isPackageInstalled(mContext, mAdInfo.mPackageName)) {
                if (downloadView != null) {
                    downloadView.setText(mLayoutMap.installedLabel());
                }
            } else {
                // Not yet downloading: register callbacks and start the download. A new listener
                // is added on each such click and stays in the manager's strong list until the
                // manager removes that package's list.
                if (!mAdLifecycleManager.isDownloading(mAdInfo.mPackageName)) {
                    mAdLifecycleManager.addAdLifecycleListener(mAdInfo, new AdLifecycleManager.AdLifecycleListener() {
                        @Override
                        public void onDownloadStart() {
                            MimoAdManager.get().trackDownloadStart(mAdInfo);
                            // The toast is shown through MainThread.run instead of directly inside
                            // the callback.
                            MainThread.run(new Runnable() {
                                @Override
                                public void run() {
                                    DkToast.makeText(DkApp.get(), R.string.general__shared__start_download, Toast.LENGTH_SHORT).show();
                                }
                            });
                        }

                        @Override
                        public void onDownloadProgress(int progress) {

                        }

                        @Override
                        public void onDownloadSuccess() {

                        }

                        @Override
                        public void onDownloadFail() {
                            MainThread.run(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(DkApp.get(), R.string.general__ad__download_fail, Toast.LENGTH_SHORT).show();
                                }
                            });
                        }

                        @Override
                        public void onDownloadCancel() {
                            MainThread.run(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(DkApp.get(), R.string.general__ad__download_cancel, Toast.LENGTH_SHORT).show();
                                }
                            });
                        }

                        @Override
                        public void onDownloadPause() {

                        }

                        @Override
                        public void onDownloadResume() {

                        }

                        @Override
                        public void onDownloadDenied() {
                            MainThread.run(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(DkApp.get(), R.string.general__shared__download_denied, Toast.LENGTH_SHORT).show();
                                }
                            });
                        }

                        @Override
                        public void onInstallStart() {

                        }

                        @Override
                        public void onInstallSuccess() {

                        }

                        @Override
                        public void onRemoved() {

                        }
                    });
                    mAdCounter.increaseDownloadCount();

                    // The label switches to downloading only for DOWNLOAD-type ads whose package
                    // is still absent.
                    if (downloadView != null && mAdInfo.mTargetType == MimoAdInfo.DOWNLOAD
                            && !PackageUtil.isPackageInstalled(mContext, mAdInfo.mPackageName)) {
                        downloadView.setText(mLayoutMap.downloadingLabel());
                    }
                    // Without onMiui, DownloadInstallManager fetches the APK, with a title made of
                    // a localized prefix followed by the ad's brand. With onMiui, the download is
                    // started further below through MiuiAdService.
                    if (!ReaderEnv.get().onMiui()) {
                        DownloadInstallManager.getManager(mContext).downloadAdApk(mAdInfo.mActionUrl,
                                mContext.getResources().getString(R.string.general__shared__ad_download) + mAdInfo.mBrand, mAdInfo.mPackageName);
                    }
                } else {
                    // Already downloading: a repeat click relabels and asks MiuiAdService to
                    // resume, again only for DOWNLOAD-type ads that are not yet installed.
                    if (downloadView != null && mAdInfo.mTargetType == MimoAdInfo.DOWNLOAD
                            && !PackageUtil.isPackageInstalled(mContext, mAdInfo.mPackageName)) {
                        downloadView.setText(mLayoutMap.downloadingLabel());
                        mMiuiAdService.resumeDownload(mAdInfo);
                    }
                }
            }

            // Must run before enqueueDownload, because once the ad is enqueued isDownloading
            // returns true and this start would be skipped. The check reads only the onMiui flag
            // and the downloading state, not whether the package is installed.
            if (ReaderEnv.get().onMiui() && !mAdLifecycleManager.isDownloading(mAdInfo.mPackageName)) {
                mMiuiAdService.startDownload(mAdInfo);
            }
            // Marks the ad as downloading, so a second click takes the resume branch. Install and
            // download-success notifications can then find the ad for tracking.
            if (!PackageUtil.isPackageInstalled(mContext, mAdInfo.mPackageName)) {
                if (!mAdLifecycleManager.isDownloading(mAdInfo.mPackageName)) {
                    mAdLifecycleManager.enqueueDownload(mAdInfo);
                }
            }
        } catch (Throwable ignored) {
        }
    }
}
