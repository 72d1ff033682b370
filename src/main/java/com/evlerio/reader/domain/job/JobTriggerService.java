/*
 * System job service for API 21 and above. It records an analytics event and asks JobManager to
 * trigger pending jobs. jobFinished is called once they report done, with no reschedule requested.
 * In community builds it logs start and finish with the job id.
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
public class JobTriggerService extends JobService {
    @Override
    public boolean onStartJob(final JobParameters params) {

        UmengManager.get().onEvent("TRIGGER_JOB_SCHEDULER_START");

        if (DkApp.get().forCommunity()) {
            Debugger.get().printLine(LogLevel.EVENT, "job", "a trigger service started(id: %d)", params.getJobId());
        }
        JobManager.get().triggerJobs(new Runnable() {
            @Override
            public void run() {
                jobFinished(params, false);

                if (DkApp.get().forCommunity()) {
                    Debugger.get().printLine(LogLevel.EVENT, "job", "a trigger service finished(id: %d)", params.getJobId());
                }
            }
        });
        // Returning false tells the system the job is complete when onStartJob returns. The
        // jobFinished call in the callback comes after that.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // Returning false asks the system not to reschedule if the job is stopped.
        return false;
    }
}
