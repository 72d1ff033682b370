package com.evlerio.reader.domain.downloadcenter;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;
import android.text.TextUtils;

import com.evlerio.core.sys.MainThread;
import com.evlerio.reader.DkApp;
import com.evlerio.reader.common.download.DownloadListener;
import com.evlerio.reader.common.download.DownloadManager;
import com.evlerio.reader.common.download.DownloadRequest;
import com.evlerio.reader.common.download.IDownloadTask;
import com.evlerio.reader.common.network.NetworkMonitor;
import com.evlerio.readercore.R;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The reader's downloads of books and fonts. Each request becomes a task of the download manager
 * (http sources) or of the cloud storage's download tasks ("sybedor://" sources); the center
 * keeps what each task is for, tells its listeners about progress and outcome, pauses running
 * tasks when the network goes and resumes them when it comes back, and posts a notification when
 * downloads succeed or fail.
 */
public class DownloadCenter implements DownloadListener, NetworkMonitor.OnConnectivityChangedListener {
    private static final String CHANNEL_ID = "download_center";
    private static final int NOTIFICATION_SUCCEEDED = 0x1d01;
    private static final int NOTIFICATION_FAILED = 0x1d02;
    private static DownloadCenter sInstance = null;

    private final Context mContext;
    private final Map<IDownloadTask, DownloadCenterTask> mTasks = new LinkedHashMap<IDownloadTask, DownloadCenterTask>();
    private final CopyOnWriteArrayList<DownloadCenterListener> mListeners = new CopyOnWriteArrayList<DownloadCenterListener>();
    private Intent mSucceededTasksIntent = null;
    private Intent mFailedTasksIntent = null;
    private Intent mRunningTasksIntent = null;

    private DownloadCenter(Context context) {
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        for (IDownloadTask task : DownloadManager.get().getTasks()) {
            adopt(task);
        }
        for (IDownloadTask task : MiCloudDownloadFileTasksManagerAdapter.get().getTasks()) {
            adopt(task);
        }
        DownloadManager.get().addDownloadListener(this, Looper.getMainLooper());
        MiCloudDownloadFileTasksManagerAdapter.get().addDownloadListener(this);
        NetworkMonitor.get().addNetworkListener(this);
    }

    public static synchronized DownloadCenter get() {
        if (sInstance == null) {
            sInstance = new DownloadCenter(DkApp.get());
        }
        return sInstance;
    }

    private synchronized DownloadCenterTask adopt(IDownloadTask task) {
        DownloadCenterTask centerTask = mTasks.get(task);
        if (centerTask == null) {
            JSONObject value = task.getUserValue();
            DownloadInfo info = DownloadInfo.valueOf(value == null ? null : value.optJSONObject("download_info"));
            centerTask = new DownloadCenterTask(task, info);
            mTasks.put(task, centerTask);
        }
        return centerTask;
    }

    private synchronized List<DownloadCenterTask> listTasks() {
        return new ArrayList<DownloadCenterTask>(mTasks.values());
    }

    public void addDownloadCenterListener(DownloadCenterListener listener) {
        mListeners.addIfAbsent(listener);
    }

    public void removeDownloadCenterListener(DownloadCenterListener listener) {
        mListeners.remove(listener);
    }

    /**
     * Starts a download (paused at once when the request says not to start).
     */
    public DownloadCenterTask launchTask(DownloadCenterRequest request) {
        JSONObject userValue = new JSONObject();
        try {
            if (request.mDownloadInfo != null) {
                userValue.put("download_info", request.mDownloadInfo.toJson());
            }
            userValue.put("handled", false);
        } catch (Exception e) {
            e.printStackTrace();
        }
        DownloadRequest downloadRequest = new DownloadRequest();
        downloadRequest.mTitle = request.mTitle;
        downloadRequest.mSourceUri = request.mSourceUri;
        downloadRequest.mTargetUri = request.mTargetUri;
        downloadRequest.mMd5 = request.mMd5;
        downloadRequest.mUserValue = userValue.toString();
        downloadRequest.mRequestHeaders.putAll(request.mRequestHeaders);
        IDownloadTask task;
        if (!TextUtils.isEmpty(request.mSourceUri) && request.mSourceUri.startsWith("sybedor://")) {
            task = MiCloudDownloadFileTasksManagerAdapter.get().addTask(downloadRequest);
        } else {
            task = DownloadManager.get().addTask(downloadRequest, request.mStartDownload);
        }
        task.setUserValue(userValue);
        DownloadCenterTask centerTask;
        synchronized (this) {
            mTasks.remove(task);
            centerTask = new DownloadCenterTask(task, request.mDownloadInfo);
            mTasks.put(task, centerTask);
        }
        if (!request.mStartDownload) {
            pauseTask(centerTask);
        }
        notifyStatusChanged(centerTask);
        return centerTask;
    }

