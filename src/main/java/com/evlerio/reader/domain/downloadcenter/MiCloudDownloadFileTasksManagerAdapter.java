package com.evlerio.reader.domain.downloadcenter;

import android.net.Uri;
import android.text.TextUtils;

import com.evlerio.core.sys.MainThread;
import com.evlerio.reader.common.download.DownloadFailCode;
import com.evlerio.reader.common.download.DownloadListener;
import com.evlerio.reader.common.download.DownloadRequest;
import com.evlerio.reader.common.download.IDownloadTask;
import com.evlerio.reader.domain.micloud.MiCloudItemInfo;

import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import cn.sybedor.android.kss.KssMaster;

/**
 * Downloads of files from the user's cloud storage, seen as download tasks so that the download
 * center and the download service treat them like any other. A source is
 * "sybedor://file/&lt;id&gt;?info=&lt;cloud item JSON&gt;"; the file's bytes come from the cloud
 * storage (KssMaster opens the stored file by the item's sha1) into "&lt;target&gt;.tmp", which is renamed
 * when its size matches the cloud item's.
 */
public class MiCloudDownloadFileTasksManagerAdapter {
    private static MiCloudDownloadFileTasksManagerAdapter sInstance = null;

    private final List<CloudTask> mTasks = new ArrayList<CloudTask>();
    private final CopyOnWriteArrayList<DownloadListener> mListeners = new CopyOnWriteArrayList<DownloadListener>();
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();

    public static synchronized MiCloudDownloadFileTasksManagerAdapter get() {
        if (sInstance == null) {
            sInstance = new MiCloudDownloadFileTasksManagerAdapter();
        }
        return sInstance;
    }

    public void addDownloadListener(DownloadListener listener) {
        mListeners.addIfAbsent(listener);
    }

    public void removeDownloadListener(DownloadListener listener) {
        mListeners.remove(listener);
    }

    public synchronized IDownloadTask[] getTasks() {
        return mTasks.toArray(new IDownloadTask[0]);
    }

    public synchronized boolean getHasRunningOrPendingTask() {
        for (CloudTask task : mTasks) {
            if (task.mState == IDownloadTask.TaskState.UNFINISHED
                    && (task.mStatus == IDownloadTask.TaskStatus.RUNNING || task.mStatus == IDownloadTask.TaskStatus.PENDING)) {
                return true;
            }
        }
        return false;
    }

    public IDownloadTask addTask(DownloadRequest request) {
        CloudTask task = new CloudTask(request);
        synchronized (this) {
            mTasks.add(task);
        }
        schedule(task);
        return task;
    }

    public void pauseTask(IDownloadTask task) {
        if (task instanceof CloudTask && ((CloudTask) task).mState == IDownloadTask.TaskState.UNFINISHED) {
            ((CloudTask) task).mStopRequested = true;
            ((CloudTask) task).setStatus(IDownloadTask.TaskStatus.PAUSED);
        }
    }

    public void resumeTask(IDownloadTask task) {
        if (task instanceof CloudTask && ((CloudTask) task).mState != IDownloadTask.TaskState.SUCCEEDED) {
            CloudTask t = (CloudTask) task;
            t.mState = IDownloadTask.TaskState.UNFINISHED;
            t.mFailCode = DownloadFailCode.NONE;
            t.setStatus(IDownloadTask.TaskStatus.PENDING);
            schedule(t);
        }
    }

    public void removeTask(IDownloadTask task) {
        if (task instanceof CloudTask) {
            ((CloudTask) task).mStopRequested = true;
            synchronized (this) {
                mTasks.remove(task);
            }
            ((CloudTask) task).tempFile().delete();
        }
    }

