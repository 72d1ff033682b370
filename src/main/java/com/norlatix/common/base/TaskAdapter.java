package com.norlatix.common.base;

import com.norlatix.common.data.SortedParameter;

/**
 * Starts a task through the task manager with the parameters it prepares, and hears how the task
 * goes.
 */
public abstract class TaskAdapter<TaskType extends TaskManager.Task<Progress, Result>, Progress, Result> {
    protected final TaskManager mTaskManager;
    protected final TaskType mTask;

    public TaskAdapter(TaskManager taskManager, TaskType task) {
        mTaskManager = taskManager;
        mTask = task;
    }

    protected abstract SortedParameter onPrepareParameters();

    public void start() {
        mTaskManager.run(mTask, onPrepareParameters(), new TaskManager.Listener<Progress, Result>() {
            @Override
            public void onStart() {
                onTaskStart();
            }

            @Override
            public void onProgress(Progress progress) {
                onProgressUpdate(progress);
            }

            @Override
            public void onComplete(Result result) {
                onTaskComplete(result);
            }

            @Override
            public void onCancelled(Result result) {
                onTaskCancelled(result);
            }
        });
    }

    /**
     * Runs the task again with freshly prepared parameters.
     */
    public void restart() {
        mTask.cancel();
        start();
    }

    public void onTaskStart() {
    }

    public void onProgressUpdate(Progress progress) {
    }

    public void onTaskComplete(Result result) {
    }

    public void onTaskCancelled(Result result) {
    }
}
