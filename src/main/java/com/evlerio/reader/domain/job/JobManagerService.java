/*
 * System job service for API 21 and above. It records an analytics event, then asks JobManager to
 * schedule today's jobs. The system job is finished only when that work calls back. Returning true
 * tells the system the work continues after onStartJob returns; jobFinished with false requests no
 * reschedule.
 */
package com.evlerio.reader.domain.job;

import android.annotation.TargetApi;
import android.app.job.JobParameters;
import android.app.job.JobService;

import com.evlerio.core.diagnostic.Debugger;
import com.evlerio.core.diagnostic.LogLevel;
import com.evlerio.reader.DkApp;
import com.evlerio.reader.statistic.UmengManager;

@TargetApi(21)
public class JobManagerService extends JobService {
    @Override
    public boolean onStartJob(final JobParameters params) {
        UmengManager.get().onEvent("MANAGER_JOB_SCHEDULER_START");
        if (DkApp.get().forCommunity()) {
            Debugger.get().printLine(LogLevel.EVENT, "job", "the manager service started");
        }
        JobManager.get().scheduleTodayJobs(new Runnable() {
            @Override
            public void run() {
                jobFinished(params, false);

                if (DkApp.get().forCommunity()) {
                    Debugger.get().printLine(LogLevel.EVENT, "job", "the manager service finished");
                }
            }
        });
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // Returning false asks the system not to reschedule this job if it is stopped early.
        return false;
    }
}
