// Stand-in for the Mibi payment SDK's count-down task: counts the "count" parameter down to 0, one
// step a second, reporting each value.
package com.xiaomi.payment.task;

import com.norlatix.common.base.TaskManager;
import com.norlatix.common.data.SortedParameter;

public class CountDownTask extends TaskManager.Task<Integer, Void> {
    private final boolean mBySecond;

    public CountDownTask(boolean bySecond) {
        mBySecond = bySecond;
    }

    @Override
    protected Void doInBackground(SortedParameter parameter) {
        int count = parameter == null ? 0 : parameter.getInt("count", 0);
        for (int i = count; i > 0 && !isCancelled(); i--) {
            publishProgress(i);
            try {
                Thread.sleep(mBySecond ? 1000 : 100);
            } catch (InterruptedException e) {
                cancel();
            }
        }
        return null;
    }
}
