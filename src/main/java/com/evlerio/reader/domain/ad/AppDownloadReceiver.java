/*
 * Broadcast receiver that turns download and install result broadcasts about other apps into
 * MiMarketDownloadManager fail or success notifications. It checks the action and reads the result
 * code and package name from the extras. Results about this app's own package are ignored.
 * Dispatch is deferred until DkApp reports the app ready. The code constants name the result
 * values, and only four of them are acted on.
 */
package com.evlerio.reader.domain.ad;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.evlerio.reader.DkApp;

public class AppDownloadReceiver extends BroadcastReceiver {
    public static final int CODE_DOWNLOAD_START = 1;
    public static final int CODE_DOWNLOAD_SUCCESS = 2;

    public static final int CODE_INSTALL_START = 3;
    public static final int CODE_INSTALL_SUCCESS = 4;
    public static final int CODE_DOWNLOAD_INSTALLING = 5;

    public static final int CODE_DOWNLOAD_FAIL = -2;
    public static final int CODE_INSTALL_FAIL = -3;

    public static final int CODE_ALREADY_NEW = -5;
    public static final int CODE_DENIED = -4;
    public static final int CODE_EXISTS = -1;
    public static final int CODE_CTA_REFUSE = -6;
    public static final int CODE_CANCEL_DOWNLOAD = -8;

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            String action = intent.getAction();
            if (TextUtils.equals(action, "com.xiaomi.market.DOWNLOAD_INSTALL_RESULT")) {
                // A missing errorCode defaults to CODE_EXISTS (-1), which the dispatch below
                // ignores.
                int resCode = intent.getIntExtra("errorCode", CODE_EXISTS);
                final String packageName = intent.getStringExtra("packageName");
                if (TextUtils.equals(packageName, context.getPackageName())) {
                    return;
                }

                // Dispatch waits for runWhenAppReady. resCode and packageName are captured as they
                // were when the broadcast arrived.
                DkApp.get().runWhenAppReady(new Runnable() {
                    @Override
                    public void run() {
                        // Cancel (-8), denied (-4) and download failure (-2) all count as failure,
                        // and install success (4) counts as success. Every other code, including
                        // install failure (-3), is dropped.
                        if (resCode == CODE_CANCEL_DOWNLOAD
                                || resCode == CODE_DENIED
                                || resCode == CODE_DOWNLOAD_FAIL) {
                            MiMarketDownloadManager.get().notifyFail(packageName);
                        } else if (resCode == CODE_INSTALL_SUCCESS) {
                            MiMarketDownloadManager.get().notifySuccess(packageName);
                        }
                    }
                });
            }
        } catch (Throwable ignored) {
        }
    }
}