    public void pauseTask(DownloadCenterTask task) {
        task.setPausedAutomatically(false);
        if (task.getTask() instanceof MiCloudDownloadFileTasksManagerAdapter.CloudTask) {
            MiCloudDownloadFileTasksManagerAdapter.get().pauseTask(task.getTask());
        } else {
            DownloadManager.get().pauseTask(task.getTask());
        }
    }

    public void resumeTask(DownloadCenterTask task) {
        task.setPausedAutomatically(false);
        if (task.getTask() instanceof MiCloudDownloadFileTasksManagerAdapter.CloudTask) {
            MiCloudDownloadFileTasksManagerAdapter.get().resumeTask(task.getTask());
        } else {
            DownloadManager.get().resumeTask(task.getTask());
        }
    }

    /**
     * Forgets a task; an unfinished one leaves no partial file behind.
     */
    public void removeTask(DownloadCenterTask task) {
        synchronized (this) {
            mTasks.remove(task.getTask());
        }
        if (task.getTask() instanceof MiCloudDownloadFileTasksManagerAdapter.CloudTask) {
            MiCloudDownloadFileTasksManagerAdapter.get().removeTask(task.getTask());
        } else {
            DownloadManager.get().removeTask(task.getTask(), false);
        }
    }

    public DownloadCenterTask[] getTasks() {
        return listTasks().toArray(new DownloadCenterTask[0]);
    }

    public DownloadCenterTask getUnhandledTaskByTargetUri(String targetUri) {
        if (TextUtils.isEmpty(targetUri)) {
            return null;
        }
        for (DownloadCenterTask task : listTasks()) {
            if (!task.isHandled() && TextUtils.equals(task.getTargetUri(), targetUri)) {
                return task;
            }
        }
        return null;
    }

    public DownloadCenterTask[] getUnhandledFontTasks() {
        List<DownloadCenterTask> tasks = new ArrayList<DownloadCenterTask>();
        for (DownloadCenterTask task : listTasks()) {
            if (!task.isHandled() && task.getDownloadInfo() instanceof FontDownloadInfo) {
                tasks.add(task);
            }
        }
        return tasks.toArray(new DownloadCenterTask[0]);
    }

    public DownloadCenterTask[] getUnhandledSucceededFontTasks() {
        List<DownloadCenterTask> tasks = new ArrayList<DownloadCenterTask>();
        for (DownloadCenterTask task : getUnhandledFontTasks()) {
            if (task.getIsTaskSucceeded()) {
                tasks.add(task);
            }
        }
        return tasks.toArray(new DownloadCenterTask[0]);
    }

    public void markTasksHandled(DownloadCenterTask[] tasks) {
        for (DownloadCenterTask task : tasks) {
            task.setHandled(true);
        }
    }

    // ------------------------------------------------------------ notifications

    public Intent getSucceededTasksIntent() {
        return mSucceededTasksIntent;
    }

    public void setSucceededTasksIntent(Intent intent) {
        mSucceededTasksIntent = intent;
    }

    public Intent getFailedTasksIntent() {
        return mFailedTasksIntent;
    }

    public void setFailedTasksIntent(Intent intent) {
        mFailedTasksIntent = intent;
    }

    public Intent getRunningTasksIntent() {
        return mRunningTasksIntent;
    }

    public void setRunningTasksIntent(Intent intent) {
        mRunningTasksIntent = intent;
    }

    public void markTaskSucceededNotificationsRead() {
        for (DownloadCenterTask task : listTasks()) {
            if (task.getIsTaskSucceeded()) {
                task.setNotificationRead();
            }
        }
        notificationManager().cancel(NOTIFICATION_SUCCEEDED);
    }

