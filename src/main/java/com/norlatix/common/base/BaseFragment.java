package com.norlatix.common.base;

/**
 * A payment step with a task manager whose tasks end with the step.
 */
public class BaseFragment extends DecoratableFragment {
    private TaskManager mTaskManager;

    public TaskManager getTaskManager() {
        if (mTaskManager == null) {
            mTaskManager = new TaskManager();
        }
        return mTaskManager;
    }

    @Override
    public void doDestroy() {
        super.doDestroy();
        if (mTaskManager != null) {
            mTaskManager.cancelAll();
        }
    }
}
