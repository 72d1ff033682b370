/*
 * Job that does no work beyond logging one event line with the job's name and parameters each time
 * it is executed.
 */
package com.evlerio.reader.domain.job;

import android.content.Context;

import com.evlerio.core.diagnostic.Debugger;
import com.evlerio.core.diagnostic.LogLevel;

public class TestJob extends Job {

	@Override
	public void exec(Context context, JobInfo info) {
		Debugger.get().printLine(LogLevel.EVENT, "job",
				"exec a Test Job!(name: %s, params: %s)",
				info.getJobName(), info.getParams());
	}

}
