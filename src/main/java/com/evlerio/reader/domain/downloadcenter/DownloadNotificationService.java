/*
 * Handles taps and dismissals of download notifications on the IntentService worker thread,
 * passing each intent through DkApp's runWhenAppReady before acting on it. The intent's action
 * picks the branch. Clicking the succeeded or failed notification marks that group read and opens
 * the matching list intent from DownloadCenter. Dismissing either one only marks it read, and
 * clicking the running notification only opens its intent. Unrecognised actions do nothing.
 */
package com.evlerio.reader.domain.downloadcenter;

import android.app.IntentService;
import android.content.Intent;
import android.text.TextUtils;

import com.evlerio.reader.DkApp;

public class DownloadNotificationService extends IntentService {
    /**
     * Each action string is compared with the incoming intent's action inside onHandleIntent.
     */
    protected static final String ACTION_HANDLE_CLICK_SUCCEEDED = "com.evlerio.reader.domain.downloadcenter.ACTION_HANDLE_CLICK_SUCCEEDED"; //$NON-NLS-1$
    protected static final String ACTION_HANDLE_DELETE_SUCCEEDED = "com.evlerio.reader.domain.downloadcenter.ACTION_HANDLE_DELETE_SUCCEEDED"; //$NON-NLS-1$
    protected static final String ACTION_HANDLE_CLICK_FAILED = "com.evlerio.reader.domain.downloadcenter.ACTION_HANDLE_CLICK_FAILED"; //$NON-NLS-1$
    protected static final String ACTION_HANDLE_DELETE_FAILED = "com.evlerio.reader.domain.downloadcenter.ACTION_HANDLE_DELETE_FAILED"; //$NON-NLS-1$
    protected static final String ACTION_HANDLE_CLICK_RUNNING = "com.evlerio.reader.domain.downloadcenter.ACTION_HANDLE_CLICK_RUNNING"; //$NON-NLS-1$

    /**
     * No-argument constructor Android uses to create the service; the class name becomes the name
     * of the worker thread.
     */
    public DownloadNotificationService() {
        super(DownloadNotificationService.class.getName());
    }

    public DownloadNotificationService(String name) {
        super(name);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        // The dispatch runs inside the Runnable handed to runWhenAppReady; the intent parameter is
        // final so the Runnable can read it.
        DkApp.get().runWhenAppReady(new Runnable() {
            @Override
            public void run() {
                if (TextUtils.equals(intent.getAction(), ACTION_HANDLE_CLICK_SUCCEEDED)) {
                    DownloadCenter.get().markTaskSucceededNotificationsRead();
                    // The getter is called again for startActivity; the null check skips opening
                    // anything when DownloadCenter has no list intent.
                    if (DownloadCenter.get().getSucceededTasksIntent() != null) {
                        startActivity(DownloadCenter.get().getSucceededTasksIntent());
                    }
                } else if (TextUtils.equals(intent.getAction(), ACTION_HANDLE_DELETE_SUCCEEDED)) {
                    DownloadCenter.get().markTaskSucceededNotificationsRead();
                } else if (TextUtils.equals(intent.getAction(), ACTION_HANDLE_CLICK_FAILED)) {
                    DownloadCenter.get().markTaskFailedNotificationsRead();
                    if (DownloadCenter.get().getFailedTasksIntent() != null) {
                        startActivity(DownloadCenter.get().getFailedTasksIntent());
                    }
                } else if (TextUtils.equals(intent.getAction(), ACTION_HANDLE_DELETE_FAILED)) {
                    DownloadCenter.get().markTaskFailedNotificationsRead();
                } else if (TextUtils.equals(intent.getAction(), ACTION_HANDLE_CLICK_RUNNING)) {
                    if (DownloadCenter.get().getRunningTasksIntent() != null) {
                        startActivity(DownloadCenter.get().getRunningTasksIntent());
                    }
                }
            }
        });
    }
}
