/*
 * Base type for scheduled work, run with a context and its JobInfo.
 */
package com.evlerio.reader.domain.job;

import android.content.Context;

public abstract class Job {
    public abstract void exec(Context context, JobInfo info);
}
