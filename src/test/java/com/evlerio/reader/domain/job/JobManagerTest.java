package com.evlerio.reader.domain.job;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.Context;

import com.evlerio.einkreader.ReaderRun;
import com.evlerio.reader.DkApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;

import java.util.concurrent.atomic.AtomicBoolean;

/** R22: a planned job is scheduled with the system; when its trigger runs, the due job posts its notification. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class JobManagerTest {

    @Test
    public void dueJobRunsWhenTriggered() throws Exception {
        ReaderRun.start();
        JobScheduler scheduler = (JobScheduler) DkApp.get().getSystemService(Context.JOB_SCHEDULER_SERVICE);
        JobManager jobs = JobManager.get();
        int before = scheduler.getAllPendingJobs().size();

        JobNotificationInfo info = new JobNotificationInfo();
        info.mId = 7;
        info.mContentTitle = "Reading reminder";
        info.mContentText = "Your book is waiting";
        JobManager.get().addJob(JobNotification.class, System.currentTimeMillis() + 300, info);
        assertEquals(before + 1, scheduler.getAllPendingJobs().size());
        assertEquals(1, JobManager.get().listJobs().size());

        Thread.sleep(400);
        // What JobTriggerService does when the system starts it.
        AtomicBoolean done = new AtomicBoolean();
        JobManager.get().triggerJobs(() -> done.set(true));
        ReaderRun.settleUntil(done::get);
        assertTrue(done.get());
        assertTrue(JobManager.get().listJobs().isEmpty());
        NotificationManager nm = (NotificationManager) DkApp.get().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification posted = shadowOf(nm).getNotification("job_notification", 7);
        assertEquals("Reading reminder", shadowOf(posted).getContentTitle().toString());
    }
}