    public void markTaskFailedNotificationsRead() {
        for (DownloadCenterTask task : listTasks()) {
            if (task.getIsTaskFailed()) {
                task.setNotificationRead();
            }
        }
        notificationManager().cancel(NOTIFICATION_FAILED);
    }

    private NotificationManager notificationManager() {
        return (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * One notification for the downloads that succeeded (or failed) and were not seen yet.
     */
    private void postFinishedNotification(boolean succeeded) {
        List<String> titles = new ArrayList<String>();
        for (DownloadCenterTask task : listTasks()) {
            if ((succeeded ? task.getIsTaskSucceeded() : task.getIsTaskFailed()) && !task.isNotificationRead()
                    && task.getDownloadInfo() instanceof BookDownloadInfo) {
                titles.add(task.getTitle());
            }
        }
        if (titles.isEmpty()) {
            return;
        }
        NotificationManager manager = notificationManager();
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (manager.getNotificationChannel(CHANNEL_ID) == null) {
                manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                        mContext.getString(R.string.download_center__notification__channel), NotificationManager.IMPORTANCE_LOW));
            }
            builder = new Notification.Builder(mContext, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(mContext);
        }
        String title = mContext.getString(succeeded ? R.string.download_center__notification__succeeded
                : R.string.download_center__notification__failed, titles.size());
        builder.setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setContentTitle(title)
                .setContentText(TextUtils.join(", ", titles))
                .setAutoCancel(true)
                .setContentIntent(serviceIntent(succeeded ? DownloadNotificationService.ACTION_HANDLE_CLICK_SUCCEEDED
                        : DownloadNotificationService.ACTION_HANDLE_CLICK_FAILED))
                .setDeleteIntent(serviceIntent(succeeded ? DownloadNotificationService.ACTION_HANDLE_DELETE_SUCCEEDED
                        : DownloadNotificationService.ACTION_HANDLE_DELETE_FAILED));
        manager.notify(succeeded ? NOTIFICATION_SUCCEEDED : NOTIFICATION_FAILED, builder.build());
    }

    private PendingIntent serviceIntent(String action) {
        Intent intent = new Intent(mContext, DownloadNotificationService.class);
        intent.setAction(action);
        return PendingIntent.getService(mContext, action.hashCode(), intent,
                PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0));
    }

    // ------------------------------------------------------------ task events

    private void notifyStatusChanged(final DownloadCenterTask task) {
        MainThread.run(new Runnable() {
            @Override
            public void run() {
                for (DownloadCenterListener listener : mListeners) {
                    listener.onTaskStatusChanged(task);
                }
            }
        });
    }

    @Override
    public void onTaskStateChanged(IDownloadTask task, IDownloadTask.TaskState state) {
        DownloadCenterTask centerTask = adopt(task);
        notifyStatusChanged(centerTask);
        if (state == IDownloadTask.TaskState.SUCCEEDED) {
            postFinishedNotification(true);
        } else if (state == IDownloadTask.TaskState.FAILED) {
            postFinishedNotification(false);
        }
    }

    @Override
    public void onTaskDataArrived(IDownloadTask task) {
        final DownloadCenterTask centerTask = adopt(task);
        for (DownloadCenterListener listener : mListeners) {
            listener.onTaskRunning(centerTask);
        }
    }

    @Override
    public void onTaskStatusChanged(IDownloadTask task, IDownloadTask.TaskStatus status) {
        notifyStatusChanged(adopt(task));
    }

    /**
     * Without a network (or off Wi-Fi, for a task kept to Wi-Fi) the running downloads pause; when
     * it is back the ones paused that way go on.
     */
    @Override
    public void onConnectivityChanged(NetworkMonitor monitor) {
        boolean connected = monitor.isNetworkConnected();
        boolean onWifi = monitor.isWifiConnected();
        for (DownloadCenterTask task : listTasks()) {
            DownloadInfo info = task.getDownloadInfo();
            boolean usable = connected && (onWifi || info == null || !info.isWifiOnly());
            if (!usable && task.getIsTaskRunning()) {
                if (task.getTask() instanceof MiCloudDownloadFileTasksManagerAdapter.CloudTask) {
                    continue;
                }
                DownloadManager.get().pauseTask(task.getTask());
                task.setPausedAutomatically(true);
            } else if (usable && task.getIsTaskPausedAutomatically()) {
                resumeTask(task);
            }
        }
    }
}
