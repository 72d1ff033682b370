/*
 * Job that posts a system notification built from the JobNotificationInfo carried in its JobInfo.
 * exec does nothing when params is null. The notification's title, text, icon, defaults, time, tap
 * intent and auto-cancel all come from params. It is posted under a fixed tag with params.mId, so
 * a later job with the same id replaces the earlier notification. Any failure while building or
 * posting is logged and swallowed.
 */
package com.evlerio.reader.domain.job;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.util.Log;

import com.evlerio.reader.DkApp;
import com.evlerio.reader.ui.audio.NotificationFactory;

public class JobNotification extends Job {
    private static final String JOB_NOTIFICATION_TAG = "job_notification";

    @Override
    public void exec(Context context, JobInfo info) {
        // The cast sits outside the try, so params of another type throw to the caller instead of
        // being logged.
        JobNotificationInfo params = (JobNotificationInfo) info.getParams();
        if (params != null) {
            try {
                NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, params.mIntent, 0);

                // The builder uses the application from DkApp, not the context passed to exec.
                Notification notification = NotificationFactory.createBuilder(DkApp.get())
                        .setContentTitle(params.mContentTitle)
                        .setContentText(params.mContentText)
                        .setSmallIcon(params.mIconResId)
                        .setDefaults(params.mDefaultOptions)
                        .setWhen(params.mTime)
                        .setContentIntent(pendingIntent)
                        .setAutoCancel(params.mAutoCancel)
                        .build();

                manager.notify(JOB_NOTIFICATION_TAG, params.mId, notification);
            } catch (Throwable e) {
                Log.w("JobNotification", "Failed to post job notification", e);
            }
        }
    }
}
