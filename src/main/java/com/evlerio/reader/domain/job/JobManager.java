package com.evlerio.reader.domain.job;

import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;

import com.evlerio.core.diagnostic.Debugger;
import com.evlerio.core.diagnostic.LogLevel;
import com.evlerio.core.sys.PooledThread;
import com.evlerio.reader.DkApp;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The reader's scheduled jobs (kept in "jobs.json" in the app's files). Once a day the system
 * starts the manager service, which asks the system to start the trigger service when each job
 * due within the day comes; the trigger service runs the jobs that are due and forgets them.
 */
public class JobManager {
    private static final int MANAGER_JOB_ID = 0x10b00;
    private static final int TRIGGER_JOB_ID_BASE = 0x10b01;
    private static final long DAY = 24L * 60 * 60 * 1000;
    private static JobManager sInstance = null;

    private final Context mContext;
    private final File mFile;
    private final List<JobInfo> mJobs = new ArrayList<JobInfo>();

    private JobManager(Context context) {
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        mFile = new File(mContext.getFilesDir(), "jobs.json");
        load();
        scheduleManager();
    }

    public static synchronized JobManager get() {
        if (sInstance == null) {
            sInstance = new JobManager(DkApp.get());
        }
        return sInstance;
    }

    /**
     * Plans a job of the given class to run at triggerTime.
     */
    public void addJob(Class<? extends Job> jobClass, long triggerTime, Object params) {
        synchronized (mJobs) {
            mJobs.add(new JobInfo(jobClass.getName(), triggerTime, params));
            save();
        }
        if (triggerTime - System.currentTimeMillis() < DAY) {
            scheduleTrigger(triggerTime);
        }
    }

    public List<JobInfo> listJobs() {
        synchronized (mJobs) {
            return new ArrayList<JobInfo>(mJobs);
        }
    }

    /**
     * Asks the system to start the trigger service for each job due within a day, then runs done.
     */
    public void scheduleTodayJobs(final Runnable done) {
        PooledThread.run(new Runnable() {
            @Override
            public void run() {
                long now = System.currentTimeMillis();
                for (JobInfo job : listJobs()) {
                    if (job.getTriggerTime() - now < DAY) {
                        scheduleTrigger(job.getTriggerTime());
                    }
                }
                if (done != null) {
                    done.run();
                }
            }
        });
    }

    /**
     * Runs every job that is due and forgets it, then runs done.
     */
    public void triggerJobs(final Runnable done) {
        PooledThread.run(new Runnable() {
            @Override
            public void run() {
                List<JobInfo> due = new ArrayList<JobInfo>();
                long now = System.currentTimeMillis();
                synchronized (mJobs) {
                    Iterator<JobInfo> it = mJobs.iterator();
                    while (it.hasNext()) {
                        JobInfo job = it.next();
                        if (job.getTriggerTime() <= now) {
                            due.add(job);
                            it.remove();
                        }
                    }
                    save();
                }
                for (JobInfo job : due) {
                    try {
                        Job instance = (Job) Class.forName(job.getJobName()).newInstance();
                        instance.exec(mContext, job);
                    } catch (Throwable e) {
                        Debugger.get().printThrowable(LogLevel.ERROR, "job", "a job failed", e);
                    }
                }
                if (done != null) {
                    done.run();
                }
            }
        });
    }

    private void scheduleManager() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return;
        }
        try {
            JobScheduler scheduler = (JobScheduler) mContext.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            android.app.job.JobInfo info = new android.app.job.JobInfo.Builder(MANAGER_JOB_ID,
                    new ComponentName(mContext, JobManagerService.class))
                    .setPeriodic(DAY)
                    .setPersisted(false)
                    .build();
            scheduler.schedule(info);
        } catch (Throwable e) {
            Debugger.get().printThrowable(LogLevel.ERROR, "job", "can't schedule the job manager", e);
        }
    }

    private void scheduleTrigger(long triggerTime) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return;
        }
        try {
            JobScheduler scheduler = (JobScheduler) mContext.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            int id = TRIGGER_JOB_ID_BASE + (int) ((triggerTime / 1000) % 100000);
            android.app.job.JobInfo info = new android.app.job.JobInfo.Builder(id,
                    new ComponentName(mContext, JobTriggerService.class))
                    .setMinimumLatency(Math.max(0, triggerTime - System.currentTimeMillis()))
                    .setOverrideDeadline(Math.max(0, triggerTime - System.currentTimeMillis()) + 60 * 1000)
                    .build();
            scheduler.schedule(info);
        } catch (Throwable e) {
            Debugger.get().printThrowable(LogLevel.ERROR, "job", "can't schedule a job", e);
        }
    }

    private void load() {
        if (!mFile.exists()) {
            return;
        }
        try {
            InputStream in = new FileInputStream(mFile);
            byte[] data = new byte[(int) mFile.length()];
            int read = 0;
            while (read < data.length) {
                int n = in.read(data, read, data.length - read);
                if (n < 0) {
                    break;
                }
                read += n;
            }
            in.close();
            JSONArray array = new JSONArray(new String(data, 0, read, "UTF-8"));
            for (int i = 0; i < array.length(); i++) {
                JSONObject json = array.getJSONObject(i);
                JSONObject params = json.optJSONObject("notification");
                mJobs.add(new JobInfo(json.getString("name"), json.getLong("time"),
                        params == null ? json.opt("params") : JobNotificationInfo.fromJson(params)));
            }
        } catch (Exception e) {
            Debugger.get().printThrowable(LogLevel.ERROR, "job", "can't read the jobs", e);
        }
    }

    private void save() {
        try {
            JSONArray array = new JSONArray();
            for (JobInfo job : mJobs) {
                JSONObject json = new JSONObject();
                json.put("name", job.getJobName());
                json.put("time", job.getTriggerTime());
                if (job.getParams() instanceof JobNotificationInfo) {
                    json.put("notification", ((JobNotificationInfo) job.getParams()).toJson());
                } else if (job.getParams() != null) {
                    json.put("params", job.getParams().toString());
                }
                array.put(json);
            }
            OutputStream out = new FileOutputStream(mFile);
            out.write(array.toString().getBytes("UTF-8"));
            out.close();
        } catch (Exception e) {
            Debugger.get().printThrowable(LogLevel.ERROR, "job", "can't save the jobs", e);
        }
    }
}
