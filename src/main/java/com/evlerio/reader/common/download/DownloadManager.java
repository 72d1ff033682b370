package com.evlerio.reader.common.download;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Binder;
import android.os.Handler;
import android.os.Looper;

import com.evlerio.reader.DkApp;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Runs the process's HTTP downloads: each request becomes a task kept in the download database,
 * worked on by a few background threads; a stopped or interrupted task continues from the bytes
 * it has. Listeners hear task changes on the looper they chose. The download service hands this
 * object out as its binder and starts while tasks run.
 */
public class DownloadManager extends Binder implements DownloadTaskListener {
    private static final int DB_VERSION = 1;
    private static final int MAX_RUNNING_TASKS = 3;
    private static DownloadManager sInstance = null;

    private final Context mContext;
    private final SQLiteDatabase mDatabase;
    private final Map<Long, DownloadTask> mTasks = new LinkedHashMap<Long, DownloadTask>();
    private final CopyOnWriteArrayList<ListenerEntry> mListeners = new CopyOnWriteArrayList<ListenerEntry>();
    private final ExecutorService mExecutor;
    private long mNextTaskId = 1;

    private static class ListenerEntry {
        final DownloadListener mListener;
        final Handler mHandler;

        ListenerEntry(DownloadListener listener, Looper looper) {
            mListener = listener;
            mHandler = new Handler(looper);
        }
    }

