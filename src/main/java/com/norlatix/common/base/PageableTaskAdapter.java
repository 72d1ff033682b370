/*
 * Drives a PageableTask and keeps a flag that is set in onPreConnection and cleared in
 * onPostConnection. Any query started while the flag is set is ignored. queryFirstPage resets the
 * task to page 1 and starts it, while queryNextPage restarts at the task's current page, so the
 * caller has to call nextPage before it to advance.
 */
package com.norlatix.common.base;

import android.content.Context;

public abstract class PageableTaskAdapter<TaskType extends PageableTask<TaskResult>, TaskResult extends BasePaymentTask.Result>
        extends BasePaymentTaskAdapter<TaskType, Void, TaskResult> {

    private boolean mIsQuerying;

    public PageableTaskAdapter(Context context, TaskManager taskManager, TaskType task) {
        super(context, taskManager, task);
    }

    @Override
    protected void onPreConnection() {
        super.onPreConnection();
        mIsQuerying = true;
    }

    @Override
    protected boolean onPostConnection() {
        // Cleared before calling super, so the superclass's post-connection handling already sees
        // no query in flight and can start the next one.
        mIsQuerying = false;
        return super.onPostConnection();
    }

    protected boolean isFirstPage() {
        return mTask.isFirstPage();
    }

    protected boolean isQuerying() {
        return mIsQuerying;
    }

    public void queryFirstPage() {
        if (mIsQuerying) {
            return;
        }
        mTask.setFirstPage();
        start();
    }

    public void queryNextPage() {
        if (mIsQuerying) {
            return;
        }
        // Does not advance the page itself; a call without a prior nextPage sends the same page
        // again.
        restart();
    }

    public void nextPage() {
        mTask.nextPage();
    }
}