    private void schedule(final CloudTask task) {
        task.mStopRequested = false;
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                task.run();
            }
        });
    }

    /**
     * One cloud file being fetched.
     */
    public class CloudTask implements IDownloadTask {
        private final String mTitle;
        private final File mTargetFile;
        private final MiCloudItemInfo mItemInfo;
        private JSONObject mUserValue;
        private volatile TaskState mState = TaskState.UNFINISHED;
        private volatile TaskStatus mStatus = TaskStatus.PENDING;
        private volatile DownloadFailCode mFailCode = DownloadFailCode.NONE;
        private volatile long mDownloadedLength = 0;
        private volatile long mFinishedTime = 0;
        private volatile boolean mStopRequested = false;

        CloudTask(DownloadRequest request) {
            mTitle = request.mTitle == null ? "" : request.mTitle;
            mTargetFile = new File(Uri.parse(request.mTargetUri).getPath());
            MiCloudItemInfo info = null;
            String source = request.mSourceUri;
            int marker = source.indexOf("?info=");
            if (marker >= 0) {
                try {
                    info = new MiCloudItemInfo(new JSONObject(source.substring(marker + 6)));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            mItemInfo = info;
            try {
                mUserValue = TextUtils.isEmpty(request.mUserValue) ? new JSONObject() : new JSONObject(request.mUserValue);
            } catch (Exception e) {
                mUserValue = new JSONObject();
            }
        }

        File tempFile() {
            return new File(mTargetFile.getPath() + ".tmp");
        }

        void run() {
            if (mStopRequested || mStatus != TaskStatus.PENDING || mState != TaskState.UNFINISHED) {
                return;
            }
            setStatus(TaskStatus.RUNNING);
            if (mItemInfo == null) {
                finish(false, DownloadFailCode.UNKNOWN);
                return;
            }
            File temp = tempFile();
            InputStream in = null;
            OutputStream out = null;
            try {
                File stored = KssMaster.getStoredFile(mItemInfo.getSha1());
                if (stored == null || !stored.exists()) {
                    finish(false, DownloadFailCode.SERVER_ERROR);
                    return;
                }
                temp.getParentFile().mkdirs();
                in = new FileInputStream(stored);
                out = new FileOutputStream(temp);
                mDownloadedLength = 0;
                byte[] buffer = new byte[64 * 1024];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    if (mStopRequested) {
                        return;
                    }
                    out.write(buffer, 0, n);
                    mDownloadedLength += n;
                    notifyData();
                }
                out.close();
                out = null;
                if (mItemInfo.getSize() > 0 && temp.length() != mItemInfo.getSize()) {
                    temp.delete();
                    finish(false, DownloadFailCode.BAD_SIZE);
                    return;
                }
                if (mTargetFile.exists()) {
                    mTargetFile.delete();
                }
                if (!temp.renameTo(mTargetFile)) {
                    finish(false, DownloadFailCode.STORAGE_ERROR);
                    return;
                }
                finish(true, DownloadFailCode.NONE);
            } catch (IOException e) {
                finish(false, DownloadFailCode.STORAGE_ERROR);
            } finally {
                try {
                    if (in != null) {
                        in.close();
                    }
                    if (out != null) {
                        out.close();
                    }
                } catch (IOException ignored) {
                }
            }
        }

        private void finish(boolean succeeded, DownloadFailCode code) {
            mFailCode = code;
            mState = succeeded ? TaskState.SUCCEEDED : TaskState.FAILED;
            mFinishedTime = System.currentTimeMillis();
            mStatus = TaskStatus.STOPPED;
            final TaskState state = mState;
            MainThread.run(new Runnable() {
                @Override
                public void run() {
                    for (DownloadListener listener : mListeners) {
                        listener.onTaskStateChanged(CloudTask.this, state);
                        listener.onTaskStatusChanged(CloudTask.this, TaskStatus.STOPPED);
                    }
                }
            });
        }

        private void notifyData() {
            MainThread.run(new Runnable() {
                @Override
                public void run() {
                    for (DownloadListener listener : mListeners) {
                        listener.onTaskDataArrived(CloudTask.this);
                    }
                }
            });
        }

        void setStatus(final TaskStatus status) {
            mStatus = status;
            MainThread.run(new Runnable() {
                @Override
                public void run() {
                    for (DownloadListener listener : mListeners) {
                        listener.onTaskStatusChanged(CloudTask.this, status);
                    }
                }
            });
        }

        @Override
        public String getTargetUri() {
            return Uri.fromFile(mTargetFile).toString();
        }

        @Override
        public long getDownloadSpeed() {
            return 0;
        }

        @Override
        public float getDownloadProgress() {
            if (mState == TaskState.SUCCEEDED) {
                return 100f;
            }
            long length = getDownloadLength();
            return length <= 0 ? 0f : Math.min(100f, mDownloadedLength * 100f / length);
        }

        @Override
        public long getDownloadedLength() {
            return mDownloadedLength;
        }

        @Override
        public long getDownloadLength() {
            return mItemInfo == null ? -1 : mItemInfo.getSize();
        }

        @Override
        public TaskState getTaskState() {
            return mState;
        }

        @Override
        public TaskStatus getTaskStatus() {
            return mStatus;
        }

        @Override
        public DownloadFailCode getFailCode() {
            return mFailCode;
        }

        @Override
        public boolean getCanResumeFromBreakpoint() {
            return false;
        }

        @Override
        public String getTaskTitle() {
            return mTitle;
        }

        @Override
        public String getTaskTag() {
            return "micloud";
        }

        @Override
        public JSONObject getUserValue() {
            return mUserValue;
        }

        @Override
        public void setUserValue(JSONObject value) {
            mUserValue = value == null ? new JSONObject() : value;
        }

        @Override
        public long getFinishedTime() {
            return mFinishedTime;
        }
    }
}
