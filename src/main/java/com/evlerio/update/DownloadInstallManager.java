package com.evlerio.update;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * Downloads an app's APK through the system download manager and, once it is there, hands it to the
 * package installer.
 */
public class DownloadInstallManager {
    private static final String APK_MIME = "application/vnd.android.package-archive";
    private static DownloadInstallManager sManager;

    private final Context mContext;
    private final Map<Long, String> mDownloads = new HashMap<Long, String>();
    private boolean mReceiverRegistered = false;

    private DownloadInstallManager(Context context) {
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static synchronized DownloadInstallManager getManager(Context context) {
        if (sManager == null) {
            sManager = new DownloadInstallManager(context);
        }
        return sManager;
    }

    /**
     * Starts the download; false when there is nothing to download or no download manager.
     */
    public synchronized boolean downloadAdApk(String url, String title, String packageName) {
        if (TextUtils.isEmpty(url) || TextUtils.isEmpty(packageName)) {
            return false;
        }
        DownloadManager manager = (DownloadManager) mContext.getSystemService(Context.DOWNLOAD_SERVICE);
        if (manager == null) {
            return false;
        }
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        request.setTitle(title);
        request.setMimeType(APK_MIME);
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        request.setDestinationInExternalFilesDir(mContext, Environment.DIRECTORY_DOWNLOADS, packageName + ".apk");
        long id = manager.enqueue(request);
        mDownloads.put(id, packageName);
        registerReceiver();
        return true;
    }

    private void registerReceiver() {
        if (mReceiverRegistered) {
            return;
        }
        mReceiverRegistered = true;
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                onDownloadComplete(id);
            }
        };
        IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        // The download manager is another process, so the receiver is exported.
        if (Build.VERSION.SDK_INT >= 33) {
            mContext.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            mContext.registerReceiver(receiver, filter);
        }
    }

    private synchronized void onDownloadComplete(long id) {
        if (mDownloads.remove(id) == null) {
            return;
        }
        DownloadManager manager = (DownloadManager) mContext.getSystemService(Context.DOWNLOAD_SERVICE);
        Uri apk = manager == null ? null : manager.getUriForDownloadedFile(id);
        if (apk == null) {
            return;
        }
        Intent install = new Intent(Intent.ACTION_VIEW);
        install.setDataAndType(apk, APK_MIME);
        install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            mContext.startActivity(install);
        } catch (Throwable t) {
            // no installer to hand it to
        }
    }
}
