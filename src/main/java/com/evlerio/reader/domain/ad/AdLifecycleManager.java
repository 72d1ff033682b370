/*
 * Tracks ads whose apps are being downloaded and passes download and install events to listeners
 * registered per package name. State lives in three maps keyed by package name: strongly held
 * listener lists, weakly held listener lists, and the MimoAdInfo of each enqueued ad.
 * isDownloading reads that last map, and the notify methods use it for MimoAdManager tracking.
 * Each notify method calls strong listeners first, then the weak ones still alive, and swallows
 * any Throwable. Install success, download failure and cancel drop the package's listener lists
 * and its downloading entry; other events leave state unchanged.
 */
package com.evlerio.reader.domain.ad;

import android.text.TextUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class AdLifecycleManager {

    /**
     * True from enqueueDownload until install success, download failure or cancel removes the
     * entry. Registering a listener alone does not make it true.
     */
    public boolean isDownloading(String packageName) {
        return mDownloadingAds.containsKey(packageName);
    }

    /**
     * Keyed by package name, so enqueuing a second ad for the same package replaces the first, and
     * later tracking reports the newer MimoAdInfo.
     */
    public void enqueueDownload(MimoAdInfo adInfo) {
        mDownloadingAds.put(adInfo.mPackageName, adInfo);
    }

    /**
     * Each method matches one notify method below, which calls it on every listener registered for
     * the package.
     */
    public interface AdLifecycleListener {
        void onDownloadStart();
        void onDownloadProgress(int percent);

        void onDownloadSuccess();
        void onDownloadFail();
        void onDownloadCancel();
        void onDownloadPause();
        void onDownloadResume();
        void onDownloadDenied();
        void onInstallStart();
        void onInstallSuccess();

        void onRemoved();
    }

    /**
     * Package name to listeners held strongly; each stays reachable until its package's list is
     * removed.
     */
    private final HashMap<String, List<AdLifecycleListener>> mLifecycleListeners = new HashMap<>();
    /**
     * Same mapping through WeakReference, so a listener with no other references can be collected.
     * Cleared references stay in the list and are skipped when events are sent.
     */
    private final HashMap<String, List<WeakReference<AdLifecycleListener>>> mWeakLifecycleListeners = new HashMap<>();

    /**
     * Ads enqueued for download, keyed by package name. This map serves as the isDownloading set
     * and as the lookup for the MimoAdInfo used in tracking.
     */
    private final HashMap<String, MimoAdInfo> mDownloadingAds = new HashMap<>();

    /**
     * A null ad, or one with an empty package name, is ignored and its listener is never
     * registered.
     */
    public void addAdLifecycleListener(MimoAdInfo adInfo, AdLifecycleListener adLifecycleListener) {
        if (adInfo == null || TextUtils.isEmpty(adInfo.mPackageName)) {
            return;
        }
        addAdLifecycleListener(adInfo.mPackageName, adLifecycleListener);
    }

    /**
     * Lists allow duplicates, so adding the same listener twice makes it receive each event twice.
     * This overload does no null or empty check on packageName.
     */
    public void addAdLifecycleListener(String packageName, AdLifecycleListener adLifecycleListener) {
        List<AdLifecycleListener> adLifecycleListeners = mLifecycleListeners.get(packageName);
        if (adLifecycleListeners == null) {
            adLifecycleListeners = new ArrayList<>();
            mLifecycleListeners.put(packageName, adLifecycleListeners);
        }
        adLifecycleListeners.add(adLifecycleListener);
    }

    /**
     * Same null and empty guards as the strong variant. The caller must keep its own reference to
     * the listener for it to go on receiving events.
     */
    public void addWeakAdLifecycleListener(MimoAdInfo adInfo, AdLifecycleListener adLifecycleListener) {
        if (adInfo == null || TextUtils.isEmpty(adInfo.mPackageName)) {
            return;
        }

        List<WeakReference<AdLifecycleListener>> adLifecycleListeners = mWeakLifecycleListeners.get(adInfo.mPackageName);
        if (adLifecycleListeners == null) {
            adLifecycleListeners = new ArrayList<>();
            mWeakLifecycleListeners.put(adInfo.mPackageName, adLifecycleListeners);
        }
        adLifecycleListeners.add(new WeakReference<>(adLifecycleListener));
    }

    /**
     * Replaces every strong listener for the package with this one; weak listeners are left as
     * they are.
     */
    public void setAdLifecycleListener(String packageName, AdLifecycleListener adLifecycleListener) {
        List<AdLifecycleListener> adLifecycleListeners = mLifecycleListeners.get(packageName);
        if (adLifecycleListeners != null) {
            mLifecycleListeners.remove(packageName);
        }

        adLifecycleListeners = new ArrayList<>();
        mLifecycleListeners.put(packageName, adLifecycleListeners);
        adLifecycleListeners.add(adLifecycleListener);
    }

    /**
     * Tracks install success and clears the downloading entry before notifying, so listeners that
     * call isDownloading already see false.
     */
    public void notifyPackageInstallSuccess(final String packageName) {
        try {
            MimoAdInfo adInfo = mDownloadingAds.get(packageName);
            if (null != adInfo) {
                MimoAdManager.get().trackInstallSuccess(adInfo);
                mDownloadingAds.remove(packageName);
            }

            List<AdLifecycleListener> adLifecycleListeners = mLifecycleListeners.get(packageName);
            if (adLifecycleListeners != null) {
                for (AdLifecycleListener adLifecycleListener : adLifecycleListeners) {
                    adLifecycleListener.onInstallSuccess();
                }
            }
            // Strong listeners are dropped after install success, so a later event for this
            // package reaches none of them.
            mLifecycleListeners.remove(packageName);

            List<WeakReference<AdLifecycleListener>> weakAdLifecycleListeners = mWeakLifecycleListeners.get(packageName);
            for (WeakReference<AdLifecycleListener> adLifecycleListenerWeakReference : weakAdLifecycleListeners) {
                AdLifecycleListener adLifecycleListener = adLifecycleListenerWeakReference.get();
                if (null != adLifecycleListener) {
                    adLifecycleListener.onInstallSuccess();
                }
            }
            mWeakLifecycleListeners.remove(packageName);

        } catch (Throwable ignored) {
        }
    }

    /**
     * Leaves all three maps unchanged, so listeners registered before removal stay registered.
     */
    public void notifyPackageRemoved(final String packageName) {
        try {
            List<AdLifecycleListener> adLifecycleListeners = mLifecycleListeners.get(packageName);
            for (AdLifecycleListener adLifecycleListener : adLifecycleListeners) {
                adLifecycleListener.onRemoved();
            }

            List<WeakReference<AdLifecycleListener>> weakAdLifecycleListeners = mWeakLifecycleListeners.get(packageName);
            for (WeakReference<AdLifecycleListener> adLifecycleListenerWeakReference : weakAdLifecycleListeners) {
                AdLifecycleListener adLifecycleListener = adLifecycleListenerWeakReference.get();
                if (null != adLifecycleListener) {
                    adLifecycleListener.onRemoved();
                }
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Tracks download success only for enqueued ads. The entry is kept so install events can still
     * be tracked afterwards.
     */
    public void notifyPackageDownloadSuccess(final String packageName) {
        try {
            MimoAdInfo adInfo = mDownloadingAds.get(packageName);
            if (null != adInfo) {
                MimoAdManager.get().trackDownloadSuccess(adInfo);
            }

            List<AdLifecycleListener> adLifecycleListeners = mLifecycleListeners.get(packageName);
            if (adLifecycleListeners != null) {
                for (AdLifecycleListener adLifecycleListener : adLifecycleListeners) {
                    adLifecycleListener.onDownloadSuccess();
                }
            }
            List<WeakReference<AdLifecycleListener>> weakAdLifecycleListeners = mWeakLifecycleListeners.get(packageName);
            for (WeakReference<AdLifecycleListener> adLifecycleListenerWeakReference : weakAdLifecycleListeners) {
                AdLifecycleListener adLifecycleListener = adLifecycleListenerWeakReference.get();
                if (null != adLifecycleListener) {
                    adLifecycleListener.onDownloadSuccess();
                }
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Install start is tracked only when the ad is in the downloading map.
     */
    public void notifyPackageInstallStart(final String packageName) {
        try {
            MimoAdInfo adInfo = mDownloadingAds.get(packageName);
            if (null != adInfo) {
                MimoAdManager.get().trackInstallStart(adInfo);
            }

            List<AdLifecycleListener> adLifecycleListeners = mLifecycleListeners.get(packageName);
            for (AdLifecycleListener adLifecycleListener : adLifecycleListeners) {
                adLifecycleListener.onInstallStart();
            }
            List<WeakReference<AdLifecycleListener>> weakAdLifecycleListeners = mWeakLifecycleListeners.get(packageName);
            for (WeakReference<AdLifecycleListener> adLifecycleListenerWeakReference : weakAdLifecycleListeners) {
                AdLifecycleListener adLifecycleListener = adLifecycleListenerWeakReference.get();
                if (null != adLifecycleListener) {
                    adLifecycleListener.onInstallStart();
                }
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * No tracking here; the listener added on click in AdActionOnClickListener does its own start
     * tracking in onDownloadStart.
     */
    public void notifyPackageStartDownload(final String packageName) {
        try {
            List<AdLifecycleListener> adLifecycleListeners = mLifecycleListeners.get(packageName);
            for (AdLifecycleListener adLifecycleListener : adLifecycleListeners) {
                adLifecycleListener.onDownloadStart();
            }
            List<WeakReference<AdLifecycleListener>> weakAdLifecycleListeners = mWeakLifecycleListeners.get(packageName);
            for (WeakReference<AdLifecycleListener> adLifecycleListenerWeakReference : weakAdLifecycleListeners) {
                AdLifecycleListener adLifecycleListener = adLifecycleListenerWeakReference.get();
                if (null != adLifecycleListener) {
                    adLifecycleListener.onDownloadStart();
                }
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Removes listeners only. The downloading entry stays, so isDownloading keeps returning true
     * for the package.
     */
    public void clearListeners(String packageName) {
        try {
            if (mLifecycleListeners.containsKey(packageName)) {
                mLifecycleListeners.remove(packageName);
            }
            if (mWeakLifecycleListeners.containsKey(packageName)) {
                mWeakLifecycleListeners.remove(packageName);
            }
        } catch (Throwable ignored) {

        }
    }

    /**
     * percent is passed through unchanged, with no range check.
     */
    public void notifyDownloadProgress(final String packageName, final int percent) {
        try {
            List<AdLifecycleListener> adLifecycleListeners = mLifecycleListeners.get(packageName);
            if (adLifecycleListeners != null) {
                for (AdLifecycleListener adLifecycleListener : adLifecycleListeners) {
                    adLifecycleListener.onDownloadProgress(percent);
                }
            }
            List<WeakReference<AdLifecycleListener>> weakAdLifecycleListeners = mWeakLifecycleListeners.get(packageName);
            for (WeakReference<AdLifecycleListener> adLifecycleListenerWeakReference : weakAdLifecycleListeners) {
                AdLifecycleListener adLifecycleListener = adLifecycleListenerWeakReference.get();
                if (null != adLifecycleListener) {
                    adLifecycleListener.onDownloadProgress(percent);
                }
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Denial only relays the event and clears no state, unlike failure and cancel.
     */
    public void notifyMarketDownloadDenied(final String packageName) {
        try {
            List<AdLifecycleListener> adLifecycleListeners = mLifecycleListeners.get(packageName);
            for (AdLifecycleListener adLifecycleListener : adLifecycleListeners) {
                adLifecycleListener.onDownloadDenied();
            }
            List<WeakReference<AdLifecycleListener>> weakAdLifecycleListeners = mWeakLifecycleListeners.get(packageName);
            for (WeakReference<AdLifecycleListener> adLifecycleListenerWeakReference : weakAdLifecycleListeners) {
                AdLifecycleListener adLifecycleListener = adLifecycleListenerWeakReference.get();
                if (null != adLifecycleListener) {
                    adLifecycleListener.onDownloadDenied();
                }
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Failure ends the session: after notifying, both listener lists and the downloading entry are
     * removed. The next click in AdActionOnClickListener then takes the new-download branch.
     */
    public void notifyDownloadFail(final String packageName) {
        try {
            List<AdLifecycleListener> adLifecycleListeners = mLifecycleListeners.get(packageName);
            for (AdLifecycleListener adLifecycleListener : adLifecycleListeners) {
                adLifecycleListener.onDownloadFail();
            }
            List<WeakReference<AdLifecycleListener>> weakAdLifecycleListeners = mWeakLifecycleListeners.get(packageName);
            if (weakAdLifecycleListeners != null) {
                for (WeakReference<AdLifecycleListener> adLifecycleListenerWeakReference : weakAdLifecycleListeners) {
                    AdLifecycleListener adLifecycleListener = adLifecycleListenerWeakReference.get();
                    if (null != adLifecycleListener) {
                        adLifecycleListener.onDownloadFail();
                    }
                }
            }
            mLifecycleListeners.remove(packageName);
            mWeakLifecycleListeners.remove(packageName);
            mDownloadingAds.remove(packageName);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Cancel clears the same state as failure, so isDownloading turns false for this package.
     */
    public void notifyDownloadCancel(final String packageName) {
        try {
            List<AdLifecycleListener> adLifecycleListeners = mLifecycleListeners.get(packageName);
            for (AdLifecycleListener adLifecycleListener : adLifecycleListeners) {
                adLifecycleListener.onDownloadCancel();
            }
            mLifecycleListeners.remove(packageName);
            List<WeakReference<AdLifecycleListener>> weakAdLifecycleListeners = mWeakLifecycleListeners.get(packageName);
            if (weakAdLifecycleListeners != null) {
                for (WeakReference<AdLifecycleListener> adLifecycleListenerWeakReference : weakAdLifecycleListeners) {
                    AdLifecycleListener adLifecycleListener = adLifecycleListenerWeakReference.get();
                    if (null != adLifecycleListener) {
                        adLifecycleListener.onDownloadCancel();
                    }
                }
            }
            mWeakLifecycleListeners.remove(packageName);
            mDownloadingAds.remove(packageName);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Pause and resume only relay the event and keep all state.
     */
    public void notifyPackageDownloadPause(final String packageName) {
        try {
            List<AdLifecycleListener> adLifecycleListeners = mLifecycleListeners.get(packageName);
            for (AdLifecycleListener adLifecycleListener : adLifecycleListeners) {
                adLifecycleListener.onDownloadPause();
            }
            List<WeakReference<AdLifecycleListener>> weakAdLifecycleListeners = mWeakLifecycleListeners.get(packageName);
            for (WeakReference<AdLifecycleListener> adLifecycleListenerWeakReference : weakAdLifecycleListeners) {
                AdLifecycleListener adLifecycleListener = adLifecycleListenerWeakReference.get();
                if (null != adLifecycleListener) {
                    adLifecycleListener.onDownloadPause();
                }
            }
        } catch (Throwable ignored) {
        }
    }

    public void notifyPackageDownloadResume(final String packageName) {
        try {
            List<AdLifecycleListener> adLifecycleListeners = mLifecycleListeners.get(packageName);
            for (AdLifecycleListener adLifecycleListener : adLifecycleListeners) {
                adLifecycleListener.onDownloadResume();
            }
            List<WeakReference<AdLifecycleListener>> weakAdLifecycleListeners = mWeakLifecycleListeners.get(packageName);
            for (WeakReference<AdLifecycleListener> adLifecycleListenerWeakReference : weakAdLifecycleListeners) {
                AdLifecycleListener adLifecycleListener = adLifecycleListenerWeakReference.get();
                if (null != adLifecycleListener) {
                    adLifecycleListener.onDownloadResume();
                }
            }
        } catch (Throwable ignored) {
        }
    }
}
