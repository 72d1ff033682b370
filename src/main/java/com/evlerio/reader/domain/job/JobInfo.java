package com.evlerio.reader.domain.job;

/**
 * A scheduled job: which Job class runs it (its name), when (milliseconds), and its parameters.
 */
public class JobInfo {
    private final String mJobName;
    private final long mTriggerTime;
    private final Object mParams;

    public JobInfo(String jobName, long triggerTime, Object params) {
        mJobName = jobName;
        mTriggerTime = triggerTime;
        mParams = params;
    }

    public String getJobName() {
        return mJobName;
    }

    public long getTriggerTime() {
        return mTriggerTime;
    }

    public Object getParams() {
        return mParams;
    }
}