    private DownloadManager(Context context) {
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        mDatabase = new SQLiteOpenHelper(mContext, "downloads.db", null, DB_VERSION) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                DownloadTask.onDatabaseCreate(db);
                HttpDownloadTask.onDatabaseCreate(db);
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                DownloadTask.onDatabaseCreate(db);
                HttpDownloadTask.onDatabaseUpgrade(db, oldVersion, newVersion);
            }
        }.getWritableDatabase();
        mExecutor = Executors.newFixedThreadPool(MAX_RUNNING_TASKS, new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread thread = new Thread(r, "download-task");
                thread.setDaemon(true);
                return thread;
            }
        });
        loadTasks();
    }

    public static synchronized DownloadManager get() {
        if (sInstance == null) {
            sInstance = new DownloadManager(DkApp.get());
        }
        return sInstance;
    }

    private void loadTasks() {
        Cursor c = mDatabase.rawQuery("SELECT * FROM " + DownloadTask.TABLE + " ORDER BY task_id", null);
        try {
            while (c.moveToNext()) {
                long id = c.getLong(c.getColumnIndex("task_id"));
                String target = c.getString(c.getColumnIndex("target_uri"));
                HttpDownloadTask task = new HttpDownloadTask(mContext, id, mDatabase, this, new File(Uri.parse(target).getPath()));
                task.initFromCursor(c);
                mTasks.put(id, task);
                mNextTaskId = Math.max(mNextTaskId, id + 1);
            }
        } finally {
            c.close();
        }
        for (DownloadTask task : listTasks()) {
            if (task.getTaskStatus() == IDownloadTask.TaskStatus.PENDING) {
                schedule(task);
            }
        }
    }

    private synchronized List<DownloadTask> listTasks() {
        return new ArrayList<DownloadTask>(mTasks.values());
    }

    /**
     * Starts a download; a task for the same target that has not succeeded is reused.
     */
    public IDownloadTask addTask(DownloadRequest request) {
        return addTask(request, true);
    }

    /**
     * Adds a download that, unless start is set, waits paused (it never reaches a worker before that).
     */
    public IDownloadTask addTask(DownloadRequest request, boolean start) {
        DownloadTask task;
        synchronized (this) {
            String target = request.mTargetUri;
            for (DownloadTask existing : mTasks.values()) {
                if (existing.getTargetUri().equals(Uri.fromFile(new File(Uri.parse(target).getPath())).toString())
                        && existing.getTaskState() != IDownloadTask.TaskState.SUCCEEDED) {
                    if (!start) {
                        existing.pause();
                        return existing;
                    }
                    existing.resume();
                    startService();
                    schedule(existing);
                    return existing;
                }
            }
            long id = mNextTaskId++;
            task = new HttpDownloadTask(mContext, id, mDatabase, this, new File(Uri.parse(target).getPath()));
            task.initFromRequest(request);
            mTasks.put(id, task);
            if (!start) {
                task.pause();
                return task;
            }
        }
        startService();
        schedule(task);
        return task;
    }

    public IDownloadTask[] getTasks() {
        return listTasks().toArray(new IDownloadTask[0]);
    }

    public IDownloadTask findTask(String targetUri) {
        for (DownloadTask task : listTasks()) {
            if (task.getTargetUri().equals(targetUri)) {
                return task;
            }
        }
        return null;
    }

    public void pauseTask(IDownloadTask task) {
        if (task instanceof DownloadTask) {
            ((DownloadTask) task).pause();
        }
    }

    public void resumeTask(IDownloadTask task) {
        if (task instanceof DownloadTask) {
            ((DownloadTask) task).resume();
            startService();
            schedule((DownloadTask) task);
        }
    }

    /**
     * Drops a task; with deleteFiles its partial and finished files go too.
     */
    public void removeTask(IDownloadTask task, boolean deleteFiles) {
        if (!(task instanceof DownloadTask)) {
            return;
        }
        DownloadTask t = (DownloadTask) task;
        t.cancel();
        synchronized (this) {
            mTasks.remove(t.getTaskId());
        }
        mDatabase.delete(DownloadTask.TABLE, "task_id = ?", new String[]{Long.toString(t.getTaskId())});
        mDatabase.delete(HttpDownloadBlock.TABLE, "task_id = ?", new String[]{Long.toString(t.getTaskId())});
        t.getTempFile().delete();
        if (deleteFiles) {
            new File(Uri.parse(t.getTargetUri()).getPath()).delete();
        }
    }

    public boolean getHasRunningOrPendingTask() {
        for (DownloadTask task : listTasks()) {
            IDownloadTask.TaskStatus status = task.getTaskStatus();
            if (task.getTaskState() == IDownloadTask.TaskState.UNFINISHED
                    && (status == IDownloadTask.TaskStatus.RUNNING || status == IDownloadTask.TaskStatus.PENDING)) {
                return true;
            }
        }
        return false;
    }

    public void addDownloadListener(DownloadListener listener, Looper looper) {
        for (ListenerEntry entry : mListeners) {
            if (entry.mListener == listener && entry.mHandler.getLooper() == looper) {
                return;
            }
        }
        mListeners.add(new ListenerEntry(listener, looper));
    }

    public void removeDownloadListener(DownloadListener listener, Looper looper) {
        for (ListenerEntry entry : mListeners) {
            if (entry.mListener == listener && entry.mHandler.getLooper() == looper) {
                mListeners.remove(entry);
            }
        }
    }

    private void schedule(final DownloadTask task) {
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                task.run();
            }
        });
    }

    private void startService() {
        try {
            mContext.startService(new Intent(mContext, com.evlerio.reader.domain.downloadcenter.DownloadService.class));
        } catch (Throwable ignored) {
            // The service only keeps the process alive while downloads run.
        }
    }

    // ------------------------------------------------------------ task callbacks

    @Override
    public void onHandshaked(DownloadTask task, boolean success) {
    }

    @Override
    public void onBlockDataArrived(final DownloadTask task, long pos, long length) {
        for (final ListenerEntry entry : mListeners) {
            entry.mHandler.post(new Runnable() {
                @Override
                public void run() {
                    entry.mListener.onTaskDataArrived(task);
                }
            });
        }
    }

    @Override
    public void onTaskStateChanged(final DownloadTask task, final IDownloadTask.TaskState state) {
        for (final ListenerEntry entry : mListeners) {
            entry.mHandler.post(new Runnable() {
                @Override
                public void run() {
                    entry.mListener.onTaskStateChanged(task, state);
                }
            });
        }
    }

    @Override
    public void onTaskStatusChanged(final DownloadTask task, final IDownloadTask.TaskStatus status) {
        for (final ListenerEntry entry : mListeners) {
            entry.mHandler.post(new Runnable() {
                @Override
                public void run() {
                    entry.mListener.onTaskStatusChanged(task, status);
                }
            });
        }
    }
}
